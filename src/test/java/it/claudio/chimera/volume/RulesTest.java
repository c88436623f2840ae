/*
 * Unit checks for three rules. A system volume broadcast is passed on to the local bus only on a
 * real change. The stream for the keys follows the audio mode. The side bar picture is coloured
 * from the bottom in proportion to the level.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Counts local ACTION_VOLUME_CHANGE deliveries. JUnit makes a new instance for each test
     * method, so the count starts at zero.
     */
    private int changes;

    /** A system volume broadcast is handed on only when the level or the stream changed. */
    @Test
    public void volumeReceiverDropsRepeatedBroadcasts() throws Exception {
        Application app = Host.newProcess();
        LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes++;
            }
        }, new IntentFilter(VolumeService.ACTION_VOLUME_CHANGE));
        // Volume 5 from 4 is a change and is counted. 5 from 5 on the same stream is dropped. 5
        // from 5 on STREAM_RING is counted again, because the stream differs from the last one
        // seen.
        send(app, AudioManager.STREAM_MUSIC, 5, 4);
        assertEquals(1, changes);
        send(app, AudioManager.STREAM_MUSIC, 5, 5);
        assertEquals(1, changes);
        send(app, AudioManager.STREAM_RING, 5, 5);
        assertEquals(2, changes);
    }

    private static void send(Application app, int stream, int volume, int previous) {
        // Sent through the application's ordinary broadcast path with the platform's volume
        // extras, not through LocalBroadcaster. idle then delivers it.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous));
        Host.idle();
    }

    /** The keys act on the voice stream in a call, the ring stream while ringing, else music. */
    @Test
    public void streamFollowsTheAudioMode() throws Exception {
        AudioManager audio = Host.audio();
        audio.setMode(AudioManager.MODE_IN_CALL);
        // The mode is the only input: in call gives the voice stream, ringtone gives ring, and
        // normal falls back to music.
        assertEquals(AudioManager.STREAM_VOICE_CALL, AppUtils.getAudioStreamType(audio));
        audio.setMode(AudioManager.MODE_RINGTONE);
        assertEquals(AudioManager.STREAM_RING, AppUtils.getAudioStreamType(audio));
        audio.setMode(AudioManager.MODE_NORMAL);
        assertEquals(AudioManager.STREAM_MUSIC, AppUtils.getAudioStreamType(audio));
    }

    /** The side bar picture fills its lower volume/max part with the colour. */
    @Test
    public void sideBarPictureShowsTheLevel() {
        // With level 3 of max 10, rows 7 and 9 must be red and row 6 blue, so the boundary is
        // checked on both sides.
        Bitmap bitmap = AppUtils.createVolumeBitmap(3, 10, 255, Color.RED, Color.BLUE);
        assertEquals(Color.BLUE, bitmap.getPixel(0, 6));
        assertEquals(Color.RED, bitmap.getPixel(0, 7));
        assertEquals(Color.RED, bitmap.getPixel(0, 9));
    }
}
