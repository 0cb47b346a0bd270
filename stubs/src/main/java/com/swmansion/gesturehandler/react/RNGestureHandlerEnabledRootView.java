// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView (the real one serves the JS app's gestures,
// which need native libraries that can't load on a JVM). A plain ReactRootView.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
