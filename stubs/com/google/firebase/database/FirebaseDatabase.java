// In-memory replacement for Firebase Realtime Database, a server that can't be had here. One tree
// per process: a node is a value or a map of children by key. Listeners hear of their node's
// children, always on the main thread and never inside the call that caused the event.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final TreeMap<String, Object> root = new TreeMap<>();
    final Map<String, List<ChildEventListener>> listeners = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /** Empties the tree and forgets every listener, so that each test starts afresh. */
    public void clearForTests() {
        // Firebase has no such call.
        root.clear();
        listeners.clear();
    }

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
