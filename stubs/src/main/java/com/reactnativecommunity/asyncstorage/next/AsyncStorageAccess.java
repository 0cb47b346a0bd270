// Stand-in for async-storage's "next" storage access (the real library is a React Native module, which needs native
// libraries that can't load on a JVM). Keeps the key/value pairs in the app's SharedPreferences file
// "async-storage-next", so they persist like the real store.
package com.reactnativecommunity.asyncstorage.next;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Offers only getValues and setValues, where the library's AsyncStorageAccess also removes,
 * merges, lists keys and clears.
 */
public class AsyncStorageAccess {

    private final SharedPreferences mPrefs;

    AsyncStorageAccess(Context context) {
        mPrefs = context.getSharedPreferences("async-storage-next", Context.MODE_PRIVATE);
    }

    /**
     * One entry per stored key, in the order of keys; missing keys are left out and a key asked
     * twice is returned once.
     */
    public List<Entry> getValues(List<String> keys) {
        List<Entry> entries = new ArrayList<>();
        for (String key : new LinkedHashSet<>(keys)) {
            if (mPrefs.contains(key)) {
                entries.add(new Entry(key, mPrefs.getString(key, null)));
            }
        }
        return entries;
    }

    /**
     * Stores every entry (replacing what a key held; a null value removes the key) and writes them
     * to disk before returning.
     */
    public void setValues(List<Entry> entries) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (Entry entry : entries) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
