// Stand-in for react-native-share's ShareApplication (the real library is a React Native module, which needs native
// libraries that can't load on a JVM).
package cl.json;

public interface ShareApplication {
    String getFileProviderAuthority();
}
