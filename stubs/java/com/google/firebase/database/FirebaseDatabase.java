// Replacement for the Firebase Realtime Database (not served here): one tree kept in memory.
package com.google.firebase.database;

import java.util.LinkedHashMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private final LinkedHashMap<String, Object> root = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(root, "");
    }
}
