/*
 * Drives SettingsActivity as a user would, on a fresh process in every test. open() starts and
 * binds the volume service before creating the activity, so setting changes reach a running
 * service and its notification. Helpers click list rows by identity, answer the latest alert
 * dialog, read the notification's percent text and build the options menu. The free edition is
 * selected by swapping the application class.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import util.preference.SeekBarPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The free edition. */
    public static class FreeApplication extends VolumeApplication {
        @Override
        public boolean isFreeVersion() {
            return true;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.newProcess();
    }

    /**
     * Order matters: the service and its binder must exist before the activity, so the activity's
     * bind connects at once. setupActivity runs the lifecycle up to resume, and the final idle
     * lets the bind callbacks and posted work finish.
     */
    private SettingsActivity open() {
        Host.startService();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Host.idle();
        return activity;
    }

    /** Clicks a preference's row the way a finger on the list does. */
    private static void click(SettingsActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference preference = activity.findPreference(key);
        // Rows are matched by identity, because the adapter holds the Preference objects
        // themselves. With an unknown key, findPreference gives null, nothing matches and nothing
        // is clicked. performItemClick takes the list's normal item-click path.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        Host.idle();
    }

    private static void answer(int button) {
        // Acts on the most recently shown dialog; if no dialog was ever shown,
        // getLatestAlertDialog gives null and this throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog was shown or the latest one is closed, so a test can assert
        // that no dialog is up.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private String notificationText() {
        // Reads notification id 1 from the shadow manager and applies its RemoteViews to a real
        // view tree. The percent text is therefore read as it is displayed.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return ((TextView) notification.contentView.apply(app, null).findViewById(ResourceIds.IdResources.percent)).getText().toString();
    }

    private static Menu menu(Activity activity) {
        // The PopupMenu only supplies an empty Menu. Calling onCreateOptionsMenu and then
        // onPrepareOptionsMenu fills it and applies the activity's visibility rules.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void opensWithEverySectionAndRecordsConsent() {
        SettingsActivity activity = open();
        List<String> sections = new ArrayList<String>();
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof PreferenceCategory) {
                sections.add(((Preference) adapter.getItem(i)).getTitle().toString());
            }
        }
        // The adapter lists categories together with their preferences. Only categories are kept,
        // in list order, so a renamed, missing or reordered section fails the string compare.
        assertEquals("[Appearance, Position, Behaviour, Volume limit, Notification, Side bar, Floating menu, Wearable, Logbook, Internal]", sections.toString());
        // In the default edition, consent is written without asking, no dialog is shown, and the
        // crash and advertisement items stay hidden.
        assertTrue(Host.prefs().getBoolean("eula_accepted", false));
        assertNull(dialogText());
        assertFalse(menu(activity).findItem(R.id.action_send_me_a_crash).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_remove_advertisement).isVisible());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void extraLargeScreenShowsHeaders() {
        SettingsActivity activity = open();
        assertTrue(activity.onIsMultiPane());
        // The xlarge qualifier makes PreferenceActivity go multi-pane. The list then shows header
        // rows, 11 of them.
        assertEquals(11, activity.getListView().getAdapter().getCount());
    }

    @Test
    @Config(application = FreeApplication.class)
    public void freeEditionAsksConsentDeclineCloses() {
        SettingsActivity activity = open();
        // The free edition opens with the cookie policy text as its consent dialog.
        assertEquals(app.getString(R.string.cookies_policy_info), dialogText());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The read default is true, so the assert proves that declining wrote false; declining
        // also finishes the activity.
        assertFalse(Host.prefs().getBoolean("eula_accepted", true));
        assertTrue(activity.isFinishing());

        // A second activity in the same process asks again, because consent is still false.
        // Accepting writes true and keeps the activity open.
        activity = Robolectric.setupActivity(SettingsActivity.class);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.prefs().getBoolean("eula_accepted", false));
        assertFalse(activity.isFinishing());

        // Once consent is given, the free edition shows the crash item. Sending a report shows the
        // sent toast and appends a line containing Crash report to the logbook.
        assertTrue(menu(activity).findItem(R.id.action_send_me_a_crash).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_send_me_a_crash);
        assertEquals(app.getString(R.string.sent), ShadowToast.getTextOfLatestToast());
        assertTrue(AppUtils.readLogbook(app).toString().contains("Crash report"));
        shadowOf(activity).clickMenuItem(R.id.action_remove_advertisement);
        // The advertisement item starts a market details intent for the package named there, not
        // the app's own id used in menuActions.
        assertEquals("market://details?id=com.example.virtual.volume", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void changedSettingUpdatesDependentsAndService() {
        // Music is set to 7 before opening, so the service starts at 7 of 15 steps. 7 * 100 / 15 =
        // 46.7, which is shown as 47%, and the raw form reads 7/15.
        Host.audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SettingsActivity activity = open();
        assertTrue(activity.findPreference("e_events_logbook_dob").isEnabled());
        // The logbook switch starts on here. Clicking it turns it off and disables the dependent
        // e_events_logbook_dob row.
        click(activity, "e_events_logbook");
        assertFalse(activity.findPreference("e_events_logbook_dob").isEnabled());

        assertEquals("47%", notificationText());
        click(activity, "show_volume_in_percentage");
        assertEquals("7/15", notificationText());

        // After preference_listener is clicked, toggling show_volume_in_percentage must still
        // reach the notification, which flips back to 47%.
        click(activity, "preference_listener");
        click(activity, "show_volume_in_percentage");
        assertEquals("47%", notificationText());
    }

    @Test
    public void volumeSliderAndKeysChangeTheVolume() {
        SettingsActivity activity = open();
        SeekBarPreference slider = (SeekBarPreference) activity.findPreference("current_volume");
        // The slider's maximum is the music stream's 15 steps. onProgressChanged with fromUser
        // true sets the stream to the progress.
        assertEquals(15, slider.getMax());
        slider.onProgressChanged(new SeekBar(activity), 3, true);
        assertEquals(3, Host.music());

        // Volume up steps 3 to 4. The first mute sets 0, and the second mute restores the 4 held
        // before it.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, Host.music());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertEquals(0, Host.music());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertEquals(4, Host.music());
    }

    @Test
    public void floatingButtonsAskOverlayThenDoNotDisturb() {
        SettingsActivity activity = open();
        // Without overlay permission, switching show_buttons on first asks in a dialog. Accepting
        // starts the system overlay settings for a result.
        click(activity, "show_buttons");
        assertEquals(app.getString(R.string.ask_overlay_permission), dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());

        // The permission must be granted before RESULT_OK is delivered. The activity then stores
        // show_buttons true and moves on to ask for do-not-disturb access.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        Host.idle();
        assertTrue(Host.prefs().getBoolean("show_buttons", false));
        assertEquals(app.getString(R.string.ask_do_not_disturb_permission), dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void autoShowByAccessibilityAsksForTheService() {
        // The licence, overlay permission and show_buttons are all set up beforehand. Clicking
        // whitelist is then expected to ask only for the accessibility service, with a message
        // that starts with the enable text naming it.
        Host.storeInstalled();
        ShadowSettings.setCanDrawOverlays(true);
        Host.prefs().edit().putBoolean("show_buttons", true).commit();
        SettingsActivity activity = open();
        click(activity, "whitelist");
        assertTrue(dialogText().startsWith(app.getString(R.string.enable_accessibility_service, app.getString(R.string.accessibility_service_name))));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void menuActions() {
        SettingsActivity activity = open();
        // Non-default size and x are written first, so the resets must overwrite them. The read
        // default of -1 proves a value was stored. Reset to default restores size to the resource
        // default, and the position reset sets x to 0.
        Host.prefs().edit().putInt("size", 10).putInt("x", 100).commit();
        shadowOf(activity).clickMenuItem(R.id.action_reset_to_default);
        assertEquals(app.getResources().getInteger(R.integer.p_size_default_value), Host.prefs().getInt("size", -1));
        shadowOf(activity).clickMenuItem(R.id.action_reset_to_default_position);
        assertEquals(0, Host.prefs().getInt("x", -1));

        // Each of these actions starts an activity rather than changing settings: the whitelist
        // screen, the app's own market page and a market search.
        shadowOf(activity).clickMenuItem(R.id.action_app_whitelist);
        assertEquals(AppWhiteListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        assertEquals("market://details?id=it.claudio.chimera.volume", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        assertEquals("market://search?q=it.claudio.chimera", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_send_me_an_email);
        // The email action starts a wrapping intent, and the ACTION_SENDTO intent travels inside
        // its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        shadowOf(activity).clickMenuItem(R.id.action_license);
        // The licence action opens a dialog titled with the action's own label.
        assertEquals(app.getString(R.string.action_license), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void entriesOpenTheirScreens() {
        // With the licence, overlay permission and side bar already on, both entries are
        // clickable, and each starts its own activity, checked by class name.
        Host.storeInstalled();
        ShadowSettings.setCanDrawOverlays(true);
        Host.prefs().edit().putBoolean("show_sidebar", true).commit();
        SettingsActivity activity = open();
        click(activity, "p_app_whitelist");
        assertEquals(AppWhiteListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "show_logbook");
        assertEquals(ShowLogbookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
