// A working replacement for Firebase's DataSnapshot: a key and the plain Java value stored there.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** String, Long, Double, Boolean, List, Map (keys in order) or null. */
    public Object getValue() {
        return value;
    }

    /**
     * A name with slashes is looked up here as a single key, whereas Firebase's child() follows a
     * slash-separated path.
     */
    public DataSnapshot child(String name) {
        return new DataSnapshot(name, childValue(value, name));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
            }
        }
        return children;
    }

    static Object childValue(Object value, String name) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get(name);
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            try {
                int i = Integer.parseInt(name);
                boolean plain = name.equals(String.valueOf(i));
                return plain && i >= 0 && i < list.size() ? list.get(i) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
