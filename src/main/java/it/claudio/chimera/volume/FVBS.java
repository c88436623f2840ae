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
		client = new GoogleApiClient.Builder(this).a((GoogleApiClient.ConnectionCallbacks) this).a((GoogleApiClient.OnConnectionFailedListener) this).a(Wearable.l).b();
		super.onCreate();
		client.b();
	}

	@Override
	public void a(Bundle bundle) {
		Wearable.a.a(client, this);
	}

	@Override
	public void a(int cause) {
	}

	@Override
	public void a(ConnectionResult result) {
	}

	@Override
	public void a(DataEventBuffer dataEvents) {
		for (DataEvent event : dataEvents) {
			if (event.c() == DataEvent.TYPE_CHANGED) {
				DataMap dataMap = DataMapItem.a(event.b()).a();
				if ("w".equals(dataMap.c("s"))) {
					int volume = dataMap.b("v");
					Intent command = new Intent(ACTION_COMMAND);
					if (volume < 0) {
						command.putExtra(CMD, "w");
					} else {
						command.putExtra(CMD, "l").putExtra(EXTRA_VOLUME, volume).putExtra(EXTRA_MAX_VOLUME, dataMap.b("m"));
					}
					LocalBroadcaster.getInstance(this).sendBroadcast(command);
				}
			}
		}
	}

	@Override
	protected void onVolumeChanged(int streamType, int volume, int maxvolume) {
		if (client.d()) {
			PutDataMapRequest request = PutDataMapRequest.a("/v").b();
			DataMap dataMap = request.a();
			dataMap.a("v", volume);
			dataMap.a("m", maxvolume);
			dataMap.a("s", "p");
			Wearable.a.a(client, request.c());
		}
	}

	@Override
	public void onDestroy() {
		Wearable.a.b(client, this);
		client.c();
		super.onDestroy();
	}
}
