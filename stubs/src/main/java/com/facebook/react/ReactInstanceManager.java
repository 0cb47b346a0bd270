// Stand-in for React Native's ReactInstanceManager (the real one loads the JS engine's native libraries, which can't load on a JVM).
// createReactContext() builds the ReactApplicationContext once per instance (the host builds one instance per
// process), creates the native modules of every package and then tells the ReactInstanceEventListeners.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile ReactContext mCurrentReactContext;
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = new ArrayList<>(packages);
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    /** Null until createReactContext() has run. */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * Runs on the calling thread. The first call creates the context and the modules (each
     * package's createNativeModules, in package order), then calls onReactContextInitialized on
     * every listener. Later calls return the same context.
     */
    public ReactContext createReactContext() {
        ReactApplicationContext context;
        synchronized (this) {
            if (mCurrentReactContext != null) {
                return mCurrentReactContext;
            }
            context = new ReactApplicationContext(mApplicationContext);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : mPackages) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
            context.initializeWithModules(modules);
            Activity activity = mCurrentActivity.get();
            if (activity != null) {
                context.onHostResume(activity);
            }
            mCurrentReactContext = context;
        }
        // Listeners run here on the calling thread, outside the lock; React Native's manager calls
        // them on the UI thread.
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(context);
        }
        return context;
    }

    /**
     * React Native's manager asserts the UI thread here; this stub accepts any thread.
     */
    public synchronized void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public synchronized void onHostDestroy(Activity activity) {
        if (mCurrentActivity.get() == activity) {
            mCurrentActivity = new WeakReference<>(null);
        }
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
