/*
 * Stand-in for the Firebase Realtime Database client (not served by the registries here). It is the
 * game's server kept in this process: an in-memory JSON tree, loaded on first use from the starting
 * data in stubs/firebase-database.json, that stores, orders and notifies as the activities use it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Firebase's key order: keys that are whole numbers first, by value, then the others as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = number(a), y = number(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private final Map<String, Object> root;
    final List<Query.ChildRegistration> registrations = new ArrayList<>();
    final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
        InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-database.json");
        try {
            root = tree(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (JSONException e) {
            throw new IllegalStateException("starting data unreadable", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /** The value stored at path (a Map for an inner node), or null. */
    Object get(List<String> path) {
        return walk(root, path);
    }

    /** The value below node at path, or null where the path leaves the tree. */
    static Object walk(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void set(List<String> path, Object value) {
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(path.get(path.size() - 1));
            // no empty parents are left behind
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        } else {
            node.put(path.get(path.size() - 1), whole(value));
        }
        for (Query.ChildRegistration registration : new ArrayList<>(registrations)) {
            registration.changedAt(path);
        }
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    /** A deep copy, so that later writes do not reach a snapshot. */
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    private static Object whole(Object value) {
        if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Map<String, Object> tree(JSONObject json) throws JSONException {
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            node.put(key, value instanceof JSONObject ? tree((JSONObject) value) : whole(value));
        }
        return node;
    }

    private static Long number(String key) {
        try {
            long n = Long.parseLong(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
