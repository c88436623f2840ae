package it.claudio.chimera.volume;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * The volume service joined to the watch over the wearable data layer. A "/v" item from the watch
 * (s = "w") becomes command "w" (send the volume) when v is negative, else command "l" (set level v
 * of max m); each volume change is put back as "/v" with s = "p".
 */
public class FVBS extends VolumeService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {
	private GoogleApiClient client;

	@Override
	public void onCreate() {
		// Built before super.onCreate, so onVolumeChanged finds a client if it runs during it. It
		// sends nothing until connected.
		client = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Wearable.API).build();
		super.onCreate();
		client.connect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Added only once connected; items changed before then are not seen here.
		Wearable.DataApi.addListener(client, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		for (DataEvent event : dataEvents) {
			if (event.getType() == DataEvent.TYPE_CHANGED) {
				DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
				// The data layer also reports this service's own puts. They carry "p", so this
				// check keeps them from turning into commands.
				if ("w".equals(dataMap.getString("s"))) {
					int volume = dataMap.getInt("v");
					Intent command = new Intent(ACTION_COMMAND);
					// m is read only for a set command.
					if (volume < 0) {
						command.putExtra(CMD, "w");
					} else {
						command.putExtra(CMD, "l").putExtra(EXTRA_VOLUME, volume).putExtra(EXTRA_MAX_VOLUME, dataMap.getInt("m"));
					}
					LocalBroadcaster.getInstance(this).sendBroadcast(command);
				}
			}
		}
	}

	@Override
	protected void onVolumeChanged(int streamType, int volume, int maxvolume) {
		// Changes made while disconnected are dropped, not queued.
		if (client.isConnected()) {
			// One path, so each put replaces the last item. setUrgent sends it at once. A put with
			// the same content as the last one raises no change on the watch.
			PutDataMapRequest request = PutDataMapRequest.create("/v").setUrgent();
			DataMap dataMap = request.getDataMap();
			dataMap.putInt("v", volume);
			dataMap.putInt("m", maxvolume);
			dataMap.putString("s", "p");
			Wearable.DataApi.putDataItem(client, request.asPutDataRequest());
		}
	}

	@Override
	public void onDestroy() {
		Wearable.DataApi.removeListener(client, this);
		client.disconnect();
		super.onDestroy();
	}
}
