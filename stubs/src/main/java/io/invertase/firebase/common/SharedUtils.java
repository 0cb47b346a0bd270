// Stand-in for React Native Firebase's SharedUtils (the real library is a React Native module, which needs native
// libraries that can't load on a JVM). isAppInForeground asks ActivityManager for this app's process importance.
package io.invertase.firebase.common;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SharedUtils {

    /** True when the app's process is among the running processes with foreground importance. */
    public static boolean isAppInForeground(Context context) {
        // Checks only process importance; React Native Firebase's also checks the React context's
        // lifecycle state.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
