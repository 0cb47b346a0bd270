// Stand-in for React Native's ViewManager (the real one needs the JS engine's native libraries, which can't load on a JVM).
// The app only uses it as a type (its packages have no view managers).
package com.facebook.react.uimanager;

/**
 * Not generic and has no members, unlike React Native's.
 */
public abstract class ViewManager {
}
