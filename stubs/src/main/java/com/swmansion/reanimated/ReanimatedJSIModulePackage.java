// Stand-in for react-native-reanimated's ReanimatedJSIModulePackage (the real one installs into the JS engine, whose
// native libraries can't load on a JVM). The app only hands it to ReactNativeHost.
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

public class ReanimatedJSIModulePackage implements JSIModulePackage {
}
