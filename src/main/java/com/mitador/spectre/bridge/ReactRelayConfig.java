/*
 * Native module that lets JavaScript read RelayConfig values, check a feature flag by key and
 * switch the relay environment. Every method forwards to a static RelayConfig call. The getter and
 * the flag check return their results through the given promise.
 */
package com.mitador.spectre.bridge;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mitador.spectre.util.RelayConfig;

import timber.log.Timber;

public class ReactRelayConfig extends ReactContextBaseJavaModule {

  private static final String NAME = "ReactRelayConfig";

  public ReactRelayConfig(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void getValues(Promise promise) {
    promise.resolve(RelayConfig.getValues());
  }

  @SuppressWarnings("UnusedDeclaration")
  @ReactMethod
  public void setEnvironment(final String newEnv) {
    // A name starting with qa in any case, such as QA-2, selects QA; any other value selects PRO,
    // and a null name throws.
    RelayConfig.configureEnvironment(
        getReactApplicationContext(),
        newEnv.toLowerCase().startsWith("qa") ? RelayConfig.Env.QA : RelayConfig.Env.PRO);
  }

  @ReactMethod
  public void isFeatureEnabled(String key, Promise promise) {
    Timber.tag(NAME).i("isFeatureEnabled called");
    promise.resolve(RelayConfig.isFeatureEnabled(key));
  }
}
