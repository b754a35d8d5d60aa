/*
 * Holds text shared into the app by Android send intents until JavaScript reads it. MainActivity
 * passes incoming intents to handleIntent, which stores plain-text payloads. JavaScript then reads
 * the value with getSharedText and resets it with cleanSharedText.
 */
package com.solvara.solvara_mobile;

import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = SharedIntentModule.REACT_CLASS)
public class SharedIntentModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "SharedIntentModule";
    /**
     * Last stored text; null until a matching intent arrives and again after cleanSharedText.
     */
    private String sharedText = null;

    public SharedIntentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Hands the current value, possibly null, to the callback without clearing it.
     */
    @ReactMethod
    public void getSharedText(Callback callback) {
        callback.invoke(sharedText);
    }

    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    String processedFlag = "already_processed";
                    // The marker extra makes each intent count once. MainActivity re-sends
                    // getIntent() on every onResume, so without it, text cleared by JavaScript
                    // would come back on the next resume.
                    if (!intent.hasExtra(processedFlag)) {
                      this.sharedText = sharedText;
                        intent.putExtra(processedFlag, true);
                    }
                }
            }
        }
    }

    @ReactMethod
    public void cleanSharedText() {
        sharedText = null;
    }
}
