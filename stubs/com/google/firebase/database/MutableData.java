/* Stand-in for the Firebase Realtime Database client: the value a transaction reads and changes. */
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** As DataSnapshot.getValue. */
    public <T> T getValue(Class<T> type) {
        return new DataSnapshot(value).getValue(type);
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
