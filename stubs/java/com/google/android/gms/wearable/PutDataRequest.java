/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap map;

    PutDataRequest(String path, DataMap map) {
        this.path = path;
        this.map = map;
    }
}
