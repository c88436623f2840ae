/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        /** Connected. */
        void a(Bundle connectionHint);

        /** Suspended. */
        void a(int cause);
    }

    public interface OnConnectionFailedListener {
        void a(ConnectionResult result);
    }

    public static class Builder {
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
        }

        public Builder a(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder a(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder a(Api api) {
            return this;
        }

        /** Builds the client. */
        public GoogleApiClient b() {
            return new GoogleApiClient(callbacks);
        }
    }

    private final ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected, connecting;

    GoogleApiClient(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Connects; the callbacks hear of it on the main thread. */
    public void b() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    if (callbacks != null) {
                        callbacks.a((Bundle) null);
                    }
                }
            }
        });
    }

    /** Disconnects. */
    public void c() {
        connecting = false;
        connected = false;
    }

    /** Is connected. */
    public boolean d() {
        return connected;
    }

    /** Is connecting. */
    public boolean e() {
        return connecting;
    }
}
