// Stand-in for Cloud Firestore's Query over a collection of the in-memory database (see
// FirebaseFirestore): equality filters, ordering by each orderBy in turn (then by document id),
// paging after a snapshot and a limit. As in Firestore, a document lacking an ordered field is left
// out, and values of different types order as null < boolean < number < date < string.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.google.firebase.firestore.FirebaseFirestore.DOCS;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final String path;
    private final Map<String, Direction> orders = new LinkedHashMap<>();
    private final Map<String, Object> equals = new LinkedHashMap<>();
    private DocumentSnapshot after;
    private long limit;

    Query(String path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orders.putAll(orders);
        q.equals.putAll(equals);
        q.after = after;
        q.limit = limit;
        return q;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orders.put(field, direction);
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.equals.put(field, value);
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        q.after = snapshot;
        return q;
    }

    /**
     * No check on the value: zero or less means no limit here, whereas Firestore throws for a
     * limit that isn't positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return StandIn.run(() -> {
            List<DocumentSnapshot> found = new ArrayList<>();
            synchronized (DOCS) {
                for (Map.Entry<String, Map<String, Object>> doc : DOCS.entrySet()) {
                    String p = doc.getKey();
                    if (p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0 && matches(doc.getValue())) {
                        found.add(new DocumentSnapshot(new DocumentReference(p), FirebaseFirestore.toData(doc.getValue())));
                    }
                }
            }
            found.sort(this::compare);
            if (after != null) found.removeIf(d -> compare(d, after) <= 0);
            if (limit > 0 && found.size() > limit) found = new ArrayList<>(found.subList(0, (int) limit));
            return new QuerySnapshot(found);
        });
    }

    private boolean matches(Map<String, Object> data) {
        if (!data.keySet().containsAll(orders.keySet())) return false;
        for (Map.Entry<String, Object> e : equals.entrySet()) {
            if (!data.containsKey(e.getKey()) || compareValues(data.get(e.getKey()), e.getValue()) != 0) return false;
        }
        return true;
    }

    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        for (Map.Entry<String, Direction> order : orders.entrySet()) {
            int c = compareValues(a.data.get(order.getKey()), b.data.get(order.getKey()));
            if (c != 0) return order.getValue() == Direction.DESCENDING ? -c : c;
        }
        // Ties end in ascending id order even after a descending orderBy, whereas Firestore's
        // implicit document order follows the last orderBy's direction.
        return a.getId().compareTo(b.getId());
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        int typeOrder = Integer.compare(typeRank(a), typeRank(b));
        if (typeOrder != 0 || a == null) return typeOrder;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable) return ((Comparable<Object>) a).compareTo(b);
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    private static int typeRank(Object v) {
        // Every type past strings shares one rank here and ties fall to toString, whereas
        // Firestore ranks bytes, references, geopoints, arrays and maps apart.
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Date ? 3 : v instanceof String ? 4 : 5;
    }
}
