// Stand-in for async-storage's "next" StorageModule (the real library is a React Native module, which needs native
// libraries that can't load on a JVM). getStorageInstance gives access to the app's one key/value store.
package com.reactnativecommunity.asyncstorage.next;

import android.content.Context;

public class StorageModule {

    /** Every instance reads and writes the same store of the context's app. */
    public static AsyncStorageAccess getStorageInstance(Context context) {
        return new AsyncStorageAccess(context.getApplicationContext());
    }
}
