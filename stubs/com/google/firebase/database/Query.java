/*
 * Stand-in for the Firebase Realtime Database client: a place in the tree with an optional order
 * and limit. Events reach the listeners on the main thread, after the call that causes them returns.
 */
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final List<String> orderBy;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, List<String> orderBy, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, FirebaseDatabase.split(path), limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderBy, limit);
    }

    /** The data as it stands at this call, as a server answers at once and the answer arrives later. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(FirebaseDatabase.copy(database.get(path)));
        database.main.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public void addChildEventListener(ChildEventListener listener) {
        ChildRegistration registration = new ChildRegistration(listener);
        database.registrations.add(registration);
        registration.changedAt(path);
    }

    /** Stops the listener at this place only; where else it was added, it goes on. */
    public void removeEventListener(ChildEventListener listener) {
        for (ChildRegistration registration : new ArrayList<>(database.registrations)) {
            if (registration.listener == listener && registration.query().path.equals(path)) {
                registration.active = false;
                database.registrations.remove(registration);
            }
        }
    }

    /** The children in query order (without order: by key), after the limit, as copies. */
    private Map<String, Object> children() {
        Object node = database.get(path);
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>((String) entry.getKey(), FirebaseDatabase.copy(entry.getValue())));
            }
        }
        if (orderBy != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = compareValues(FirebaseDatabase.walk(a.getValue(), orderBy), FirebaseDatabase.walk(b.getValue(), orderBy));
                    return byValue != 0 ? byValue : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (limitToLast > 0 && entries.size() > limitToLast) {
            entries = entries.subList(entries.size() - limitToLast, entries.size());
        }
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    /** Firebase's value order: missing first, then false, true, numbers, text, nodes. */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB || rankA == 0 || rankA == 4) return Integer.compare(rankA, rankB);
        return rankA == 2 ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                : ((Comparable<Object>) a).compareTo(b);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    /** A child listener at this query: it knows the children it has reported, to tell what a write changed. */
    final class ChildRegistration {
        final ChildEventListener listener;
        boolean active = true;
        private Map<String, Object> reported = new LinkedHashMap<>();

        ChildRegistration(ChildEventListener listener) {
            this.listener = listener;
        }

        Query query() {
            return Query.this;
        }

        void changedAt(List<String> written) {
            int common = Math.min(written.size(), path.size());
            if (!written.subList(0, common).equals(path.subList(0, common))) return;
            Map<String, Object> now = children();
            for (Map.Entry<String, Object> old : reported.entrySet()) {
                if (!now.containsKey(old.getKey())) post(2, old.getValue(), null);
            }
            String previous = null;
            for (Map.Entry<String, Object> child : now.entrySet()) {
                if (!reported.containsKey(child.getKey())) {
                    post(0, child.getValue(), previous);
                } else if (!reported.get(child.getKey()).equals(child.getValue())) {
                    post(1, child.getValue(), previous);
                }
                previous = child.getKey();
            }
            reported = now;
        }

        /** kind 0: added, 1: changed, 2: removed. */
        private void post(final int kind, Object value, final String previous) {
            final DataSnapshot snapshot = new DataSnapshot(value);
            database.main.post(new Runnable() {
                @Override
                public void run() {
                    if (!active) return;
                    if (kind == 0) listener.onChildAdded(snapshot, previous);
                    else if (kind == 1) listener.onChildChanged(snapshot, previous);
                    else listener.onChildRemoved(snapshot);
                }
            });
        }
    }
}
