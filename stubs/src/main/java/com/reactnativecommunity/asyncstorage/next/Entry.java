// Stand-in for async-storage's "next" storage Entry (the real library is a React Native module, which needs native
// libraries that can't load on a JVM). A key and its (nullable) text value.
package com.reactnativecommunity.asyncstorage.next;

import java.util.Objects;

public final class Entry {

    private final String key;
    private final String value;

    public Entry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entry && Objects.equals(key, ((Entry) o).key) && Objects.equals(value, ((Entry) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "Entry(key=" + key + ", value=" + value + ")";
    }
}
