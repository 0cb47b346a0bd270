// Stand-in for React Native's ActivityEventListener (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/**
 * Lacks React Native's onNewIntent method.
 */
public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
