// Stand-in for the device's clipboard service as far as Robolectric's clipboard lacks it: the
// system stamps each clip that it takes with the time (ClipDescription.getTimestamp, API 26+), so
// that a new clip has a new stamp; Robolectric stamps the clock of its looper, which stands still.
package com.solvara.solvara_mobile.stubs;

import android.content.ClipData;
import android.content.ClipboardManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowClipboardManager;

@Implements(ClipboardManager.class)
public class StubClipboardManager extends ShadowClipboardManager {
  private static long lastStamp;

  @Implementation
  @Override
  protected void setPrimaryClip(ClipData clip) {
    super.setPrimaryClip(clip);
    synchronized (StubClipboardManager.class) {
      lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
      clip.getDescription().setTimestamp(lastStamp);
    }
  }
}
