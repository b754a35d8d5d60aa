// Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks: it keeps
// the client that Capacitor's bridge sets.
package com.solvara.solvara_mobile.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class StubServiceWorkerController {
  private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
    private ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      // Asking for settings throws in this stub, while the platform's ServiceWorkerController
      // returns a ServiceWorkerWebSettings object.
      throw new UnsupportedOperationException("No service worker settings in this stand-in");
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }
}
