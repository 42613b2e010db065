/*
 * Stand-in for the Firebase Realtime Database client: a copy of the data at one place, taken when
 * the event was made; later writes do not change it.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    /** value: a copy that nothing else holds. */
    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.walk(value, FirebaseDatabase.split(path)));
    }

    /** int/Integer, long/Long, Boolean or String; null where nothing is stored or a value of another kind is. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        Class<?> boxed = type == int.class ? Integer.class : type == long.class ? Long.class : type;
        Object read = boxed == Integer.class && value instanceof Long ? (Object) ((Long) value).intValue() : value;
        return boxed.isInstance(read) ? (T) read : null;
    }
}
