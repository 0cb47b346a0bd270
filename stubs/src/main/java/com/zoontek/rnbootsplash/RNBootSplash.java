// Stand-in for react-native-bootsplash's RNBootSplash (the real one keeps a splash screen until the JS app,
// which needs native libraries that can't load on a JVM, hides it). init shows nothing.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public class RNBootSplash {
    public static void init(Activity activity) {
    }
}
