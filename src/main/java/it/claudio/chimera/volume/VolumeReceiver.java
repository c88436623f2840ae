/*
 * Receiver that turns volume broadcasts into an app-local volume_change broadcast, sent only when
 * the volume or the stream type has changed. Values come from the intent's stream extras when
 * present, otherwise from AudioManager. The static lastVolume and lastStreamType remember what was
 * seen across calls.
 */
package it.claudio.chimera.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class VolumeReceiver extends BroadcastReceiver {

    /**
     * Both fields start at MAX_VALUE, so the first call with a real stream type differs from
     * lastStreamType and broadcasts.
     */
    private static int lastVolume = Integer.MAX_VALUE;
    private static int lastStreamType = Integer.MAX_VALUE;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // -2147483647 marks a value that is not available
            int streamType = -2147483647,
                    volume = -2147483647,
                    prevVolume = -2147483647;

            if (intent != null) {
                volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -2147483647);
                prevVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -2147483647);
                streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -2147483647);
            }

            // Without extras, the current stream's volume is read and compared with the last
            // remembered volume. For example, if it was 5 and is still 5 on the same stream,
            // nothing is sent.
            if ((volume == -2147483647) || (streamType == -2147483647)) {
                AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    streamType = AppUtils.getAudioStreamType(audioManager);
                    volume = audioManager.getStreamVolume(streamType);
                    prevVolume = VolumeReceiver.lastVolume;
                }
            } else if (prevVolume != -2147483647) {
                VolumeReceiver.lastVolume = prevVolume;
            }

            if (VolumePreferences.isLogbookEnabled(context)) {
                AppUtils.appendLogbook(context, "VolumeReceiver " + (intent != null ? intent.getAction() : "-") + ' ' + streamType + ' ' + volume + ' ' + prevVolume);
            }

            // For example, with extras giving volume 5, previous 4 and stream 3, 5 differs from 4,
            // so the broadcast goes out and the fields become 5 and 3.
            if ((streamType != -2147483647) && ((volume != prevVolume) || (streamType != VolumeReceiver.lastStreamType))) {
                VolumeReceiver.lastVolume = volume;
                VolumeReceiver.lastStreamType = streamType;

                LocalBroadcaster.getInstance(context).sendBroadcast(new Intent("volume_change"));
            }


        } catch (Throwable e) {
            // Any error is logged and swallowed, so one bad broadcast does not crash the process.
            Log.e("VolumeReceiver", "onReceive error", e);
        }
    }
}
