/*
 * Flipper setup hook whose method takes its arguments and does nothing.
 */
package com.solvara.solvara_mobile;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
