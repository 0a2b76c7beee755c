// Part of the in-memory replacement for Firebase Realtime Database (see FirebaseDatabase): one
// child's key and its value as it was when the event was raised.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
