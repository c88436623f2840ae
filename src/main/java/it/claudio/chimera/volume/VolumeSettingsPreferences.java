/*
 * Backs a settings screen: it fills preference widgets from stored values or resource defaults,
 * enables or disables dependent widgets from the current VolumePreferences flags, and forwards
 * user changes to a bound VolumeService. The host calls attachActivity first, then attachFragment
 * when a fragment holds the widgets, and start and stop around visibility. start launches the
 * service if it is not running, registers a local receiver for volume updates and binds; stop
 * undoes the registration and the bind. The loaded flag separates values replayed during loading
 * from real user changes, and serviceBound guards every call on volumeService. Overlay, Do Not
 * Disturb and accessibility prompts run through dialogs and activity results matched by request
 * code.
 */
package it.claudio.chimera.volume;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import util.preference.SeekBarPreference;

/**
 * Acts as the change and click listener for every preference it wires up, so one pair of callbacks
 * dispatches on the preference key. It keeps no widget references except the cached volume bar,
 * and looks widgets up on demand through findPreference.
 */
public class VolumeSettingsPreferences implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Shared singleton of parsed setting flags. updatePreferences reloads it before reading any
     * flag, so the enable rules always use the freshly stored values.
     */
    private final VolumePreferences settings;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds this object;
     * deferred work from onPreferenceChange and checkOverlayPermission runs there.
     */
    private final Handler handler;
    private final BroadcastReceiver volumeReceiver;
    private final ServiceConnection serviceConnection;
    /**
     * False while stored values are replayed into the widgets and true afterwards;
     * onPreferenceChange tracks and forwards changes only when it is true.
     */
    private boolean loaded;
    /**
     * Volume remembered by the mute key in onKeyDown. Zero means nothing is remembered, and
     * attachActivity resets it.
     */
    private int savedVolume;
    private SettingsActivity activity;
    /**
     * Null until attachFragment runs; once set, findPreference searches the fragment instead of
     * the activity.
     */
    private PreferenceFragment fragment;
    /**
     * Set only in onServiceBound, and cleared on disconnect, on unbind and in attachActivity.
     * Every use of volumeService is guarded by it.
     */
    private boolean serviceBound;
    private VolumeService volumeService;
    /**
     * Cached by updateVolume. It stays null until the service has bound and refreshed, so volume
     * broadcasts that arrive before then are ignored.
     */
    private SeekBarPreference currentVolumePreference;
    private VolumeApplication app;

    /**
     * The receiver and the connection are built once here and reused across every start and stop
     * cycle, so the same objects are registered and unregistered each time.
     */
    public VolumeSettingsPreferences() {
        settings = VolumePreferences.getInstance();
        handler = new Handler();
        volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras fall back to -1, which onVolumeChanged rejects, so a broadcast
                // without "v" or "m" changes nothing.
                int volume = intent.getIntExtra("v", -1);
                int maxVolume = intent.getIntExtra("m", -1);
                onVolumeChanged(volume, maxVolume);
            }
        };
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                VolumeSettingsPreferences.this.onServiceBound(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. The old volumeService reference stays, but every
                // caller checks serviceBound before using it.
                markServiceDisconnected();
            }
        };
    }

    /**
     * Writes a resource default straight into the widget for the key, reading the resource in a
     * way that depends on the widget type. The type checks run in order, so a widget that is both
     * a SeekBarPreference and a ValueListener takes the SeekBarPreference branch. Returns the
     * widget, or null when the activity has no preference with that key.
     */
    static Preference setPreferenceDefault(PreferenceActivity a, String key,
            int defaultResourceId) {
        Preference preference = a.findPreference(key);
        if (preference != null) {
            // Unlike initPreferenceWithDefault, the integer itself is written as the value string:
            // a resource of 2 stores "2", not the entry at index 2.
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(Integer.toString(a.getResources()
                        .getInteger(defaultResourceId)));
            } else if (preference instanceof CheckBoxPreference) {
                boolean defaultValue = a.getResources().getBoolean(defaultResourceId);
                ((CheckBoxPreference) preference).setChecked(defaultValue);
            } else if (preference instanceof SeekBarPreference) {
                int defaultValue = a.getResources().getInteger(defaultResourceId);
                ((SeekBarPreference) preference).setValue(defaultValue);
            } else if (preference instanceof ValueListener) {
                int defaultValue = a.getResources().getInteger(defaultResourceId);
                ((ValueListener) preference).onValueChanged(defaultValue);
            }
        }
        return preference;
    }

    /**
     * Looks the widget up again on every call and caches it for onVolumeChanged. If the widget is
     * missing, the cache becomes null and later broadcasts are dropped.
     */
    private void updateVolume(int volume, int maxVolume) {
        currentVolumePreference = (SeekBarPreference) findPreference("current_volume");
        if (currentVolumePreference != null) {
            currentVolumePreference.setMax(maxVolume);
            currentVolumePreference.setValue(volume);
        }
    }

    /**
     * The binder is cast to the service's own VolumeBinder. serviceBound must be set before
     * refreshVolumeSummary runs, because that method does nothing while the flag is false.
     */
    private void onServiceBound(ComponentName className, IBinder service) {
        volumeService = ((VolumeService.VolumeBinder) service).getService();
        volumeService.refreshAll();
        serviceBound = true;
        refreshVolumeSummary();
    }

    private void setPreferenceEnabled(String key, boolean enabled) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    /**
     * Rejects the -1 fallbacks from the receiver and a zero maximum. For example, (5, 15) moves
     * the bar to 5 of 15, while (5, 0) and (-1, 15) are both ignored.
     */
    private void onVolumeChanged(int volume, int maxVolume) {
        if (volume >= 0 && maxVolume > 0 && currentVolumePreference != null) {
            currentVolumePreference.setMax(maxVolume);
            currentVolumePreference.setValue(volume);
        }
    }

    /**
     * Passing 0 skips the default branch, so these keys get only the change listener and no replay
     * of their stored value.
     */
    private void initPreference(String key) {
        initPreferenceWithDefault(key, 0);
    }

    /**
     * Attaches this object as change listener. When a default resource id is given, it reads the
     * stored value with that default as fallback and replays it through onPreferenceChange so the
     * widget summary is set. loadPreferences keeps loaded false meanwhile, so the replay is not
     * forwarded.
     */
    private void initPreferenceWithDefault(String key, int defaultResourceId) {
        Preference preference = findPreference(key);
        if (preference != null) {
            Object value = null;
            preference.setOnPreferenceChangeListener(this);
            if (defaultResourceId > 0) {
                if (preference instanceof ListPreference) {
                    int defaultValue = activity.getResources().getInteger(defaultResourceId);
                    // The integer default is used as an index into the entry values, and that
                    // value becomes the fallback stored value; an index outside the entry values
                    // array throws.
                    CharSequence defaultString = ((ListPreference) preference).getEntryValues()[defaultValue];
                    value = PreferenceManager.getDefaultSharedPreferences(activity).getString(
                            preference.getKey(), (String)defaultString);
                } else if (preference instanceof CheckBoxPreference) {
                    boolean defaultValue = activity.getResources().getBoolean(defaultResourceId);
                    value = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                                    preference.getKey(), defaultValue);
                } else if (preference instanceof SeekBarPreference ||
                        preference instanceof ValueListener) {
                    // SeekBarPreference and ValueListener widgets are both read as int values from
                    // the default shared preferences.
                    int defaultValue = activity.getResources().getInteger(defaultResourceId);
                    value = PreferenceManager.getDefaultSharedPreferences(activity).getInt(
                            preference.getKey(), defaultValue);
                }
                onPreferenceChange(preference, value);
            }
        }
    }

    /**
     * Changes made while the service is not bound are dropped, not queued.
     */
    private void setVolume(int volume, int maxVolume) {
        if (serviceBound) {
            volumeService.setVolume(volume, maxVolume);
        }
    }

    private void registerClickListener(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }
    }

    private void markServiceDisconnected() {
        serviceBound = false;
    }

    /**
     * A flags value of 0 omits BIND_AUTO_CREATE, so the bind only connects to a service that is
     * already running, which is why start launches it first. The serviceBound check avoids a
     * second bind while connected.
     */
    private synchronized void bindVolumeService() {
        if (!serviceBound) {
            Intent intent = new Intent(activity,
                VolumeService.getServiceClass(activity));
            activity.bindService(intent, serviceConnection, 0);
        }
    }

    /**
     * start always leaves a binding, pending or connected, so stop releases it even before the
     * callback or after a disconnect. Unbinding also drops serviceBound so later calls do not reach
     * a service object that is no longer connected.
     */
    private synchronized void unbindVolumeService() {
        activity.unbindService(serviceConnection);
        serviceBound = false;
    }

    /**
     * Pushes the service's current and maximum volume into the current_volume bar and sets the
     * range of the volume_limit bar to the service's music maximum. It does nothing while unbound.
     */
    private void refreshVolumeSummary() {
        if (serviceBound) {
            updateVolume(volumeService.getCurrentVolume(), volumeService.getMaxVolume());
            SeekBarPreference limit = (SeekBarPreference) findPreference("volume_limit");
            if (limit != null) {
                limit.setMax(volumeService.getMusicMaxVolume());
            }
        }
    }

    /**
     * Re-reads the stored flags, then enables or disables each dependent widget. It changes only
     * the enabled state, never values, and setPreferenceEnabled skips keys that are not on the
     * screen.
     */
    private void updatePreferences() {
        settings.loadPreferences();

        // True when a notification is shown or single-button mode is on. For example, buttons
        // shown with twoButtons set and no notification gives false, which disables native_gui and
        // auto_hide_gui below.
        boolean canHideWindowEventsAll = settings.showNotification
                || (settings.showButtons && !settings.twoButtons);

        setPreferenceEnabled("transparency",
                settings.showButtons || settings.showNotification);
        // For example, with bgColorEnabled and bgOnly both set, color is disabled even though
        // buttons are shown.
        setPreferenceEnabled("color", settings.showButtons
                && (!settings.bgColorEnabled || !settings.bgOnly));
        setPreferenceEnabled("bge_color", settings.showButtons);
        // bg_color needs the buttons plus at least one of these: background color enabled, a
        // notification without its own color, or a sidebar without its own color.
        setPreferenceEnabled("bg_color", settings.showButtons
                && ((settings.bgColorEnabled)
                || (settings.showNotification && !settings.notificationColorEnabled)
                || (settings.showSidebar && !settings.sbColorEnabled)));
        setPreferenceEnabled("bg_only", settings.showButtons
                && (settings.bgColorEnabled));
        setPreferenceEnabled("size", settings.showButtons);
        setPreferenceEnabled("double_size", settings.showButtons);
        setPreferenceEnabled("native_gui", canHideWindowEventsAll);
        // While AppUtils.isJellyBeanMr2OrLater is true, show_gui stays enabled whatever
        // showButtons is.
        setPreferenceEnabled("show_gui", AppUtils.isJellyBeanMr2OrLater
                || settings.showButtons);
        setPreferenceEnabled("two_buttons", settings.showButtons);
        setPreferenceEnabled("mute_button", settings.showButtons && settings.twoButtons);
        setPreferenceEnabled("rate", settings.showButtons && settings.twoButtons);
        // show_notification is disabled whenever AppUtils.isOreoOrLater is true, regardless of the
        // stored flags.
        setPreferenceEnabled("show_notification", !AppUtils.isOreoOrLater);
        setPreferenceEnabled("notification_min_priority",
                settings.showNotification && AppUtils.isJellyBeanOrLater);
        setPreferenceEnabled("show_buttons_notification",
                settings.showNotification && AppUtils.isHoneycombOrLater);
        // n_level_pos and n_vibrate_ocv need the notification with buttons in it, plus
        // AppUtils.isHoneycombOrLater; e_n_color additionally needs the floating buttons.
        setPreferenceEnabled("n_level_pos", settings.showNotification
                && settings.showButtonsNotification
                && AppUtils.isHoneycombOrLater);
        setPreferenceEnabled("show_notification_top", settings.showNotification);
        setPreferenceEnabled("show_notification_icons", settings.showNotification);
        setPreferenceEnabled("n_vibrate_ocv", settings.showNotification
                && settings.showButtonsNotification
                && AppUtils.isHoneycombOrLater);
        setPreferenceEnabled("e_n_color", settings.showNotification
                && settings.showButtonsNotification
                && settings.showButtons
                && AppUtils.isHoneycombOrLater);
        // n_transparency, n_color and n_bg_color share one rule. With buttons shown they also need
        // notificationColorEnabled; without buttons, the notification with buttons in it is
        // enough.
        setPreferenceEnabled("n_transparency", settings.showNotification
                && settings.showButtonsNotification
                && ((settings.notificationColorEnabled) || !settings.showButtons)
                && AppUtils.isHoneycombOrLater);
        setPreferenceEnabled("n_color", settings.showNotification
                && settings.showButtonsNotification
                && ((settings.notificationColorEnabled) || !settings.showButtons)
                && AppUtils.isHoneycombOrLater);
        setPreferenceEnabled("n_bg_color", settings.showNotification
                && settings.showButtonsNotification
                && ((settings.notificationColorEnabled) || !settings.showButtons)
                && AppUtils.isHoneycombOrLater);
        setPreferenceEnabled("slim_buttons", settings.showButtons);

        setPreferenceEnabled("postion", settings.showButtons);
        // side and sideY exclude each other's anchor: anchorSideY disables side, and anchorSideX
        // disables sideY. lockPosition disables both, and delay as well.
        setPreferenceEnabled("side", settings.showButtons && !settings.lockPosition
                && !settings.anchorSideY);
        setPreferenceEnabled("sideY", settings.showButtons && !settings.lockPosition
                && !settings.anchorSideX);
        setPreferenceEnabled("delay", settings.showButtons && !settings.lockPosition);

        // double_click is disabled only when both twoButtons and muteButton are set. speed
        // additionally needs doubleClickMute and no mute button.
        setPreferenceEnabled("double_click", settings.showButtons
                && (!settings.twoButtons || !settings.muteButton));
        setPreferenceEnabled("speed", settings.showButtons
                && settings.doubleClickMute && !settings.muteButton);
        setPreferenceEnabled("vibrate_osm", settings.showButtons);
        setPreferenceEnabled("auto_hide_gui",
                !settings.nativeGui && canHideWindowEventsAll);
        setPreferenceEnabled("auto_hide_gui_delay",
                !settings.nativeGui && canHideWindowEventsAll && settings.autoHideGui);

        // whitelist and p_app_whitelist need the buttons or the sidebar. The other auto-show
        // widgets also need volumeIconAutoShow, and auto_show_type further needs
        // AppUtils.isLollipopMr1OrLater to be false.
        setPreferenceEnabled("whitelist", settings.showButtons || settings.showSidebar);
        setPreferenceEnabled("auto_show_type", (settings.showButtons || settings.showSidebar) &&
                settings.volumeIconAutoShow && !AppUtils.isLollipopMr1OrLater);
        setPreferenceEnabled("notify_all_windows_change",
                (settings.showButtons || settings.showSidebar) &&
                        settings.volumeIconAutoShow);
        // p_accessibility_service_settings and change_app_delay split on autoShowVolumeType: 1
        // enables the first, 0 enables the second, and any other value enables neither.
        setPreferenceEnabled("p_accessibility_service_settings",
                (settings.showButtons || settings.showSidebar) &&
                        settings.volumeIconAutoShow
                        && 1 == settings.autoShowVolumeType);
        setPreferenceEnabled("change_app_delay",
                (settings.showButtons || settings.showSidebar) &&
                        settings.volumeIconAutoShow &&
                        settings.autoShowVolumeType == 0);
        setPreferenceEnabled("p_app_whitelist",
                settings.showButtons || settings.showSidebar);
        setPreferenceEnabled("is_whitelist", (settings.showButtons || settings.showSidebar) &&
                settings.volumeIconAutoShow);

        // floating_menu follows the buttons alone; hide_button_duration also needs floatingMenu,
        // and show_all_windows_change also needs volumeIconAutoShow.
        setPreferenceEnabled("floating_menu", settings.showButtons);
        setPreferenceEnabled("hide_button_duration", settings.showButtons
                && settings.floatingMenu);
        setPreferenceEnabled("show_all_windows_change", settings.showButtons
                && settings.volumeIconAutoShow);

        setPreferenceEnabled("e_events_logbook_dob", settings.eventsLogbook);
        setPreferenceEnabled("sb_always_change", settings.showSidebar);
        setPreferenceEnabled("sb_size_w", settings.showSidebar);
        setPreferenceEnabled("sb_size_h", settings.showSidebar);
        setPreferenceEnabled("sb_position_h", settings.showSidebar);
        setPreferenceEnabled("sb_margin", settings.showSidebar);
        setPreferenceEnabled("sb_position", settings.showSidebar);
        setPreferenceEnabled("e_sb_color", settings.showSidebar && settings.showButtons);
        // As with the notification colors, the sidebar colors need sbColorEnabled only when
        // buttons are shown.
        setPreferenceEnabled("sb_transparency", settings.showSidebar
                && ((settings.sbColorEnabled) || !settings.showButtons));
        setPreferenceEnabled("sb_color", settings.showSidebar
                && ((settings.sbColorEnabled) || !settings.showButtons));
        setPreferenceEnabled("sb_bg_color", settings.showSidebar
                && ((settings.sbColorEnabled) || !settings.showButtons));

        setPreferenceEnabled("e_wear", AppUtils.isJellyBeanMr2OrLater);
        setPreferenceEnabled("open_playstore_on_wear", AppUtils.isJellyBeanMr2OrLater);
    }

    /**
     * Wires listeners and replays stored values for each key while loaded is false, so the replays
     * only set summaries. Once loading is done and loaded turns true, updatePreferences applies
     * the enable rules.
     */
    private void loadPreferences() {
        loaded = false;
        initPreference("current_volume");
        initPreferenceWithDefault("show_buttons",
            ResourceIds.BooleanResources.p_show_buttons_default_value);
        initPreference("transparency");
        initPreference("color");
        initPreference("bge_color");
        initPreference("bg_color");
        initPreference("bg_only");
        initPreference("size");
        initPreferenceWithDefault("double_size",
            ResourceIds.BooleanResources.p_double_size_default_value);
        initPreferenceWithDefault("two_buttons",
            ResourceIds.BooleanResources.p_two_buttons_default_value);
        initPreferenceWithDefault("mute_button",
            ResourceIds.BooleanResources.p_mute_button_default_value);
        initPreferenceWithDefault("slim_buttons",
            ResourceIds.BooleanResources.p_slim_buttons_default_value);
        initPreferenceWithDefault("show_notification",
            ResourceIds.BooleanResources.p_show_notification_default_value);
        initPreferenceWithDefault("notification_min_priority",
                ResourceIds.BooleanResources.p_notification_min_priority_default_value);
        initPreferenceWithDefault("show_notification_icons",
            ResourceIds.BooleanResources.p_show_notification_icons_default_value);
        initPreferenceWithDefault("show_notification_top",
            ResourceIds.BooleanResources.p_show_notification_on_top_default_value);
        initPreferenceWithDefault("show_buttons_notification",
            ResourceIds.BooleanResources.p_show_buttons_in_notification_default_value);
        initPreferenceWithDefault("show_volume_in_percentage",
            ResourceIds.BooleanResources.p_show_volume_in_percentage_default_value);
        initPreferenceWithDefault("n_level_pos",
            ResourceIds.IntegerResources.p_n_level_pos_default_value);
        initPreference("e_n_color");
        initPreference("n_transparency");
        initPreference("n_color");
        initPreference("n_bg_color");
        initPreferenceWithDefault("n_vibrate_ocv",
            ResourceIds.BooleanResources.p_n_vibrate_on_change_volume_default_value);
        initPreferenceWithDefault("volume_limiter",
            ResourceIds.BooleanResources.p_volume_limiter_default_value);
        initPreference("volume_limit");
        initPreference("volume_limiter_rate");
        initPreferenceWithDefault("volume_limiter_vol",
            ResourceIds.BooleanResources.p_volume_limiter_vibrate_on_limit_default_value);
        initPreferenceWithDefault("volume_limiter_smol",
            ResourceIds.BooleanResources.p_volume_limiter_show_message_on_limit_default_value);
        initPreference("rate");
        initPreferenceWithDefault("double_click",
            ResourceIds.BooleanResources.p_double_click_mute_default_value);
        initPreference("speed");
        initPreferenceWithDefault("native_gui",
            ResourceIds.BooleanResources.p_native_gui_default_value);
        initPreferenceWithDefault("auto_hide_gui",
            ResourceIds.BooleanResources.p_volume_gui_auto_hide_default_value);
        initPreference("auto_hide_gui_delay");
        initPreferenceWithDefault("mobile_volume_update_delay",
            ResourceIds.IntegerResources.p_mobile_volume_update_delay_default_value);
        initPreferenceWithDefault("show_gui",
            ResourceIds.BooleanResources.p_show_gui_on_volume_changes_default_value);
        initPreferenceWithDefault("vibrate_osm",
            ResourceIds.BooleanResources.p_vibrate_on_start_moving_default_value);
        initPreferenceWithDefault("vibrate_ocv",
            ResourceIds.BooleanResources.p_vibrate_on_change_volume_default_value);

        initPreference("whitelist");
        initPreferenceWithDefault("auto_show_type",
            ResourceIds.IntegerResources.p_auto_show_volume_type_default_value);
        initPreference("notify_all_windows_change");
        // This key gets the click listener instead of the change listener; onPreferenceClick opens
        // the app list activity for it.
        registerClickListener("p_app_whitelist");
        initPreference("change_app_delay");
        initPreference("is_whitelist");

        initPreferenceWithDefault("postion",
            ResourceIds.BooleanResources.p_lock_position_default_value);
        initPreference("delay");
        initPreferenceWithDefault("side",
            ResourceIds.BooleanResources.p_anchor_side_x_default_value);
        initPreferenceWithDefault("sideY",
            ResourceIds.BooleanResources.p_anchor_side_y_default_value);

        initPreferenceWithDefault("show_sidebar",
            ResourceIds.BooleanResources.p_show_sidebar_default_value);
        initPreferenceWithDefault("sb_always_change",
            ResourceIds.BooleanResources.p_sb_always_change_default_value);
        initPreferenceWithDefault("sb_size_w",
            ResourceIds.IntegerResources.p_sb_size_w_default_value);
        initPreferenceWithDefault("sb_size_h",
            ResourceIds.IntegerResources.p_sb_size_h_default_value);
        initPreferenceWithDefault("sb_position_h",
            ResourceIds.IntegerResources.p_sb_position_h_default_value);
        initPreferenceWithDefault("sb_margin",
            ResourceIds.IntegerResources.p_sb_margin_default_value);
        initPreferenceWithDefault("sb_position",
            ResourceIds.IntegerResources.p_sb_position_default_value);
        initPreferenceWithDefault("e_sb_color",
            ResourceIds.BooleanResources.p_sbe_color_default_value);
        initPreferenceWithDefault("sb_transparency",
            ResourceIds.IntegerResources.p_transparency_default_value);
        initPreference("sb_color");
        initPreference("sb_bg_color");

        initPreferenceWithDefault("floating_menu",
            ResourceIds.BooleanResources.p_floating_menu_default_value);
        initPreference("hide_button_duration");
        initPreferenceWithDefault("show_all_windows_change",
            ResourceIds.BooleanResources.p_show_all_windows_change_default_value);

        initPreferenceWithDefault("e_events_logbook",
                ResourceIds.BooleanResources.p_e_events_logbook_default_value);
        initPreferenceWithDefault("e_events_logbook_dob",
                ResourceIds.BooleanResources.p_e_events_logbook_dob_default_value);
        // Likewise click-only: onPreferenceClick opens the logbook activity for show_logbook.
        registerClickListener("show_logbook");

        initPreference("preference_listener");

        initPreference("e_wear");
        // Likewise click-only: onPreferenceClick routes this key to the activity's
        // onPositionReset.
        registerClickListener("open_playstore_on_wear");

        // From here on, onPreferenceChange treats changes as user input and forwards them.
        loaded = true;
        updatePreferences();
    }

    /**
     * Resets widgets to resource defaults through setPreferenceDefault; reload runs it before
     * loadPreferences. Several keys reuse another key's default: e_n_color takes the bge_color
     * default, the n_ and sb_ color and transparency keys take the main ones, and whitelist takes
     * the volume icon auto-show default.
     */
    private void setDefaultValues() {
        findPreferenceWithDefault("volume_limiter",
            ResourceIds.BooleanResources.p_volume_limiter_default_value);
        findPreferenceWithDefault("volume_limit",
            ResourceIds.IntegerResources.p_volume_limit_default_value);
        findPreferenceWithDefault("volume_limiter_rate",
            ResourceIds.IntegerResources.p_volume_limiter_checking_rate_default_value);
        findPreferenceWithDefault("volume_limiter_vol",
            ResourceIds.BooleanResources.p_volume_limiter_vibrate_on_limit_default_value);
        findPreferenceWithDefault("volume_limiter_smol",
            ResourceIds.BooleanResources.p_volume_limiter_show_message_on_limit_default_value);
        findPreferenceWithDefault("show_buttons",
                ResourceIds.BooleanResources.p_show_buttons_default_value);
        findPreferenceWithDefault("transparency",
                ResourceIds.IntegerResources.p_transparency_default_value);
        findPreferenceWithDefault("color",
                ResourceIds.ColorResources.p_color_default_value);
        findPreferenceWithDefault("bge_color",
                ResourceIds.BooleanResources.p_bge_color_default_value);
        findPreferenceWithDefault("bg_color",
                ResourceIds.ColorResources.p_bg_color_default_value);
        findPreferenceWithDefault("bg_only",
                ResourceIds.BooleanResources.p_bg_only_default_value);
        findPreferenceWithDefault("size",
                ResourceIds.IntegerResources.p_size_default_value);
        findPreferenceWithDefault("double_size",
                ResourceIds.BooleanResources.p_double_size_default_value);
        findPreferenceWithDefault("two_buttons",
                ResourceIds.BooleanResources.p_two_buttons_default_value);
        findPreferenceWithDefault("mute_button",
                ResourceIds.BooleanResources.p_mute_button_default_value);
        findPreferenceWithDefault("slim_buttons",
                ResourceIds.BooleanResources.p_slim_buttons_default_value);
        findPreferenceWithDefault("show_notification",
                ResourceIds.BooleanResources.p_show_notification_default_value);
        findPreferenceWithDefault("notification_min_priority",
                ResourceIds.BooleanResources.p_notification_min_priority_default_value);
        findPreferenceWithDefault("show_notification_icons",
                ResourceIds.BooleanResources.p_show_notification_icons_default_value);
        findPreferenceWithDefault("show_notification_top",
                ResourceIds.BooleanResources.p_show_notification_on_top_default_value);
        findPreferenceWithDefault("show_buttons_notification",
                ResourceIds.BooleanResources.p_show_buttons_in_notification_default_value);
        findPreferenceWithDefault("n_level_pos",
                ResourceIds.IntegerResources.p_n_level_pos_default_value);
        findPreferenceWithDefault("show_volume_in_percentage",
                ResourceIds.BooleanResources.p_show_volume_in_percentage_default_value);
        findPreferenceWithDefault("e_n_color",
                ResourceIds.BooleanResources.p_bge_color_default_value);
        findPreferenceWithDefault("n_transparency",
                ResourceIds.IntegerResources.p_transparency_default_value);
        findPreferenceWithDefault("n_color",
                ResourceIds.ColorResources.p_color_default_value);
        findPreferenceWithDefault("n_bg_color",
                ResourceIds.ColorResources.p_bg_color_default_value);
        findPreferenceWithDefault("n_vibrate_ocv",
                ResourceIds.BooleanResources.p_n_vibrate_on_change_volume_default_value);
        findPreferenceWithDefault("rate",
                ResourceIds.IntegerResources.p_two_buttons_repeat_rate_default_value);
        findPreferenceWithDefault("double_click",
                ResourceIds.BooleanResources.p_double_click_mute_default_value);
        findPreferenceWithDefault("speed",
                ResourceIds.IntegerResources.p_speed_double_click_default_value);
        findPreferenceWithDefault("native_gui",
                ResourceIds.BooleanResources.p_native_gui_default_value);
        findPreferenceWithDefault("auto_hide_gui",
                ResourceIds.BooleanResources.p_volume_gui_auto_hide_default_value);
        findPreferenceWithDefault("auto_hide_gui_delay",
                ResourceIds.IntegerResources.p_volume_gui_auto_hide_delay_default_value);
        findPreferenceWithDefault("mobile_volume_update_delay",
                ResourceIds.IntegerResources.p_mobile_volume_update_delay_default_value);
        findPreferenceWithDefault("show_gui",
                ResourceIds.BooleanResources.p_show_gui_on_volume_changes_default_value);
        findPreferenceWithDefault("vibrate_osm",
                ResourceIds.BooleanResources.p_vibrate_on_start_moving_default_value);
        findPreferenceWithDefault("vibrate_ocv",
                ResourceIds.BooleanResources.p_vibrate_on_change_volume_default_value);

        findPreferenceWithDefault("whitelist",
                ResourceIds.BooleanResources.p_volume_icon_auto_show_default_value);
        findPreferenceWithDefault("auto_show_type",
                ResourceIds.IntegerResources.p_auto_show_volume_type_default_value);
        findPreferenceWithDefault("notify_all_windows_change",
                ResourceIds.BooleanResources.p_notify_all_window_change_default_value);
        findPreferenceWithDefault("change_app_delay",
                ResourceIds.IntegerResources.p_volume_icon_auto_show_delay_default_value);
        findPreferenceWithDefault("is_whitelist",
            ResourceIds.BooleanResources.p_app_list_is_white_default_value);

        findPreferenceWithDefault("delay",
                ResourceIds.IntegerResources.p_delay_starting_movement_default_value);
        findPreferenceWithDefault("side",
                ResourceIds.BooleanResources.p_anchor_side_x_default_value);
        findPreferenceWithDefault("sideY",
                ResourceIds.BooleanResources.p_anchor_side_y_default_value);

        findPreferenceWithDefault("floating_menu",
                ResourceIds.BooleanResources.p_floating_menu_default_value);
        findPreferenceWithDefault("hide_button_duration",
                ResourceIds.IntegerResources.p_hide_button_duration_default_value);

        findPreferenceWithDefault("show_sidebar",
            ResourceIds.BooleanResources.p_show_sidebar_default_value);
        findPreferenceWithDefault("sb_always_change",
            ResourceIds.BooleanResources.p_sb_always_change_default_value);
        findPreferenceWithDefault("sb_size_w",
            ResourceIds.IntegerResources.p_sb_size_w_default_value);
        findPreferenceWithDefault("sb_size_h",
            ResourceIds.IntegerResources.p_sb_size_h_default_value);
        findPreferenceWithDefault("sb_position_h",
            ResourceIds.IntegerResources.p_sb_position_h_default_value);
        findPreferenceWithDefault("sb_margin",
            ResourceIds.IntegerResources.p_sb_margin_default_value);
        findPreferenceWithDefault("sb_position",
            ResourceIds.IntegerResources.p_sb_position_default_value);
        findPreferenceWithDefault("e_sb_color",
            ResourceIds.BooleanResources.p_sbe_color_default_value);
        findPreferenceWithDefault("sb_transparency",
            ResourceIds.IntegerResources.p_transparency_default_value);
        findPreferenceWithDefault("sb_color",
            ResourceIds.ColorResources.p_color_default_value);
        findPreferenceWithDefault("sb_bg_color",
            ResourceIds.ColorResources.p_bg_color_default_value);

        findPreferenceWithDefault("show_all_windows_change",
            ResourceIds.BooleanResources.p_show_all_windows_change_default_value);
        findPreferenceWithDefault("e_events_logbook",
                ResourceIds.BooleanResources.p_e_events_logbook_default_value);
        findPreferenceWithDefault("e_events_logbook_dob",
                ResourceIds.BooleanResources.p_e_events_logbook_dob_default_value);

        findPreferenceWithDefault("preference_listener",
                ResourceIds.BooleanResources.p_use_preference_listener_default_value);

        findPreferenceWithDefault("e_wear",
                ResourceIds.BooleanResources.p_e_wear_default_value);
    }

    /**
     * Prefers the attached fragment and falls back to the activity's own preference hierarchy when
     * no fragment has been attached.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    Preference findPreference(CharSequence key) {
        return (fragment != null) ? fragment.findPreference(key) : activity.findPreference(key);
    }

    Preference findPreferenceWithDefault(String key, int defaultResourceId) {
        return setPreferenceDefault(activity, key, defaultResourceId);
    }

    /**
     * Does nothing while the service is unbound.
     */
    void resetPosition() {
        if (serviceBound) {
            volumeService.resetBubble();
        }
    }

    /**
     * Returns whether overlays may be drawn. When they may not, it posts a task that unchecks
     * show_buttons and show_sidebar and recomputes the enable rules. Posting defers that work
     * until after the current callback, and updatePreferences runs only if at least one of the two
     * widgets exists.
     */
    private boolean checkOverlayPermission() {
        boolean overlayPermissionGranted = LicenseChecker.canDrawOverlays(activity);
        if (!overlayPermissionGranted) {
            handler.post(new Runnable() {
                public void run() {
                    // setChecked on a CheckBoxPreference stores the new state without calling the
                    // change listener, so no change event is produced here.
                    CheckBoxPreference bp = (CheckBoxPreference) findPreference("show_buttons");
                    if (bp != null) {
                        bp.setChecked(false);
                    }
                    CheckBoxPreference sp = (CheckBoxPreference) findPreference("show_sidebar");
                    if (sp != null) {
                        sp.setChecked(false);
                    }

                    if (bp != null || sp != null) {
                        updatePreferences();
                    }
                }
            });
        }
        return overlayPermissionGranted;
    }

    /**
     * Builds the message from the service name followed by a question. Only the positive button
     * acts: it shows the toast and opens the system accessibility settings, and any other button
     * does nothing.
     */
    private void showAccessibilityDialog() {
        if (needsAccessibilityService()) {
            String message = activity.getString(ResourceIds.StringResources.enable_accessibility_service,
                    activity.getString(ResourceIds.StringResources.accessibility_service_name)) +
                    "\n\n" + activity.getString(ResourceIds.StringResources.do_you_want_to_enable_now_);
            LicenseChecker.showDialog(activity, activity.getString(ResourceIds.StringResources.app_name),
                    message, ResourceIds.MipmapResources.ic_launcher, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            showAccessibilityToast();
                            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            break;
                    }
                }
            });
        }
    }

    /**
     * True only when buttons are shown, auto-show is on with type 1, and
     * WindowChangeDetectingService is not enabled. The sidebar setting is not considered here.
     */
    private boolean needsAccessibilityService() {
        return settings.showButtons && settings.volumeIconAutoShow &&
                settings.autoShowVolumeType == 1 &&
                !AppUtils.isAccessibilityServiceEnabled(activity, WindowChangeDetectingService.class);
    }

    /**
     * Rechecks the condition, so the toast and the service call happen only while the
     * accessibility service is still needed. Controls are made visible only when the service is
     * bound.
     */
    private void showAccessibilityToast() {
        if (needsAccessibilityService()) {
            Toast.makeText(activity,
                    activity.getString(ResourceIds.StringResources.enable_accessibility_service,
                    activity.getString(ResourceIds.StringResources.accessibility_service_name)), Toast.LENGTH_LONG).show();
            if (serviceBound) {
                volumeService.setControlsVisible(true);
            }
        }
    }

    /**
     * Before Android N no check is made and access counts as granted.
     */
    private boolean isDndAccessGranted() {
        boolean accessGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            accessGranted = nm.isNotificationPolicyAccessGranted();
        }
        return accessGranted;
    }

    /**
     * Returns true when the dialog was shown, whatever the user then picks; false means access is
     * already granted. The positive button opens the policy access settings with request code
     * 2703, and a failure to start that screen is logged to both the app log and Logcat.
     */
    private boolean askDndPermission() {
        boolean askPermission = false;
        if (!isDndAccessGranted()) {
            LicenseChecker.showDialog(activity, ResourceIds.StringResources.app_name,
                ResourceIds.StringResources.ask_do_not_disturb_permission, ResourceIds.MipmapResources.ic_launcher, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    activity.startActivityForResult(intent, 2703);
                                } catch (Exception ex) {
                                    app.logError("Unable to open activity with intent " + Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, ex);
                                    Log.e("SettingsStatus", "Unable to open activity with intent " + Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                }
                                break;
                        }
                    }
                });
            askPermission = true;
        }
        return askPermission;
    }

    /**
     * Handles only request code 2702, the code requestOverlayPermission uses. When overlays are
     * now allowed, it reads which switch started the request from the "p" string setting and
     * checks that switch, writing to settings directly if the widget is not on screen, then asks
     * for Do Not Disturb access. resultCode and data are not read.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2702) {
            // When permission is still missing, the task posted by checkOverlayPermission unchecks
            // both overlay switches.
            boolean overlayPermissionGranted = checkOverlayPermission();
            if (overlayPermissionGranted) {
                String currentPreference = settings.getStringPref("p", null);
                if ("show_buttons".equals(currentPreference)) {
                    CheckBoxPreference bp = (CheckBoxPreference) findPreference("show_buttons");
                    if (bp != null) {
                        bp.setChecked(overlayPermissionGranted);
                    } else {
                        settings.setShowButtons(overlayPermissionGranted);
                    }
                }
                if ("show_sidebar".equals(currentPreference)) {
                    CheckBoxPreference sp = (CheckBoxPreference) findPreference("show_sidebar");
                    if (sp != null) {
                        sp.setChecked(overlayPermissionGranted);
                    } else {
                        settings.setShowSidebar(overlayPermissionGranted);
                    }
                }
                askDndPermission();
            }
        }
    }

    /**
     * Callback type with one method, which receives a PreferenceFragment.
     */
    public interface FragmentListener {
        void onFragmentAttached(PreferenceFragment fragment);
    }

    /**
     * Must follow attachActivity, since the lookups and loadPreferences use the activity. The
     * volume bar is refreshed before the values are replayed, and the accessibility settings
     * widget gets an intent for the system accessibility screen.
     */
    void attachFragment(PreferenceFragment fragment) {
        this.fragment = fragment;
        refreshVolumeSummary();
        Preference p = findPreference("p_accessibility_service_settings");
        if (p != null) {
            p.setIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
        loadPreferences();
    }

    /**
     * Resets the per-activity state and must run before the other instance methods, as most of
     * them use activity or app. The application context is cast to VolumeApplication and used to
     * initialise the shared settings; the final overlay check may uncheck the overlay switches.
     */
    void attachActivity(SettingsActivity activity) {
        this.activity = activity;
        loaded = false;
        serviceBound = false;
        fragment = null;
        savedVolume = 0;
        app = (VolumeApplication) activity.getApplicationContext();
        settings.init(app);
        checkOverlayPermission();
    }

    /**
     * Stores the requested state only when overlays may be drawn: enabled true without permission
     * stores false. The widget, if present, is then set to match and the enable rules are
     * recomputed.
     */
    void setOverlayEnabled(boolean enabled) {
        boolean overlayEnabled = LicenseChecker.canDrawOverlays(activity);
        overlayEnabled &= enabled;
        settings.setShowButtons(overlayEnabled);
        CheckBoxPreference bp = (CheckBoxPreference) findPreference("show_buttons");
        if (bp != null) {
            bp.setChecked(overlayEnabled);
        }
        updatePreferences();
    }

    /**
     * Moves the volume one step within 0 to max for the up and down keys and toggles mute,
     * updating the bar first and then the service. When bound, keys other than these three return
     * false; when unbound, every key returns true and nothing changes.
     */
    boolean onKeyDown(int keyCode, KeyEvent event) {
        if (serviceBound) {
            int volume = volumeService.getCurrentVolume();
            int maxVolume = volumeService.getMaxVolume();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // For example, volume 7 with max 15 becomes 8, while volume 15 with max 15
                    // stays 15.
                    if (volume < maxVolume) {
                        volume++;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (volume > 0) {
                        volume--;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    // toggles mute, restoring the volume remembered when muting
                    if (volume == 0) {
                        // For example, muting at 5 stores 5 and sets 0, and the next press
                        // restores 5 and clears the store. If the volume reached 0 some other way
                        // with nothing stored, it jumps to the maximum.
                        volume = (savedVolume == 0) ? maxVolume : savedVolume;
                        savedVolume = 0;
                    } else {
                        savedVolume = volume;
                        volume = 0;
                    }
                    break;
                default:
                    return false;
            }
            onVolumeChanged(volume, maxVolume);
            setVolume(volume, maxVolume);
        }
        return true;
    }

    /**
     * Returns true when the permission dialog was shown and false when overlays are already
     * allowed. The triggering key is saved under "p" before the system screen is launched, so that
     * onActivityResult knows which switch to check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean requestOverlayPermission(final String currentPreference) {
        boolean overlayPermissionAsked = false;
        if (!LicenseChecker.canDrawOverlays(activity)) {
            LicenseChecker.showDialog(activity, ResourceIds.StringResources.app_name,
                    ResourceIds.StringResources.ask_overlay_permission, ResourceIds.MipmapResources.ic_launcher, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String packageName = activity.getPackageName();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + packageName));
                            try {
                                settings.setStringPref("p", currentPreference);
                                activity.startActivityForResult(intent, 2702);
                            } catch (Exception ex) {
                                Log.e("SettingsStatus", "Unable to start activity " + Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ex);
                                app.logError("Unable to start activity " + Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ex);
                                Toast.makeText(activity,
                                        ResourceIds.StringResources.error_opening_overlay_permission_gui, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            // Any other button reuses the result path. With the permission still
                            // missing, checkOverlayPermission unchecks both overlay switches and
                            // nothing else happens.
                            onActivityResult(2702, DialogInterface.BUTTON_POSITIVE, null);
                            break;
                    }
                }
            });
            overlayPermissionAsked = true;
        }
        return overlayPermissionAsked;
    }


    /**
     * Shown only when no earlier answer is recorded, this build is not the free version, and the
     * other package has a launch intent. Any button press records the answer, so the dialog is not
     * offered again afterwards; only the positive button opens the uninstall page.
     */
    public void offerUninstallFree() {
        if (!settings.isFreeAppRemoved() &&
                !app.isFreeVersion() &&
                AppUtils.hasLaunchIntent(activity, "com.example.virtualvolume")) {
            LicenseChecker.showDialog(activity, ResourceIds.StringResources.title_uninstall_free_if_payed_installed,
                    ResourceIds.StringResources.question_uninstall_free_if_payed_installed,
                    ResourceIds.MipmapResources.ic_launcher, ResourceIds.StringResources.uninstall,
                    ResourceIds.StringResources.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settings.setFreeAppRemoved();
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                AppUtils.openUninstallPage(activity, "com.example.virtualvolume");
                            }
                        }
                    });
        }
    }

    /**
     * On a grant, reapplies the show_buttons state through setOverlayEnabled, taken from the
     * widget or from the stored flag when the widget is absent, and sends the key "eula_accepted"
     * to a bound service. A refusal does nothing here.
     */
    void onOverlayPermissionResult(boolean overlayPermissionGranted) {
        if (overlayPermissionGranted) {
            CheckBoxPreference prefs = (CheckBoxPreference) findPreference("show_buttons");
            setOverlayEnabled(prefs != null ? prefs.isChecked() : settings.showButtons);
        }
        if (overlayPermissionGranted && serviceBound) {
            volumeService.onPreferenceChanged("eula_accepted");
        }
    }

    /**
     * The service is started before binding because bindVolumeService binds without auto-create.
     * The receiver listens for "volume_gui" broadcasts through LocalBroadcaster, and stop reverses
     * both the registration and the bind.
     */
    void start() {
        if (!AppUtils.isServiceRunning(VolumeService.getServiceClass(activity), activity)) {
            VolumeService.startVolumeService(activity);
        }

        LocalBroadcaster.getInstance(activity)
                .registerReceiver(volumeReceiver, new IntentFilter("volume_gui"));
        showAccessibilityToast();
        checkOverlayPermission();
        bindVolumeService();
        updatePreferences();
    }

    void stop() {
        LocalBroadcaster.getInstance(activity)
                .unregisterReceiver(volumeReceiver);
        unbindVolumeService();
    }

    /**
     * Uses request code 2701, which onActivityResult here does not handle.
     */
    protected void openWhitelist() {
        Intent intent = new Intent(activity, activity.getWhiteListActivityClass());
        activity.startActivityForResult(intent,
                2701);
    }

    protected void openLogbook() {
        Intent intent = new Intent(activity, activity.getLogbookActivityClass());
        activity.startActivity(intent);
    }

    /**
     * Defaults are written to the widgets before loadPreferences so the replayed values are the
     * defaults; loaded stays false during both so nothing is forwarded, then turns true.
     */
    void reload() {
        loaded = false;
        settings.reload();
        setDefaultValues();
        loadPreferences();
        loaded = true;
    }

    /**
     * Every change is logged through activity.logEvent, replays included. A current_volume change
     * goes straight to the service with the bar's maximum. Any other key is posted to the handler,
     * so its work runs after this method returns true and the framework has stored the new value,
     * which updatePreferences then reads.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, final Object value) {
        final String key = preference.getKey();
        activity.logEvent(key, value.toString());
        // The loaded flag is false while loadPreferences replays stored values, so those replays
        // are logged locally but not tracked and never pushed to the service; it becomes true once
        // loading finishes.
        if (loaded) {
            app.trackEvent("P", key, value.toString());
        }
        if (preference instanceof ListPreference) {
            String string = value.toString();
            int index = ((ListPreference) preference).findIndexOfValue(string);
            // A value not among the entry values gives index -1, which clears the summary.
            preference.setSummary(index >= 0 ? ((ListPreference) preference).getEntries()[index] : null);
        }
        if (loaded) {
            if ("current_volume".equals(key)) {
                setVolume(((Integer) value).intValue(),
                    ((SeekBarPreference) preference).getMax());
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Logbook lines are written only when eventsLogbook is set; for example,
                        // key size with value 3 appends "P size 3".
                        if (settings.eventsLogbook) {
                            AppUtils.appendLogbook(activity, "P " + key + " " + value);
                        }

                        updatePreferences();
                        // After updatePreferences has reloaded the flags, a change to whitelist or
                        // auto_show_type rechecks whether the accessibility dialog is needed.
                        if (key.equals("whitelist") || key.equals("auto_show_type")) {
                            showAccessibilityDialog();
                        }
                        if (serviceBound) {
                            // The key is forwarded to the service only when the preferenceListener
                            // setting is off.
                            if (!settings.preferenceListener) {
                                volumeService.onPreferenceChanged(key);
                            } else {
                                bindVolumeService();
                            }
                        }
                        // Only a change to true triggers permission prompts. For the overlay
                        // switches, Do Not Disturb is asked at once only when overlay permission
                        // is already held; otherwise onActivityResult asks after the grant.
                        if (value instanceof Boolean && (Boolean) value) {
                            if ((key.equals("show_buttons") ||
                                    key.equals("show_sidebar")) &&
                                    !requestOverlayPermission(key)) {
                                askDndPermission();
                            }
                            // show_notification asks only when buttons in the notification are
                            // already on, while show_buttons_notification asks on its own.
                            if ((key.equals("show_notification") && settings.showButtonsNotification) ||
                                    key.equals("show_buttons_notification")) {
                                askDndPermission();
                            }
                        }
                    }
                });
            }
        }
        return true;
    }

    /**
     * Dispatches the three click-only keys and returns true for any key, marking the click as
     * handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("p_app_whitelist")) {
            openWhitelist();
        } else if (preference.getKey().equals("show_logbook")) {
            openLogbook();
        } else if (preference.getKey().equals("open_playstore_on_wear")) {
            activity.onPositionReset();
        }
        return true;
    }
}
