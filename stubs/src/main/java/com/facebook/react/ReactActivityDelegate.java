// Stand-in for React Native's ReactActivityDelegate (the real one starts the JS app, which needs native libraries that can't load on a JVM).
// loadApp shows the (empty) root view and has the ReactInstanceManager create the React context.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {

    private final Activity mActivity;
    private final String mMainComponentName;
    private ReactRootView mReactRootView;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(mActivity);
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mMainComponentName != null) {
            loadApp(mMainComponentName);
        }
    }

    /** Where the real delegate would start the JS app named appKey. */
    protected void loadApp(String appKey) {
        mReactRootView = createRootView();
        ReactInstanceManager manager = getReactInstanceManager();
        manager.onHostResume(mActivity);
        // Unlike the real delegate, which starts the app through the root view and builds the
        // context in the background, this stub builds it here on the calling thread and ignores
        // appKey.
        manager.createReactContext();
        mActivity.setContentView(mReactRootView);
    }

    protected void onResume() {
        getReactInstanceManager().onHostResume(mActivity);
    }

    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy(mActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
    }
}
