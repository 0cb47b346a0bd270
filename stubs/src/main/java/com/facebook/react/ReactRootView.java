// Stand-in for React Native's ReactRootView (the real one renders the JS app, which needs native libraries that can't load on a JVM).
// A plain, empty FrameLayout.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }
}
