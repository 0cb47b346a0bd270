// Stand-in for React Native's PermissionAwareActivity (the real one needs the JS engine's native libraries, which can't load on a JVM).
// The app only tests for it with instanceof; ReactActivity implements it.
package com.facebook.react.modules.core;

/**
 * Declares none of React Native's permission methods.
 */
public interface PermissionAwareActivity {
}
