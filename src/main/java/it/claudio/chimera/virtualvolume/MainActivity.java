/*
 * Mirrors and controls a remote device's volume over the Wearable Data API. Volumes go out as data
 * items at path "/v" tagged "s"="w", and incoming items carrying that tag are ignored, so only
 * replies from the other side move the seek bar. onResume registers the alarm receiver and
 * connects; onConnected adds the data listener and polls with negative volumes until a
 * non-negative reply arrives, which enables the seek bar and stops the polling. onPause cancels
 * the alarm, unregisters the receiver and disconnects.
 */
package it.claudio.chimera.virtualvolume;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.Random;

public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener
{
    private GoogleApiClient client;
    private SeekBar seekBar;
    private AlarmManager alarmManager;
    private int maxVolume, savedVolume;
    private PendingIntent alarmIntent;
    private Random random;
    private View progressBar;

    private BroadcastReceiver receiver;

    // A negative volume asks for the current one; repeated every 5 s until a reply arrives
    private void requestVolumeUpdate()
    {
        // nextInt(255) yields 0..254, so the request is a random value in -1..-255, making each
        // request's data differ from the previous one.
        sendVolume(-1 - random.nextInt(255));
        // The one-shot alarm broadcasts "t", which the receiver turns back into this method, so
        // requests repeat until onDataChanged cancels the alarm.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, alarmIntent);
    }

    private void sendVolume(int volume)
    {
        // While disconnected the value is dropped and only a connection attempt starts;
        // onConnected then sends a fresh request.
        if(client.isConnected())
        {
            PutDataMapRequest request = PutDataMapRequest.create("/v").setUrgent();

            DataMap dataMap = request.getDataMap();
            dataMap.putInt("v", volume);
            // maxVolume is 0 until a reply has set it.
            dataMap.putInt("m", maxVolume);
            dataMap.putString("s", "w");
            Wearable.DataApi.putDataItem(client, request.asPutDataRequest());
        }
        else if(!client.isConnecting())
            client.connect();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Cleared so the seek bar maximum is taken only from the next reply.
        maxVolume = 0;

        Wearable.DataApi.addListener(client, this);

        requestVolumeUpdate();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) { }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        // Stays -1 unless a changed item from the other side arrives; with several such items the
        // last one wins, and maxVolume is read only when its volume is non-negative.
        int volume = -1;

        for(DataEvent event: dataEvents)
        {
            // changed data item
            if(event.getType() == DataEvent.TYPE_CHANGED)
            {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if(!"w".equals(dataMap.getString("s")))
                {
                    volume = dataMap.getInt("v");
                    if(volume >= 0)
                        maxVolume = dataMap.getInt("m");
                }
            }
        }

        if(volume >= 0)
        {
            if(progressBar != null)
            {
                progressBar.setVisibility(View.GONE);
                // Nulling it makes the hide happen only on the first reply.
                progressBar = null;
            }

            alarmManager.cancel(alarmIntent);

            if((maxVolume != seekBar.getMax()) || (volume != seekBar.getProgress()))
            {
                // Detached so these programmatic changes do not reach onProgressChanged.
                seekBar.setOnSeekBarChangeListener(null);
                // The maximum is set before the progress, so a progress above the old maximum is
                // not clamped to it.
                seekBar.setMax(maxVolume);
                seekBar.setProgress(volume);
                seekBar.setEnabled(true);
                seekBar.setOnSeekBarChangeListener(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.pb);
        savedVolume = maxVolume = 0;
        random = new Random();
        seekBar = (SeekBar) findViewById(R.id.sbVolume);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(false);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        client = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Wearable.API).build();

        // Action "t" and request code 0 match the filter registered in onResume and the cancel
        // calls.
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("t"), 0);

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                requestVolumeUpdate();
            }
        };
    }

    public void onDownClick(View view)
    {
        int progress = seekBar.getProgress();
        if(progress > 0)
        {
            // A programmatic setProgress is not fromUser, so onProgressChanged will not send it;
            // the value is sent explicitly.
            seekBar.setProgress(--progress);
            sendVolume(progress);
        }
    }

    public void onMuteClick(View view)
    {
        int progress = seekBar.getProgress();

        // Toggle: a non-zero volume is saved and set to 0; at 0 the saved volume is restored and
        // cleared, or maxVolume is used if none was saved. E.g. at 7, mute saves 7 and sets 0; the
        // next press restores 7.
        if(progress == 0)
        {
            if(savedVolume == 0)
                progress = maxVolume;
            else
            {
                progress = savedVolume;
                savedVolume = 0;
            }
        }
        else
        {
            savedVolume = progress;
            progress = 0;
        }

        seekBar.setProgress(progress);
        sendVolume(progress);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cancelling first and unregistering prevents a late alarm from sending a request after
        // the client disconnects.
        alarmManager.cancel(alarmIntent);

        unregisterReceiver(receiver);

        Wearable.DataApi.removeListener(client, this);
        client.disconnect();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Button handlers send their own values, so only user drags are forwarded here.
        if(fromUser)
            sendVolume(progress);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reset so a stale maximum from a previous connection is not used by onUpClick before the
        // first reply.
        maxVolume = 0;
        registerReceiver(receiver, new IntentFilter("t"));
        client.connect();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    public void onUpClick(View view)
    {
        int progress = seekBar.getProgress();

        // Before any reply maxVolume is 0, so this does nothing.
        if(progress < maxVolume)
        {
            seekBar.setProgress(++progress);
            sendVolume(progress);
        }
    }
}
