// Stand-in for React Native's ReactContext (the real one needs the JS engine's native libraries, which can't load on a JVM).
// Wraps an Android Context, knows the current activity and the native modules, and sends events
// emitted to JS to JSEventListeners.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final RCTNativeAppEventEmitter mAppEventEmitter = JSEventListeners::dispatch;
    private volatile Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private volatile boolean mActive;
    private volatile WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Called once by ReactInstanceManager with the modules built from the packages. From then on
     * the instance is active. Two modules with the same name are an error.
     */
    public void initializeWithModules(List<NativeModule> modules) {
        Map<String, NativeModule> byName = new LinkedHashMap<>();
        for (NativeModule module : modules) {
            if (byName.put(module.getName(), module) != null) {
                throw new IllegalStateException("Two native modules are named " + module.getName());
            }
        }
        mModules = byName;
        mActive = true;
    }

    public boolean hasActiveCatalystInstance() {
        return mActive;
    }

    /** Only RCTNativeAppEventEmitter has a stand-in; its emit goes to JSEventListeners. */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == RCTNativeAppEventEmitter.class) {
            return jsInterface.cast(mAppEventEmitter);
        }
        throw new IllegalArgumentException("No stand-in for JS module " + jsInterface.getName());
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        // Before initializeWithModules the map is empty, so this gives null; React Native's
        // context throws when there is no catalyst instance.
        for (NativeModule module : mModules.values()) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /** The module whose getName() is moduleName, or null. */
    public NativeModule getNativeModule(String moduleName) {
        return mModules.get(moduleName);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    /**
     * Only records the activity; React Native's context also calls its LifecycleEventListeners,
     * which this stub has none of.
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity.get() == activity) {
            mCurrentActivity = new WeakReference<>(null);
        }
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Starts the intent from the current activity; false when there is none. */
    public boolean startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Activity activity = getCurrentActivity();
        // React Native's ReactContext asserts that an activity exists and fails there instead of
        // returning false.
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode, options);
        return true;
    }
}
