/* Stand-in for the Firebase Realtime Database client: a place in the tree, to read and write. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    /** Like the real client, refuses a path that holds '.', '#', '$', '[' or ']'. */
    public DatabaseReference child(String path) {
        if (path.matches("(?s).*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid Firebase Database path: " + path);
        }
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(database, childPath);
    }

    /** Integer, Long, Boolean or String (whole numbers are kept as Long); null removes the node. */
    public void setValue(Object value) {
        database.set(path, value);
    }

    /**
     * Runs the handler on the main thread on the value stored here and writes its result. Nothing
     * else writes in between, so it always commits, and two transactions never read the same value.
     */
    public void runTransaction(final Transaction.Handler handler) {
        database.main.post(new Runnable() {
            @Override
            public void run() {
                Transaction.Result result = handler.doTransaction(new MutableData(FirebaseDatabase.copy(database.get(path))));
                database.set(path, result.data.value);
                handler.onComplete(null, true, new DataSnapshot(FirebaseDatabase.copy(database.get(path))));
            }
        });
    }
}
