// Stand-in for React Native's JSIModulePackage (the real one needs the JS engine's native libraries, which can't load on a JVM).
// The app only uses it as a type.
package com.facebook.react.bridge;

/**
 * Lacks the real getJSIModules method.
 */
public interface JSIModulePackage {
}
