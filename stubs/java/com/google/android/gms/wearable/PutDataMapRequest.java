/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String path;
    private final DataMap map = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    /** Creates a request for path. */
    public static PutDataMapRequest a(String path) {
        return new PutDataMapRequest(path);
    }

    /** Marks it urgent: the in-process data layer delivers every put at once. */
    public PutDataMapRequest b() {
        return this;
    }

    /** The map to fill. */
    public DataMap a() {
        return map;
    }

    /** The request to put. */
    public PutDataRequest c() {
        DataMap copy = new DataMap();
        copy.values.putAll(map.values);
        return new PutDataRequest(path, copy);
    }
}
