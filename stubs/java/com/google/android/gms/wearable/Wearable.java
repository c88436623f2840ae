/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final DataApi DataApi = new DataApi();
    /** The wearable api a client is built with. */
    public static final Api API = new Api();
}
