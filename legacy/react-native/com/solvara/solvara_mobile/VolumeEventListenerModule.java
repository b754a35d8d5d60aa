/*
 * Sends hardware key presses to JavaScript and lets JavaScript decide whether volume keys are
 * swallowed. MainActivity passes each onKeyDown to onKeyDownEvent, which emits a keyDown event. It
 * then reports whether to consume the press, based on a flag JavaScript sets through
 * updatePreventVolumeButton.
 */
package com.solvara.solvara_mobile;

import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

@ReactModule(name = VolumeEventListenerModule.REACT_CLASS)
public class VolumeEventListenerModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "VolumeEventListenerModule";
    private boolean preventVolumeButton = false;

    public VolumeEventListenerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Left empty so that JavaScript's NativeEventEmitter can call addListener and removeListeners
     * on this module.
     */
    @ReactMethod
    public void addListener(String eventType) {
        // 留空
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // 留空
    }

    @ReactMethod
    public void updatePreventVolumeButton(boolean prevent) {
        preventVolumeButton = prevent;
    }

    /**
     * Emits before checking the flag, so JavaScript sees every key, including consumed volume
     * presses. Returns true only for volume up or down while prevent is set. For example, volume
     * down with prevent true is consumed, but with prevent false it falls through to default
     * handling.
     */
    public  boolean onKeyDownEvent(int keyCode) {
    WritableMap params = Arguments.createMap();
    params.putInt("keyCode", keyCode);
    getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("keyDown", params);

    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)&& preventVolumeButton) {
        return true;
    }
    return false;
}
}
