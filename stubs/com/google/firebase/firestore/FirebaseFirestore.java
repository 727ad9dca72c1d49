// Stand-in for Cloud Firestore (not served by Maven Central): an in-memory document database for
// this process. Each document is a map of fields under its path, e.g. users/{uid}/notes/{id}.
// Objects are stored as maps of their fields and mapped back onto classes by field name.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    /** Every document of the process by path; lock on it for each read or write. */
    static final Map<String, Map<String, Object>> DOCS = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Snapshots here always hand Dates to toObject, so the one setting changes nothing. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {}

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /** The fields of a map or of an object (its own and inherited fields), copied. */
    static Map<String, Object> toData(Object o) {
        Map<String, Object> data = new HashMap<>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) data.put((String) e.getKey(), copy(e.getValue()));
            return data;
        }
        try {
            for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!stored(f)) continue;
                    f.setAccessible(true);
                    data.putIfAbsent(f.getName(), copy(f.get(o)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Could not serialize " + o.getClass().getName(), e);
        }
        return data;
    }

    /** A new object of the class with each field set from the field of the same name. */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> make = type.getDeclaredConstructor();
            make.setAccessible(true);
            T o = make.newInstance();
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!stored(f) || !data.containsKey(f.getName())) continue;
                    f.setAccessible(true);
                    f.set(o, convert(data.get(f.getName()), f.getType()));
                }
            }
            return o;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Could not deserialize object to " + type.getName(), e);
        }
    }

    private static boolean stored(Field f) {
        return !f.isSynthetic() && (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        return copy(value);
    }

    /** Values are kept apart from the caller's: dates, lists and maps are copied. */
    static Object copy(Object value) {
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object v : (List<?>) value) list.add(copy(v));
            return list;
        }
        if (value instanceof Map) return toData(value);
        return value;
    }
}
