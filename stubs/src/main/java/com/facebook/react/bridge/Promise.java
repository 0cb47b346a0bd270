// Stand-in for React Native's Promise (the real one needs the JS engine's native libraries, which can't load on a JVM).
// Whoever plays the JS side implements it to receive the result of a module call.
package com.facebook.react.bridge;

/**
 * Declares fewer reject overloads than React Native's Promise.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable throwable);
}
