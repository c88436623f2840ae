/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.common;

/** Why a connection failed; the in-process data layer never fails. */
public class ConnectionResult {
}
