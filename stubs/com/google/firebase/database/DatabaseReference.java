// Part of the in-memory replacement for Firebase Realtime Database (see FirebaseDatabase): a path
// in the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Firebase's child() splits its argument at each "/" into several levels and throws on keys
     * with ".", "#", "$", "[" or "]"; this stub takes the key whole as one level and checks
     * nothing.
     */
    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        List<ChildEventListener> heard = database.listeners.computeIfAbsent(String.join("/", path), k -> new ArrayList<>());
        heard.add(listener);
        Object node = valueAt(path.size());
        if (node instanceof Map) {
            String previous = null;
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                DataSnapshot snapshot = new DataSnapshot((String) child.getKey(), copy(child.getValue()));
                String previousKey = previous;
                post(heard, listener, () -> listener.onChildAdded(snapshot, previousKey));
                previous = (String) child.getKey();
            }
        }
        return listener;
    }

    /** Stops the listener's events here, those already on their way included. */
    public void removeEventListener(ChildEventListener listener) {
        List<ChildEventListener> heard = database.listeners.get(String.join("/", path));
        if (heard != null) {
            heard.remove(listener);
        }
    }

    /** Posts a listener's event, to run only if the listener is still among those heard then. */
    private static void post(List<ChildEventListener> heard, ChildEventListener listener, Runnable event) {
        FirebaseDatabase.post(() -> {
            if (heard.contains(listener)) {
                event.run();
            }
        });
    }

    /** Writes value here, replacing what was here; null removes it. */
    public void setValue(Object value) {
        Object[] before = new Object[path.size() + 1];
        for (int depth = 1; depth <= path.size(); depth++) {
            before[depth] = copy(valueAt(depth));
        }
        write(database.root, 0, value);
        for (int depth = path.size(); depth >= 1; depth--) {
            announce(depth, before[depth], copy(valueAt(depth)));
        }
    }

    @SuppressWarnings("unchecked")
    private void write(TreeMap<String, Object> node, int depth, Object value) {
        String key = path.get(depth);
        if (depth == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, copy(value));
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof TreeMap)) {
            if (value == null) {
                return;
            }
            child = new TreeMap<String, Object>();
            node.put(key, child);
        }
        write((TreeMap<String, Object>) child, depth + 1, value);
        if (((TreeMap<String, Object>) child).isEmpty()) {
            node.remove(key);
        }
    }

    /** Tells the listeners of the node above depth how its child at depth changed. */
    private void announce(int depth, Object before, Object after) {
        List<ChildEventListener> heard = database.listeners.get(String.join("/", path.subList(0, depth - 1)));
        if (heard == null || Objects.equals(before, after)) {
            return;
        }
        String key = path.get(depth - 1);
        Object parent = valueAt(depth - 1);
        // Children are in plain string order here, whereas Firebase puts keys that read as 32-bit
        // integers first, in numeric order, so previousChildKey can differ for such keys.
        String previousKey = parent instanceof TreeMap ? ((TreeMap<String, ?>) parent).lowerKey(key) : null;
        for (ChildEventListener listener : new ArrayList<>(heard)) {
            if (before == null) {
                post(heard, listener, () -> listener.onChildAdded(new DataSnapshot(key, after), previousKey));
            } else if (after == null) {
                post(heard, listener, () -> listener.onChildRemoved(new DataSnapshot(key, before)));
            } else {
                post(heard, listener, () -> listener.onChildChanged(new DataSnapshot(key, after), previousKey));
            }
        }
    }

    private Object valueAt(int depth) {
        Object node = database.root;
        for (int i = 0; i < depth; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        return node;
    }

    /** A deep copy in which every map is a TreeMap, so children keep key order. */
    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> copy = new TreeMap<>();
        ((Map<?, ?>) node).forEach((key, value) -> copy.put((String) key, copy(value)));
        return copy;
    }
}
