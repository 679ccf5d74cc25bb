// Replacement for the Firebase Realtime Database (not served here): a path in the in-memory tree
// that FirebaseDatabase keeps; push() gives a new unique key and updateChildren writes each value
// at its path below this one.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {
    private static final AtomicLong pushed = new AtomicLong();
    private final Map<String, Object> root;
    private final String path;

    DatabaseReference(Map<String, Object> root, String path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(root, path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(String.format("-%013d%06d", System.currentTimeMillis(), pushed.incrementAndGet()));
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    public void updateChildren(Map<String, Object> update) {
        synchronized (root) {
            for (Map.Entry<String, Object> e : update.entrySet()) {
                Map<String, Object> node = root;
                String[] keys = (path + "/" + e.getKey()).split("/+");
                for (int i = 0; i < keys.length - 1; i++) {
                    if (keys[i].isEmpty()) continue;
                    Object next = node.get(keys[i]);
                    if (!(next instanceof Map)) {
                        next = new LinkedHashMap<String, Object>();
                        node.put(keys[i], next);
                    }
                    node = (Map<String, Object>) next;
                }
                node.put(keys[keys.length - 1], e.getValue());
            }
        }
    }
}
