/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;

public class DataMap {
    final HashMap<String, Object> values = new HashMap<String, Object>();

    /** Puts an int. */
    public void a(String key, int value) {
        values.put(key, value);
    }

    /** Puts a string. */
    public void a(String key, String value) {
        values.put(key, value);
    }

    /** The int under key, 0 when missing. */
    public int b(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** The string under key, null when missing. */
    public String c(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && values.equals(((DataMap) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
