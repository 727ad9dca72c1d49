// Stand-in for the project's Cloud Functions (server code, not in the repo), run in this process:
// "elasticsearch" keeps a full-text index of the notes (methods bulk, index, delete, search) and
// "mail_me" keeps each mail it is sent (and logs it).
package com.google.firebase.functions;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Callables {
    /** The search index: objectID -> {userID, text}. */
    private static final Map<Object, String[]> INDEX = new LinkedHashMap<>();
    /** Each mail sent through mail_me: {subject, body}. */
    private static final List<Map<?, ?>> MAILS = new ArrayList<>();

    private Callables() {}

    static synchronized Object call(String name, Map<?, ?> data) {
        switch (name) {
            case "elasticsearch":
                return elasticsearch(data);
            case "mail_me":
                MAILS.add(new HashMap<>(data));
                Log.i("mail_me", data.get("subject") + "\n" + data.get("body"));
                return null;
            default:
                throw new IllegalArgumentException("NOT_FOUND: no callable " + name);
        }
    }

    private static Object elasticsearch(Map<?, ?> data) {
        Object method = data.get("method");
        if ("bulk".equals(method)) {
            for (Object item : (List<?>) data.get("items")) {
                Map<?, ?> note = (Map<?, ?>) item;
                index(note.get("objectID"), note.get("userID"), note.get("memotext"));
            }
        } else if ("index".equals(method)) {
            index(data.get("objectID"), data.get("userID"), data.get("fulltext"));
        } else if ("delete".equals(method)) {
            INDEX.remove(data.get("objectID"));
        } else if ("search".equals(method)) {
            return search(String.valueOf(data.get("q")), String.valueOf(data.get("userID")));
        } else {
            throw new IllegalArgumentException("Unknown method " + method);
        }
        return null;
    }

    private static void index(Object id, Object userId, Object text) {
        INDEX.put(id, new String[]{String.valueOf(userId), String.valueOf(text).toLowerCase(Locale.ROOT)});
    }

    /** {"hits": {"hits": [{"_id": id}, ...]}}: the user's notes whose text holds every word of q. */
    private static HashMap<String, Object> search(String q, String userId) {
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Object> hits = new ArrayList<>();
        for (Map.Entry<Object, String[]> e : INDEX.entrySet()) {
            if (!e.getValue()[0].equals(userId)) continue;
            boolean all = true;
            for (String word : words) all &= e.getValue()[1].contains(word);
            if (!all) continue;
            HashMap<String, Object> hit = new HashMap<>();
            hit.put("_id", e.getKey());
            hits.add(hit);
        }
        HashMap<String, Object> inner = new HashMap<>(), result = new HashMap<>();
        inner.put("hits", hits);
        result.put("hits", inner);
        return result;
    }
}
