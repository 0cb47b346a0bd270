// Stand-in for React Native's RCTNativeAppEventEmitter (the real one needs the JS engine's native libraries, which can't load on a JVM).
// ReactContext.getJSModule gives an emitter that hands each event to JSEventListeners.
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
    void emit(String eventName, Object data);
}
