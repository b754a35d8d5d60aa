package com.solvara.solvara_mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hosts the React root view. Intents that arrive before a React context exists are queued and
 * replayed once the context is ready.
 */
public class MainActivity extends ReactActivity {
    /**
     * Holds intents received while there is no React context. processQueuedIntents drains them in
     * arrival order.
     */
    private Queue<Intent> pendingIntents = new ConcurrentLinkedQueue<>();

    /** Drains the queue once the context is ready; onDestroy removes it so it keeps no old activity. */
    private ReactInstanceEventListener contextListener;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
 
    /**
     * Passes the intent straight to SharedIntentModule when a context exists, and otherwise queues
     * it for processQueuedIntents.
     */
    private void handleIntent(Intent intent) {
        ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null) {
            // React Context 已准备好，直接处理 Intent
            SharedIntentModule module = reactContext.getNativeModule(SharedIntentModule.class);
            module.handleIntent(intent);
        } else {
            // React Context 尚未准备好，将 Intent 加入队列
            pendingIntents.offer(intent);
        }
    }

    /**
     * Does nothing while the context is null, so queued intents stay queued until a later call
     * finds a context.
     */
    private void processQueuedIntents() {
        ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null) {
            SharedIntentModule module = reactContext.getNativeModule(SharedIntentModule.class);
            Intent intent;
            while ((intent = pendingIntents.poll()) != null) {
                module.handleIntent(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // The launch intent is handled right after super.onCreate, usually before the React
        // context exists, so it normally lands in the queue.
        handleIntent(getIntent());
        ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
        // Drains the queue as soon as the context finishes initializing, which covers intents
        // queued after onResume has already run.
        reactInstanceManager.addReactInstanceEventListener(contextListener = new ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext reactContext) {
                // React Context 初始化完成，处理队列中的 Intent
                processQueuedIntents();
            }
        });
    }

    @Override
    protected void onDestroy() {
        getReactNativeHost().getReactInstanceManager().removeReactInstanceEventListener(contextListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same intent can be handled on every resume. SharedIntentModule's already_processed
        // extra keeps it from storing the same text again.
        handleIntent(getIntent());
        processQueuedIntents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null) {
            VolumeEventListenerModule module = reactContext.getNativeModule(VolumeEventListenerModule.class);
            // The key is consumed only when the module reports a blocked volume key. Otherwise it
            // goes to the default handling.
            if(module!=null&&module.onKeyDownEvent(keyCode)){
                return true;
            }
            return super.onKeyDown(keyCode,event);
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
      return "SolvaRa";
    }
  
    /**
     * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created and
     * you can specify the renderer you wish to use - the new "Fabric" renderer or the older "Paper"
     * renderer.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
      return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }
  }
