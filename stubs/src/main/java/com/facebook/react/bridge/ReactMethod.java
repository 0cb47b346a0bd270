// Stand-in for React Native's @ReactMethod (the real one needs the JS engine's native libraries, which can't load on a JVM).
// Marks the module methods JS may call; kept at run time so a stand-in JS side can find them.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Has no isBlockingSynchronousMethod element, unlike React Native's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
