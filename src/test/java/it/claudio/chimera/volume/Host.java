/*
 * Resets process-wide state between tests and drives the app the way the Android system would.
 * newProcess clears two static singletons by reflection so each test builds them again.
 * startService creates FVBS and registers its binder, so later binds reach that same instance.
 * command and idle run the main looper, so work posted by receivers and services has finished
 * before a test asserts.
 */
package it.claudio.chimera.volume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's part in the tests: one process per test (the app's singletons start anew), the
 * volume service created and bound as Android would, the store licence when a test asks for it.
 */
final class Host {
    private Host() {
    }

    /**
     * Robolectric gives each test a new Application, but static singletons carry over. Setting
     * initialized back to false makes VolumePreferences count as not initialised. Nulling
     * mInstance makes LocalBroadcastManager.getInstance build a new instance, so receivers
     * registered by earlier tests are dropped. Both field names must match the private fields, or
     * getDeclaredField throws.
     */
    static Application newProcess() throws Exception {
        Field initialized = VolumePreferences.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(VolumePreferences.getInstance(), false);
        Field broadcaster = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcaster.setAccessible(true);
        broadcaster.set(null, null);
        return RuntimeEnvironment.getApplication();
    }

    /**
     * create() runs onCreate without a start command. The binder from onBind is then registered
     * with the shadow application, so any bindService with an FVBS intent connects to this object.
     * idle lets the connection callbacks run before the service is returned.
     */
    static FVBS startService() {
        Application app = RuntimeEnvironment.getApplication();
        FVBS service = Robolectric.buildService(FVBS.class).create().get();
        Intent intent = new Intent(app, FVBS.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, FVBS.class), service.onBind(intent));
        idle();
        return service;
    }

    /**
     * Records the store's installer package as this app's installer. The tests treat this as the
     * licence being present; tests that skip it run the unlicensed path.
     */
    static void storeInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Goes through the app's LocalBroadcaster, not the system, with the command in the CMD extra.
     * It then idles, so the receiver has acted before the caller reads the volume.
     */
    static void command(String cmd) {
        LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(VolumeService.ACTION_COMMAND).putExtra(VolumeService.CMD, cmd));
        idle();
    }

    static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    static int music() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Runs the tasks on the main looper that are due now; delayed tasks wait until the clock is
     * advanced.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
