// Stand-in for React Native's ReactNativeHost (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSIModulePackage;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    /** Built once, on first call, from getPackages(). */
    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();

    /**
     * Never read by this stub; React Native's host uses it to turn on developer support when
     * building the manager.
     */
    public abstract boolean getUseDeveloperSupport();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    /** Not used by the stand-in (there is no JS engine to install it in). */
    protected JSIModulePackage getJSIModulePackage() {
        return null;
    }
}
