/*
 * Runs FVBS end to end. Each test starts a new process with consent already stored, starts the
 * service through Host, and drives it through local commands, system broadcasts, widget clicks,
 * accessibility events and touches. Results are read back from the audio streams, the
 * notification's RemoteViews, the widget view and the windows added to the shadow window manager.
 * Floating windows appear only after Host.storeInstalled, so tests that expect them call it before
 * starting the service.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class VolumeServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.newProcess();
        // Without stored consent, boot does not start the service, as the last test shows once it
        // clears this key.
        Host.prefs().edit().putBoolean("eula_accepted", true).commit();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(VolumeService.NOTIFICATION_ID);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String notificationText() {
        // The RemoteViews are applied to a real view tree, so the percent text is read as
        // displayed.
        return text(notification().contentView.apply(app, null), ResourceIds.IdResources.percent);
    }

    private List<View> windows() {
        // The shadow tracks each view added through WindowManager, so an empty list means no
        // floating window is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Gives the first child with the id found in any added window, or null. A null result lets a
     * test tell a removed window from a shown one.
     */
    private View window(int id) {
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                return window.findViewById(id);
            }
        }
        return null;
    }

    /**
     * Builds a single-pointer event with its down time and event time set to now, sends it through
     * the view's normal touch dispatch and then recycles it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void notificationShowsLevelAndIcon() {
        FVBS service = Host.startService();
        // With max 15: 15 gives 100% and the high icon, 3 gives 3 * 100 / 15 = 20% and the low
        // icon, and 0 gives the off icon.
        service.setVolume(15, 15);
        assertEquals(ResourceIds.DrawableResources.ic_volume_hi, notification().icon);
        assertEquals("100%", notificationText());
        service.setVolume(3, 15);
        assertEquals(ResourceIds.DrawableResources.ic_volume_low, notification().icon);
        assertEquals("20%", notificationText());
        service.setVolume(0, 15);
        assertEquals(ResourceIds.DrawableResources.ic_volume_off, notification().icon);
    }

    @Test
    public void limiterPullsMusicBackOnSystemVolumeChange() {
        // With the limiter at 5, raising music to 12 outside the app and broadcasting the change
        // pulls it back to 5. setVolume with 14, and even with 16, which is past the maximum of
        // 15, also ends at 5.
        Host.prefs().edit().putBoolean("volume_limiter", true).putInt("volume_limit", 5).commit();
        FVBS service = Host.startService();
        Host.audio().setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        Host.idle();
        assertEquals(5, Host.music());
        service.setVolume(14, 15);
        assertEquals(5, Host.music());
        service.setVolume(16, 15);
        assertEquals(5, Host.music());
    }

    @Test
    public void widgetClickChangesVolume() {
        Host.startService();
        // Music at 6 of 15 shows 40% in the widget.
        Host.audio().setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(AppWidget.class, ResourceIds.LayoutResources.app_widget);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("40%", text(widget, ResourceIds.IdResources.percent));
        widget.findViewById(ResourceIds.IdResources.upButton).performClick();
        // The up button does not change the volume itself; it starts VIS. Robolectric only records
        // started services, so the service is built and run by hand with the same intent. Music
        // then becomes 7, and the refreshed widget reads 47%.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VIS.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(VIS.class, started).create().get().onHandleIntent(started);
        Host.idle();
        assertEquals(7, Host.music());
        assertEquals("47%", text(shadowOf(manager).getViewFor(id), ResourceIds.IdResources.percent));
    }

    @Test
    public void floatingButtonsNeedTheStoreLicence() {
        // Both floating features are on, but storeInstalled is not called, so no window may be
        // added.
        Host.prefs().edit().putBoolean("show_buttons", true).putBoolean("show_sidebar", true).commit();
        Host.startService();
        assertTrue(windows().isEmpty());
    }

    /** Switched on in the shared settings (by the settings screen) without the licence: no crash. */
    @Test
    public void unlicensedButtonsSwitchedOnBeforeTheServiceStartsShowNothing() {
        // The settings singleton is initialised and switched on before the service exists, so the
        // service starts with both flags already set and no licence.
        VolumePreferences settings = VolumePreferences.getInstance().init((VolumeApplication) app);
        settings.setShowButtons(true);
        settings.setShowSidebar(true);
        Host.startService();
        assertTrue(windows().isEmpty());
    }

    /** The foreground-app poller ends with its loop, so auto-show switched off and on starts anew. */
    @Test
    public void foregroundPollerEndsAndStartsAgain() throws Exception {
        Host.storeInstalled();
        Host.prefs().edit().putBoolean("show_buttons", true).putBoolean("show_sidebar", true)
                .putBoolean("whitelist", true).putString("auto_show_type", "0").commit();
        FVBS service = Host.startService();
        // The poller thread is expected to finish by itself, and join waits up to 5 seconds for
        // that. Toggling whitelist off and on must give a new thread, because a finished Thread
        // cannot be started again.
        Thread first = service.monitorThread;
        first.join(5000);
        assertFalse(first.isAlive());
        Host.prefs().edit().putBoolean("whitelist", false).commit();
        service.onPreferenceChanged("whitelist");
        Host.prefs().edit().putBoolean("whitelist", true).commit();
        service.onPreferenceChanged("whitelist");
        assertNotSame(first, service.monitorThread);
    }

    /** Letting go of the bubble's slider hides the bubble after the delay, unless switched off. */
    @Test
    public void bubbleHidesAfterTheSliderOnlyWhenSet() {
        Host.storeInstalled();
        FVBS service = Host.startService();
        // Command p shows the bubble with its slider. Releasing the slider schedules the hide, and
        // idleMainLooper moves the clock 10 seconds so the delayed hide runs.
        Host.command("p");
        assertNotNull(window(ResourceIds.IdResources.seekbar));
        service.onStopTrackingTouch((SeekBar) window(ResourceIds.IdResources.seekbar));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(window(ResourceIds.IdResources.seekbar));

        // With auto_hide_gui off and the service told about the change, the same steps leave the
        // slider's window in place.
        Host.prefs().edit().putBoolean("auto_hide_gui", false).commit();
        service.onPreferenceChanged("auto_hide_gui");
        Host.command("p");
        service.onStopTrackingTouch((SeekBar) window(ResourceIds.IdResources.seekbar));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNotNull(window(ResourceIds.IdResources.seekbar));
    }

    @Test
    public void floatingButtonsStepVolumeAndDragSavesPosition() {
        Host.storeInstalled();
        Host.prefs().edit().putBoolean("show_buttons", true).commit();
        Host.startService();
        View up = window(ResourceIds.IdResources.ivVolume);
        // A down and an up at the same point count as a tap, which raises music one step.
        int before = Host.music();
        touch(up, MotionEvent.ACTION_DOWN, 10, 300);
        touch(up, MotionEvent.ACTION_UP, 10, 300);
        assertEquals(before + 1, Host.music());

        // A move of +100 in x and -100 in y counts as a drag. The volume stays the same, x is
        // saved as 100, and y is saved as the earlier icon y minus 100.
        int y = VolumePreferences.getInstance().getIconY();
        touch(up, MotionEvent.ACTION_DOWN, 10, 300);
        touch(up, MotionEvent.ACTION_MOVE, 10, 300);
        touch(up, MotionEvent.ACTION_MOVE, 110, 200);
        touch(up, MotionEvent.ACTION_UP, 110, 200);
        assertEquals(before + 1, Host.music());
        assertEquals(100, Host.prefs().getInt("x", -1));
        assertEquals(y - 100, Host.prefs().getInt("y", -1));
    }

    @Test
    public void sideBarBubbleAndMenuShowWhenLicensed() {
        Host.storeInstalled();
        Host.prefs().edit().putBoolean("show_buttons", true).putBoolean("show_sidebar", true)
                .putInt("sb_margin", 72).putString("sb_position", "0").commit();
        Host.startService();
        View sideBar = window(ResourceIds.IdResources.ivSideBar);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width / 10, ((WindowManager.LayoutParams) sideBar.getRootView().getLayoutParams()).x);
        touch(sideBar, MotionEvent.ACTION_DOWN, 5, 0);
        touch(sideBar, MotionEvent.ACTION_UP, 5, 0);
        assertEquals(15, Host.music());
        // Pressing the floating button opens the menu, which holds the settings icon, and command
        // p still shows the bubble.
        touch(window(ResourceIds.IdResources.ivVolume), MotionEvent.ACTION_DOWN, 10, 300);
        assertNotNull(window(ResourceIds.IdResources.ivSettings));
        Host.command("p");
        assertNotNull(window(ResourceIds.IdResources.seekbar));
    }

    @Test
    public void commandsChangeTheVolume() {
        Host.startService();
        // From 7, u gives 8, and the pair ND then d ends at 6. m mutes to 0, and NM brings back 6.
        // Command l with v 3 applies only when m matches the stream maximum of 15: with m 10 music
        // stays at 6, with 15 it becomes 3. After a, the whitelist holds the stored entry.
        Host.audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Host.command("u");
        assertEquals(8, Host.music());
        Host.command("ND");
        Host.command("d");
        assertEquals(6, Host.music());
        Host.command("m");
        assertEquals(0, Host.music());
        Host.command("NM");
        assertEquals(6, Host.music());
        LocalBroadcaster.getInstance(app).sendBroadcast(new Intent(VolumeService.ACTION_COMMAND).putExtra(VolumeService.CMD, "l").putExtra("v", 3).putExtra("m", 10));
        Host.idle();
        assertEquals(6, Host.music());
        LocalBroadcaster.getInstance(app).sendBroadcast(new Intent(VolumeService.ACTION_COMMAND).putExtra(VolumeService.CMD, "l").putExtra("v", 3).putExtra("m", 15));
        Host.idle();
        assertEquals(3, Host.music());
        Host.prefs().edit().putString("app_whitelist", "com.example.game").commit();
        Host.command("a");
        assertTrue(VolumePreferences.getInstance().whitelist.contains("com.example.game"));
    }

    @Test
    public void callStateSwitchesTheShownStream() {
        Host.startService();
        // The ringing call state makes the notification show the ring stream, so level 2 reads 29%
        // instead of the music level.
        Host.audio().setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.idle();
        assertEquals("29%", notificationText());
    }

    @Test
    public void foregroundAppHidesButtonsOffTheWhiteList() {
        Host.storeInstalled();
        Host.prefs().edit().putBoolean("show_buttons", true).putBoolean("whitelist", true)
                .putBoolean("notify_all_windows_change", true).putString("app_whitelist", "com.example.game").commit();
        Host.startService();
        // The first added window is the buttons' window. A foreground package missing from
        // app_whitelist sets it to GONE, and the listed package makes it VISIBLE again.
        View buttons = windows().get(0);
        WindowChangeDetectingService detector = Robolectric.setupService(WindowChangeDetectingService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.mail");
        detector.onAccessibilityEvent(event);
        Host.idle();
        assertEquals(View.GONE, buttons.getVisibility());
        event.setPackageName("com.example.game");
        detector.onAccessibilityEvent(event);
        Host.idle();
        assertEquals(View.VISIBLE, buttons.getVisibility());
    }

    @Test
    public void bootStartsTheServiceWhenSetUp() {
        // With consent stored, boot completion starts FVBS and writes a logbook line ending in BCR
        // and the action. Once consent is cleared, a second boot starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertEquals(FVBS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(AppUtils.readLogbook(app).get(0).endsWith("BCR " + Intent.ACTION_BOOT_COMPLETED));

        Host.prefs().edit().putBoolean("eula_accepted", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
