// Stand-in for Notifee's NotifeeApiModule (the real one is a React Native module, which needs native libraries
// that can't load on a JVM). getMainComponent returns the default component name it is given.
package io.invertase.notifee;

public class NotifeeApiModule {
    public static String getMainComponent(String defaultComponent) {
        return defaultComponent;
    }
}
