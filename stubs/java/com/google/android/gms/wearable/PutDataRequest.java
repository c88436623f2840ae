/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.wearable;

/** A put request is the item it puts. */
public class PutDataRequest extends DataItem {
    PutDataRequest(String path, DataMap map) {
        super(path, map);
    }
}
