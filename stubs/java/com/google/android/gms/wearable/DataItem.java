/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.wearable;

public class DataItem {
    final String path;
    final DataMap map;

    DataItem(String path, DataMap map) {
        this.path = path;
        this.map = map;
    }
}
