// A working replacement for Firebase's DatabaseReference: reads the JSON data file named by the
// system property "chesscollection.data" (default stubs/firebase-data.json) each time a listener
// is added, and answers later on the main thread, as Firebase does. The data never changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {

    private static final String DATA_PROPERTY = "chesscollection.data";
    private static final String DEFAULT_DATA = "stubs/firebase-data.json";

    /** Firebase's key order: whole-number keys first, by value, then the others as text. */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a);
        Long y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    /** Listeners added and not removed, as {path, listener} pairs; single ones leave when answered. */
    private static final List<Object[]> sRegistered = new ArrayList<>();

    private final String path;
    private final String[] parts;

    /**
     * Path characters are not checked here, whereas Firebase throws a DatabaseException for a path
     * containing '.', '#', '$', '[' or ']'.
     */
    DatabaseReference(String path) {
        List<String> list = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) list.add(part);
        }
        this.parts = list.toArray(new String[0]);
        this.path = String.join("/", parts);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        answerLater(listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        answerLater(listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (sRegistered) {
            sRegistered.removeIf(r -> r[0].equals(path) && r[1] == listener);
        }
    }

    private void answerLater(final ValueEventListener listener, final boolean single) {
        final Object[] registration = {path, listener};
        synchronized (sRegistered) {
            sRegistered.add(registration);
        }
        DataSnapshot snapshot = null;
        DatabaseError error = null;
        try {
            // The file is read on the calling thread, before the post; Firebase fetches in the
            // background and only calls back on the main thread.
            snapshot = read();
        } catch (Exception e) {
            error = new DatabaseError("Cannot read " + dataFile() + ": " + e);
        }
        final DataSnapshot answer = snapshot;
        final DatabaseError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (sRegistered) {
                    if (!sRegistered.contains(registration)) return;
                    if (single || failure != null) sRegistered.remove(registration);
                }
                if (failure != null) {
                    listener.onCancelled(failure);
                } else {
                    listener.onDataChange(answer);
                }
            }
        });
    }

    private static String dataFile() {
        return System.getProperty(DATA_PROPERTY, DEFAULT_DATA);
    }

    private DataSnapshot read() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(dataFile())), StandardCharsets.UTF_8);
        Object value = toJava(new JSONObject(text));
        for (String part : parts) {
            value = DataSnapshot.childValue(value, part);
        }
        return new DataSnapshot(parts.length == 0 ? null : parts[parts.length - 1], value);
    }

    /** Turns org.json values into what Firebase gives: Map, List, String, Long, Double, Boolean. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // A JSON object whose keys are all whole numbers stays a Map here, whereas Firebase
            // returns such data as a List when most indexes from 0 up are filled.
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = toJava(object.opt(key));
                if (value != null) map.put(key, value);
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list.isEmpty() ? null : list;
        }
        if (json instanceof Number) {
            Number n = (Number) json;
            if (json instanceof Integer || json instanceof Long) return n.longValue();
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        if (json == JSONObject.NULL) return null;
        if (json instanceof String || json instanceof Boolean) return json;
        throw new Exception("not JSON data: " + json);
    }

    private static Long asIndex(String key) {
        try {
            long n = Long.parseLong(key);
            return String.valueOf(n).equals(key) && n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
