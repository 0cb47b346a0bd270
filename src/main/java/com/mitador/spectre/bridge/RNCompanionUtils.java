/*
 * Holds only a React Native module name: getName returns the constant that JavaScript looks the
 * module up by, so changing NAME breaks every JavaScript caller.
 */
package com.mitador.spectre.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import javax.annotation.Nonnull;

/**
 * React Native module registered as "RNCompanionUtils". It exposes no methods of its own.
 */
public class RNCompanionUtils extends ReactContextBaseJavaModule {

    private static final String NAME = "RNCompanionUtils";

    public RNCompanionUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }
}
