/*
 * Stand-in for the Google Play services wearable data layer, which no registry serves: a plain
 * in-process data layer under the member names the app calls.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the items under their paths. A put whose content changed is handed, on the main thread, as
 * a changed event to every listener, the writer's own included.
 */
public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer events);
    }

    private final Map<String, DataMap> items = new HashMap<String, DataMap>();
    private final List<DataListener> listeners = new ArrayList<DataListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    DataApi() {
    }

    /**
     * Returns nothing here, unlike Play services, whose put returns a pending result.
     */
    public synchronized void putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (request.map.equals(items.get(request.path))) {
            return;
        }
        items.put(request.path, request.map);
        final DataEventBuffer events = new DataEventBuffer(Collections.singletonList(new DataEvent(request)));
        final List<DataListener> targets = new ArrayList<DataListener>(listeners);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : targets) {
                    listener.onDataChanged(events);
                }
            }
        });
    }

    public synchronized void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }
}
