/*
 * Runs the phone service and the watch activity together under Robolectric to check that the watch
 * slider mirrors and drives the phone's music volume. Each test starts from a fresh Host process
 * with eula_accepted set and music at 7. The e_wear preference decides whether the phone answers.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.widget.SeekBar;

import it.claudio.chimera.virtualvolume.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone service and the watch screen in one process, joined by the data layer. */
@RunWith(RobolectricTestRunner.class)
public class WatchRemoteTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.prefs().edit().putBoolean("eula_accepted", true).commit();
        Host.audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    /**
     * Builds the watch activity and hands it back through the one-slot array, so the caller can
     * reach both the activity and its slider. It then idles so that the connect and data
     * callbacks, which are posted to the main looper, have run before the slider is read.
     */
    private static SeekBar open(MainActivity[] watch) {
        watch[0] = Robolectric.setupActivity(MainActivity.class);
        Host.idle();
        return (SeekBar) watch[0].findViewById(it.claudio.chimera.virtualvolume.R.id.sbVolume);
    }

    @Test
    public void watchShowsAndSetsThePhoneVolume() {
        Host.prefs().edit().putBoolean("e_wear", true).commit();
        Host.startService();
        MainActivity[] watch = new MainActivity[1];
        SeekBar slider = open(watch);
        assertTrue(slider.isEnabled());
        assertEquals(15, slider.getMax());
        assertEquals(7, slider.getProgress());

        // Each action is followed by idle before the phone volume is read. The volume goes to 10
        // by the slider, up to 11, down to 10, and to 0 by mute. A second mute brings it back to
        // 10, which the slider then shows too.
        watch[0].onProgressChanged(slider, 10, true);
        Host.idle();
        assertEquals(10, Host.music());
        watch[0].onUpClick(null);
        Host.idle();
        assertEquals(11, Host.music());
        watch[0].onDownClick(null);
        Host.idle();
        assertEquals(10, Host.music());
        watch[0].onMuteClick(null);
        Host.idle();
        assertEquals(0, Host.music());
        watch[0].onMuteClick(null);
        Host.idle();
        assertEquals(10, Host.music());
        assertEquals(10, slider.getProgress());
    }

    @Test
    public void phoneWithoutWearDoesNotAnswer() {
        // Without e_wear set the phone does not answer, so the slider stays disabled and the
        // volume keeps the 7 from setUp.
        Host.startService();
        SeekBar slider = open(new MainActivity[1]);
        assertFalse(slider.isEnabled());
        assertEquals(7, Host.music());
    }
}
