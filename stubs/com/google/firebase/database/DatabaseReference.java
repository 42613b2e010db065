/* Stand-in for the Firebase Realtime Database client: a place in the tree, to read and write. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(database, childPath);
    }

    /** Integer, Long, Boolean or String (whole numbers are kept as Long); null removes the node. */
    public void setValue(Object value) {
        database.set(path, value);
    }
}
