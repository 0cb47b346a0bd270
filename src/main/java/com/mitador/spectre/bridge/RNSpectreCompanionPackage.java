/*
 * Registers six native modules with React Native and supplies no view managers. Each module gets
 * the context passed to createNativeModules. That same context is kept in a static field so code
 * outside the modules can reach it through getRNApplicationContext.
 */
package com.mitador.spectre.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class RNSpectreCompanionPackage implements ReactPackage {

    /**
     * Null until createNativeModules has run; each later call overwrites it with the newest
     * context.
     */
    private static ReactApplicationContext sRNAppContext;

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        sRNAppContext = reactContext;
        return Arrays.asList(
            new WifiController(reactContext),
            new BotController(reactContext),
            new ContactController(reactContext),
            new RNCompanionUtils(reactContext),
            new ReactRelayConfig(reactContext),
            new MessageController(reactContext)
        );
    }

    public static ReactApplicationContext getRNApplicationContext() {
        return sRNAppContext;
    }
}
