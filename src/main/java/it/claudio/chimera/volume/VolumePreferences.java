/*
 * Process-wide singleton that holds every setting of the volume controls (limiter, floating
 * buttons, sidebar, notification, behaviour, logbook, wear) as public fields that other code reads
 * directly. init binds it to the application once, fills every field from resource defaults,
 * overlays the values stored in the default SharedPreferences, and then derives pixel sizes and
 * millisecond timings from them. saveAll writes the fields back under the same keys, while
 * narrower setters commit a single key. init must succeed before any instance method runs, because
 * they all read preferences through the stored context.
 */
package it.claudio.chimera.volume;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Collections;
import java.util.Vector;

public class VolumePreferences {

	/**
	 * Created eagerly when the class loads; init decides when it actually becomes usable.
	 */
	private static final VolumePreferences INSTANCE = new VolumePreferences();
	

	public static VolumePreferences getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Both bounds are inclusive: an SDK equal to min_sdk or max_sdk counts as supported.
	 */
	public static boolean isSdkUnsupported(Context context) {
		int minSdk = context.getResources().getInteger(ResourceIds.IntegerResources.min_sdk);
		int maxSdk = context.getResources().getInteger(ResourceIds.IntegerResources.max_sdk);
		return (Build.VERSION.SDK_INT < minSdk || Build.VERSION.SDK_INT > maxSdk);
	}
	
	/**
	 * Static and reads preferences directly, so it works before init has bound a context; the
	 * logbook is on unless the user turned it off.
	 */
	public static boolean isLogbookEnabled(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean("e_events_logbook", true);
	}
	
	public static boolean isLogbookDobEnabled(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean("e_events_logbook_dob", true);
	}
	
	//true when the EULA is accepted and at least one feature is enabled (also true without a context)
	public static boolean isSetupComplete(Context context) {
		boolean rv = true;
		if (context != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// The EULA is required in every case; after it, any one of the four feature switches
			// is enough, each falling back to its resource default when never stored.
			rv = pref.getBoolean("eula_accepted", false) &&
					(pref.getBoolean("show_buttons", 
							context.getResources().getBoolean(ResourceIds.BooleanResources.p_show_buttons_default_value)) ||
					pref.getBoolean("show_notification", 
							context.getResources().getBoolean(ResourceIds.BooleanResources.p_show_notification_default_value)) ||
					pref.getBoolean("show_sidebar", 
							context.getResources().getBoolean(ResourceIds.BooleanResources.p_show_sidebar_default_value)) ||
					pref.getBoolean("volume_limiter", 
							context.getResources().getBoolean(ResourceIds.BooleanResources.p_volume_limiter_default_value)));
		}
		return rv;
	}
	
	//the settings version is an int and represents the two last digits of the application version code
	private void saveSettingsVersion() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int spv = pref.getInt("spv", 0);
		// Only the last two digits are kept, so a version code of 1234 is stored as 34.
		int newValue = AppUtils.getVersionCode(context) % 100;
		// Commits only when the stored value differs, so a normal start writes nothing.
		if (newValue != spv) {
			pref.edit()
				.putInt("spv", newValue)
				.commit();
		}
	}

	/**
	 * Stays null until init succeeds; every preference read and write below goes through it.
	 */
	public VolumeApplication context;
	/**
	 * Guards init so that loading happens at most once per process.
	 */
	private boolean initialized = false;

	//volume limiter
	public int currentVolume;
	public boolean volumeLimiter;
	public int volumeLimit;
	public int volumeLimiterRate;
	public boolean volumeLimiterVibrate;
	public boolean volumeLimiterMessage;
	
	//buttons
	public boolean showButtons;
	public int transparency;
	public int color;
	public boolean bgColorEnabled;
	public int bgColor;
	/**
	 * Set only in loadDefaults, so it keeps the resource default background colour after
	 * loadPreferences replaces bgColor.
	 */
	public int bgColorCopy;
	public boolean bgOnly;
	public int size;
	public int sizePixelsWidth;
	public int sizePixelsHeight;
	public boolean doubleSize;
	public boolean twoButtons;
	public boolean muteButton;
	public boolean slimButtons;
	
	//sidebar
	public boolean showSidebar;
	public boolean sbAlwaysChange;
	public int sbSizeW;
	public int sbSizeH;
	public int sbPositionH;
	public int sbMargin;
	/**
	 * Zero places the sidebar at the left margin; any other value places it against the right
	 * edge, as computed in recalculateSizes.
	 */
	public int sbPosition;
	public int sbWidthPx;
	public int sbHeightPx;
	public int sbPositionPx;
	/**
	 * Vertical offset in pixels, a percentage of the free space left above and below the sidebar.
	 */
	public int sbPositionOffsetPx;
	public int sbMarginPx;
	public boolean sbColorEnabled;
	public int sbTransparency;
	public int sbColor;
	public int sbBgColor;
		
	//notification
	public boolean showNotification;
	public boolean notificationMinPriority;
	public boolean showNotificationIcons;
	public boolean showNotificationTop;
	public boolean showButtonsNotification;
	public int notificationLevelPos;
	public boolean showVolumePercentage;
	public boolean notificationColorEnabled;
	public boolean notificationVibrate;
	public int notificationTransparency;
	public int notificationColor;
	public int notificationBgColor;
	/**
	 * Set only in loadDefaults, keeping the resource default even after the stored notification
	 * colour is loaded.
	 */
	public int notificationBgColorOrig;
	
	//behavior
	public int buttonsRepeatRate;
	public boolean doubleClickMute;
	public int doubleClickSpeed;
	public boolean nativeGui;
	public boolean autoHideGui;
	public int autoHideGuiDelay;
	public boolean showGuiOnVolumeChange;
	public int mobileVolumeUpdateDelay;
	public boolean vibrateOnStartMoving;
	public boolean vibrateOnVolumeChange;
	public boolean volumeIconAutoShow;
	public int autoShowVolumeType;
	public boolean notifyAllWindowsChange;
	public boolean showAllWindowsChange;
	public int volumeIconAutoShowDelay;
	public boolean appListIsWhite;
	public boolean lockPosition;
	public int delayStartingMovement;
	public boolean anchorSideX;
	public boolean anchorSideY;
	public boolean preferenceListener;
	public boolean floatingMenu;
	public int hideButtonDuration;
	public String appWhitelistText;
		
	//misc
	public boolean eventsLogbook;
	public boolean eventsLogbookDob;
	public boolean licensed;
	public boolean eWear;
	/**
	 * Display density captured in init; recalculateSizes multiplies by it, so it must be set
	 * before loadPreferences runs.
	 */
	public float density;
	public ShapeDrawable iconDrawable;
	public int delayStartingMovementMs;
	public int doubleClickMs;
	public int autoHideGuiMs;
	public int hideButtonMs;
	public int limiterRateMs;
	public int mobileVolumeUpdateMs;
	/**
	 * Rebuilt from appWhitelistText by loadWhitelist; empty when that text is empty.
	 */
	public Vector<String> whitelist;
	
	//display info
	public int displayWidthPx;
	public int displayHeightPx;
	/**
	 * Only init touches it here, resetting it to false.
	 */
	public boolean reloadPending;
	

	/**
	 * Turns the sidebar size settings into pixels; the multiplication happens before the integer
	 * division so little precision is lost.
	 */
	public void computeLayout() {
		// The +20 offset over 120 means a setting of 100 yields the full display height; with a
		// 1920 px display and sbSizeH 40 the result is 1920 * 60 / 120 = 960.
		sbHeightPx = displayHeightPx * (sbSizeH + 20) / 120;
		// Width scales to 720ths of the display; a 1080 px display with sbSizeW 10 gives 1080 * 12
		// / 720 = 18 px.
		sbWidthPx = displayWidthPx * (sbSizeW + 2) / 720;
	}

	/**
	 * Private so that getInstance is the only way to reach an instance.
	 */
	private VolumePreferences() {
		//not intended for explicit use: use VolumePreferences.getInstance() instead
	}
	
	/**
	 * Returns the stored value, or defaultValue when the key is absent or unreadable.
	 */
	public boolean getBoolPref(String key, boolean defaultValue) {
		boolean rv = defaultValue;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// SharedPreferences throws ClassCastException when the key holds a value of another
			// type; rv then still equals defaultValue because the assignment never completed.
			rv = prefs.getBoolean(key, defaultValue);
		} catch (Throwable t) {
			context.logError("Error reading boolean shared preferences " + key, t);
			Log.e("P", "Error reading shared preferences " + key, t);
			// Overwrites the mistyped entry with the default so later reads of this key succeed
			// instead of failing again.
			prefs.edit()
						.putBoolean(key, rv)
						.commit();
		}
		return rv;
	}

	/**
	 * Same recovery as getBoolPref: a value of the wrong type is logged and replaced by
	 * defaultValue, which is also returned.
	 */
	public int getIntPref(String key, int defaultValue) {
		int rv = defaultValue;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			rv = prefs.getInt(key, defaultValue);
		} catch (Throwable t) {
			context.logError("Error reading int shared preferences " + key, t);
			Log.e("P", "Error reading shared preferences " + key, t);
			prefs.edit()
						.putInt(key, rv)
						.commit();
		}
		return rv;
	}

	/**
	 * Same recovery as getBoolPref; the integer-valued list settings are stored as strings and
	 * read through here.
	 */
	public String getStringPref(String key, String defaultValue) {
		String rv = defaultValue;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			rv = prefs.getString(key, defaultValue);
		} catch (Throwable t) {
			context.logError("Error reading string shared preferences " + key, t);
			Log.e("P", "Error reading shared preferences " + key, t);
			prefs.edit()
						.putString(key, rv)
						.commit();
		}
		return rv;
	}
	
	/**
	 * Derives every pixel and millisecond value from the loaded settings, so it must run after the
	 * raw fields are final; loadPreferences calls it last.
	 */
	private void recalculateSizes() {
		//this is: 48dip * scale(0.7 + 0.005*size)
		sizePixelsHeight =  (int)((0.7f + 0.005f * size) * 48f * density);
		// Example: size 60 at density 2 gives (0.7 + 0.3) * 48 * 2 = 96 px, which doubleSize turns
		// into 192 px.
		if (doubleSize) {
			sizePixelsHeight += sizePixelsHeight;
		}
		// Slim narrowing applies only when two buttons are shown: 192 px high then gives 64 px
		// wide; otherwise the button is square.
		if (slimButtons && twoButtons) {
			sizePixelsWidth = sizePixelsHeight / 3;
		} else {
			sizePixelsWidth = sizePixelsHeight;
		}
		// Must come before the next lines, which read sbWidthPx and sbHeightPx.
		computeLayout();
		sbMarginPx = displayWidthPx * sbMargin / 720;
		// On a 1080 px display with margin 20: 1080 * 20 / 720 = 30 px, so position 0 puts the
		// sidebar at x = 30 and any other position at 1080 - 30 - sbWidthPx.
		sbPositionPx = (sbPosition == 0) ? sbMarginPx : ( displayWidthPx - sbMarginPx - sbWidthPx);
		// With a 1920 px display, a 960 px sidebar and sbPositionH 50: (1920 - 960) * 50 / 100 =
		// 480 px from the top.
		sbPositionOffsetPx = (displayHeightPx - sbHeightPx) * sbPositionH / 100;
		// Built after the colour and transparency fields are loaded, since the drawable copies
		// them at creation time.
		iconDrawable = createIconDrawable();
		// A delay setting of 50 gives (int)(475.0) + 50 = 525 ms; a setting of 0 still gives 50
		// ms.
		delayStartingMovementMs = (int)(9.5f * delayStartingMovement) + 50;
		// Depends on delayStartingMovementMs, so the order of these two lines matters; speed 60
		// with 525 ms gives (0.5 + 0.025 * 40) * 525 = 787 ms, and a higher speed shortens the
		// window.
		doubleClickMs = (int)((0.5f + 0.025f * (100 - doubleClickSpeed)) * delayStartingMovementMs);
		// Integer arithmetic: a delay of 50 gives 50 * 9 / 100 = 4, so (1 + 4) * 1000 = 5000 ms; a
		// delay of 0 gives 1000 ms.
		autoHideGuiMs = (1 + autoHideGuiDelay * 9 / 100) * 1000;
		// A duration setting of 50 gives 30 + 45 = 75 seconds, stored as 75000 ms.
		hideButtonMs = (30 + (int)(hideButtonDuration * 0.9f)) * 1000;
		// A rate setting of 50 gives 1000 + (3 + 13) = 1016 ms, since 13.5 is truncated to 13.
		limiterRateMs = 1000 + (3 + (int)((float)volumeLimiterRate * 0.27f));
		// A delay setting of 30 gives 300 ms.
		mobileVolumeUpdateMs = mobileVolumeUpdateDelay * 10;
	}
	
	/**
	 * Oval icon background whose alpha comes from transparency and whose RGB comes from bgColor;
	 * any alpha already in bgColor is replaced.
	 */
	private ShapeDrawable createIconDrawable() {
		ShapeDrawable rv = new ShapeDrawable(new OvalShape());
		int argb = Color.argb(transparency, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
		rv.getPaint().setColor(argb);
		// Fixed bounds independent of the button size: a 300 by 50 px oval starting at (10, 10).
		rv.setBounds(10, 10, 310, 60);
		return rv;
	}
	
	/**
	 * Resets every setting to its resource default and records the current display size; density,
	 * licensed, whitelist and reloadPending are left as they are.
	 */
	public final void loadDefaults() {
		Resources res = context.getResources();

		// Display size is taken on each call, so a rotated or resized screen is picked up the next
		// time defaults are loaded.
		displayWidthPx = res.getDisplayMetrics().widthPixels;
		displayHeightPx = res.getDisplayMetrics().heightPixels;
		
		//volume limiter
		currentVolume = 0;
		volumeLimiter = res.getBoolean(ResourceIds.BooleanResources.p_volume_limiter_default_value);
		volumeLimit = res.getInteger(ResourceIds.IntegerResources.p_volume_limit_default_value); 
		volumeLimiterRate = res.getInteger(ResourceIds.IntegerResources.p_volume_limiter_checking_rate_default_value);
		volumeLimiterVibrate = res.getBoolean(ResourceIds.BooleanResources.p_volume_limiter_vibrate_on_limit_default_value); 
		volumeLimiterMessage = res.getBoolean(ResourceIds.BooleanResources.p_volume_limiter_show_message_on_limit_default_value); 
		
		//buttons
		showButtons = res.getBoolean(ResourceIds.BooleanResources.p_show_buttons_default_value);
		transparency = res.getInteger(ResourceIds.IntegerResources.p_transparency_default_value);
		color = res.getColor(ResourceIds.ColorResources.p_color_default_value);
		bgColorEnabled = res.getBoolean(ResourceIds.BooleanResources.p_bge_color_default_value);
		bgColor = res.getColor(ResourceIds.ColorResources.p_bg_color_default_value);
		// The copy is taken here, before any stored colour can replace bgColor.
		bgColorCopy = bgColor;
		bgOnly = res.getBoolean(ResourceIds.BooleanResources.p_bg_only_default_value);
		size = res.getInteger(ResourceIds.IntegerResources.p_size_default_value);
		doubleSize = res.getBoolean(ResourceIds.BooleanResources.p_double_size_default_value);
		twoButtons = res.getBoolean(ResourceIds.BooleanResources.p_two_buttons_default_value);
		muteButton = res.getBoolean(ResourceIds.BooleanResources.p_mute_button_default_value);
		slimButtons = res.getBoolean(ResourceIds.BooleanResources.p_slim_buttons_default_value);
		
		//notification
		showNotification = AppUtils.isOreoOrLater || res.getBoolean(ResourceIds.BooleanResources.p_show_notification_default_value);
		notificationMinPriority = res.getBoolean(ResourceIds.BooleanResources.p_notification_min_priority_default_value);
		showNotificationIcons = res.getBoolean(ResourceIds.BooleanResources.p_show_notification_icons_default_value);
		showNotificationTop = res.getBoolean(ResourceIds.BooleanResources.p_show_notification_on_top_default_value);
		showButtonsNotification = res.getBoolean(ResourceIds.BooleanResources.p_show_buttons_in_notification_default_value);
		notificationLevelPos = res.getInteger(ResourceIds.IntegerResources.p_n_level_pos_default_value);
		notificationVibrate = res.getBoolean(ResourceIds.BooleanResources.p_n_vibrate_on_change_volume_default_value);
		showVolumePercentage = res.getBoolean(ResourceIds.BooleanResources.p_show_volume_in_percentage_default_value);
		notificationColorEnabled = res.getBoolean(ResourceIds.BooleanResources.p_ne_color_default_value);
		// The notification and sidebar transparency and colour defaults reuse the button resources
		// rather than having their own.
		notificationTransparency = res.getInteger(ResourceIds.IntegerResources.p_transparency_default_value);
		notificationColor = res.getColor(ResourceIds.ColorResources.p_color_default_value);
		notificationBgColor = res.getColor(ResourceIds.ColorResources.p_bg_n_color_default_value);
		notificationBgColorOrig = notificationBgColor;
		
		//behavior
		buttonsRepeatRate = res.getInteger(ResourceIds.IntegerResources.p_two_buttons_repeat_rate_default_value);
		doubleClickMute = res.getBoolean(ResourceIds.BooleanResources.p_double_click_mute_default_value);
		doubleClickSpeed = res.getInteger(ResourceIds.IntegerResources.p_speed_double_click_default_value);
		nativeGui = res.getBoolean(ResourceIds.BooleanResources.p_native_gui_default_value);
		autoHideGui = res.getBoolean(ResourceIds.BooleanResources.p_volume_gui_auto_hide_default_value);
		autoHideGuiDelay = res.getInteger(ResourceIds.IntegerResources.p_volume_gui_auto_hide_delay_default_value);
		mobileVolumeUpdateDelay = res.getInteger(ResourceIds.IntegerResources.p_mobile_volume_update_delay_default_value);
		showGuiOnVolumeChange = res.getBoolean(ResourceIds.BooleanResources.p_show_gui_on_volume_changes_default_value);
		vibrateOnStartMoving = res.getBoolean(ResourceIds.BooleanResources.p_vibrate_on_start_moving_default_value);
		vibrateOnVolumeChange = res.getBoolean(ResourceIds.BooleanResources.p_vibrate_on_change_volume_default_value);
		volumeIconAutoShow = res.getBoolean(ResourceIds.BooleanResources.p_volume_icon_auto_show_default_value);
		autoShowVolumeType = res.getInteger(ResourceIds.IntegerResources.p_auto_show_volume_type_default_value);
		notifyAllWindowsChange = res.getBoolean(ResourceIds.BooleanResources.p_notify_all_window_change_default_value);
		volumeIconAutoShowDelay = res.getInteger(ResourceIds.IntegerResources.p_volume_icon_auto_show_delay_default_value);
		appListIsWhite = res.getBoolean(ResourceIds.BooleanResources.p_app_list_is_white_default_value);
		lockPosition = res.getBoolean(ResourceIds.BooleanResources.p_lock_position_default_value);
		delayStartingMovement = res.getInteger(ResourceIds.IntegerResources.p_delay_starting_movement_default_value);
		anchorSideX = res.getBoolean(ResourceIds.BooleanResources.p_anchor_side_x_default_value);
		anchorSideY = res.getBoolean(ResourceIds.BooleanResources.p_anchor_side_y_default_value);
		appWhitelistText = res.getString(ResourceIds.StringResources.p_volume_icon_auto_show_apps_default_value);
		floatingMenu = res.getBoolean(ResourceIds.BooleanResources.p_floating_menu_default_value);
		hideButtonDuration = res.getInteger(ResourceIds.IntegerResources.p_hide_button_duration_default_value);
		showAllWindowsChange = res.getBoolean(ResourceIds.BooleanResources.p_show_all_windows_change_default_value);
		
		//misc
		eventsLogbook = res.getBoolean(ResourceIds.BooleanResources.p_e_events_logbook_default_value);
		eventsLogbookDob = res.getBoolean(ResourceIds.BooleanResources.p_e_events_logbook_dob_default_value);
		preferenceListener = res.getBoolean(ResourceIds.BooleanResources.p_use_preference_listener_default_value);

		//sidebar
		showSidebar = res.getBoolean(ResourceIds.BooleanResources.p_show_sidebar_default_value);
		sbAlwaysChange = res.getBoolean(ResourceIds.BooleanResources.p_sb_always_change_default_value);
		sbSizeW = res.getInteger(ResourceIds.IntegerResources.p_sb_size_w_default_value);
		sbSizeH = res.getInteger(ResourceIds.IntegerResources.p_sb_size_h_default_value);
		sbPositionH = res.getInteger(ResourceIds.IntegerResources.p_sb_position_h_default_value);
		sbMargin = res.getInteger(ResourceIds.IntegerResources.p_sb_margin_default_value);
		sbPosition = res.getInteger(ResourceIds.IntegerResources.p_sb_position_default_value);
		sbColorEnabled = res.getBoolean(ResourceIds.BooleanResources.p_sbe_color_default_value);
		sbTransparency = res.getInteger(ResourceIds.IntegerResources.p_transparency_default_value);
		sbColor = res.getColor(ResourceIds.ColorResources.p_color_default_value);
		sbBgColor = res.getColor(ResourceIds.ColorResources.p_bg_color_default_value);
		
		//eWear
		eWear = res.getBoolean(ResourceIds.BooleanResources.p_e_wear_default_value);
	}

	/**
	 * Every read falls back to the field's current value, so loadDefaults must have run first or
	 * the fallbacks would be zeros and nulls; init keeps that order.
	 */
	public final void loadPreferences() {
		// Read before the feature switches because the buttons and sidebar are forced off when
		// this is false.
		licensed = LicenseChecker.isLicensed(context);
		
		// Without the accepted EULA the limiter, buttons, notification and sidebar all load as
		// false whatever is stored; buttons and sidebar also need a licence.
		boolean eula = getBoolPref("eula_accepted", false);
		
		//volume limiter
		currentVolume = getIntPref("current_volume", currentVolume); 
		// The && short-circuits, so with no EULA the stored key is not read at all and a mistyped
		// value there is not repaired.
		volumeLimiter = eula && getBoolPref("volume_limiter", volumeLimiter); 
		volumeLimit = getIntPref("volume_limit", volumeLimit); 
		volumeLimiterRate = getIntPref("volume_limiter_rate", volumeLimiterRate);
		volumeLimiterVibrate = getBoolPref("volume_limiter_vol", volumeLimiterVibrate); 
		volumeLimiterMessage = getBoolPref("volume_limiter_smol", volumeLimiterMessage); 
		
		//buttons
		showButtons = eula && licensed && getBoolPref("show_buttons", showButtons); 
		transparency = getIntPref("transparency", transparency);
		color = getIntPref("color", color);
		bgColorEnabled = getBoolPref("bge_color", bgColorEnabled);
		bgColor = getIntPref("bg_color", bgColor);
		bgOnly = getBoolPref("bg_only", bgOnly);
		size = getIntPref("size", size);
		doubleSize = getBoolPref("double_size", doubleSize);
		twoButtons = getBoolPref("two_buttons", twoButtons);
		// The mute button only exists alongside two buttons, so it loads as false when twoButtons
		// is false.
		muteButton = twoButtons && getBoolPref("mute_button", muteButton);
		slimButtons = getBoolPref("slim_buttons", slimButtons);

		//notification
		showNotification = eula && getBoolPref("show_notification", showNotification);
		notificationMinPriority = getBoolPref("notification_min_priority", notificationMinPriority); 
		showNotificationIcons = getBoolPref("show_notification_icons", showNotificationIcons); 
		// Both notification placement options load as false on platforms where
		// AppUtils.isHoneycombOrLater is not set.
		showNotificationTop = AppUtils.isHoneycombOrLater &&
				getBoolPref("show_notification_top", showNotificationTop);
		showButtonsNotification = AppUtils.isHoneycombOrLater && 
				getBoolPref("show_buttons_notification", showButtonsNotification);
		// List-style settings are stored as strings; a stored string that is not a number makes
		// Integer.parseInt throw NumberFormatException out of this method.
		notificationLevelPos = Integer.parseInt(getStringPref("n_level_pos", Integer.toString(notificationLevelPos)));
		showVolumePercentage = getBoolPref("show_volume_in_percentage", showVolumePercentage);
		notificationColorEnabled = getBoolPref("e_n_color", notificationColorEnabled);
		notificationVibrate = getBoolPref("n_vibrate_ocv", notificationVibrate);
		notificationTransparency = getIntPref("n_transparency", notificationTransparency);
		notificationColor = getIntPref("n_color", notificationColor);
		notificationBgColor = getIntPref("n_bg_color", notificationBgColor);

		//behavior
		buttonsRepeatRate = getIntPref("rate", buttonsRepeatRate);
		// Uses muteButton computed above: double-click mute is forced off when the two-button
		// layout already has a mute button.
		doubleClickMute = (!(twoButtons && muteButton) && getBoolPref("double_click", doubleClickMute)); 
		doubleClickSpeed = getIntPref("speed", doubleClickSpeed);
		nativeGui = getBoolPref("native_gui", nativeGui);
		autoHideGui = getBoolPref("auto_hide_gui", autoHideGui);
		autoHideGuiDelay = getIntPref("auto_hide_gui_delay", autoHideGuiDelay); 
		mobileVolumeUpdateDelay = getIntPref(
				"mobile_volume_update_delay", 
				mobileVolumeUpdateDelay); 
		showGuiOnVolumeChange = getBoolPref("show_gui", showGuiOnVolumeChange);
		vibrateOnStartMoving = getBoolPref("vibrate_osm", vibrateOnStartMoving);
		vibrateOnVolumeChange = getBoolPref("vibrate_ocv", vibrateOnVolumeChange); 
		volumeIconAutoShow = getBoolPref("whitelist", volumeIconAutoShow);
		// Stored as a string like n_level_pos and parsed the same way.
		autoShowVolumeType = Integer.parseInt(getStringPref(
				"auto_show_type", 
				Integer.toString(autoShowVolumeType)));
		notifyAllWindowsChange = getBoolPref("notify_all_windows_change", notifyAllWindowsChange); 
		volumeIconAutoShowDelay = getIntPref("change_app_delay", volumeIconAutoShowDelay);
		appListIsWhite = getBoolPref("is_whitelist", appListIsWhite);
		lockPosition = getBoolPref("postion", lockPosition);
		delayStartingMovement = getIntPref("delay", delayStartingMovement);
		anchorSideX = getBoolPref("side", anchorSideX);
		anchorSideY = getBoolPref("sideY", anchorSideY);
		// Reads the whitelist text directly from preferences, replacing the resource default
		// assigned in loadDefaults.
		loadWhitelist();
		floatingMenu = getBoolPref("floating_menu", floatingMenu);
		hideButtonDuration = getIntPref("hide_button_duration", hideButtonDuration);
		showAllWindowsChange = getBoolPref("show_all_windows_change", showAllWindowsChange);
		
		eventsLogbook = getBoolPref("e_events_logbook", eventsLogbook);
		eventsLogbookDob = getBoolPref("e_events_logbook_dob", eventsLogbookDob);
		preferenceListener = getBoolPref("preference_listener", preferenceListener);
		
		//sidebar
		showSidebar = eula && licensed && getBoolPref("show_sidebar", showSidebar);
		sbAlwaysChange = getBoolPref("sb_always_change", sbAlwaysChange);
		sbSizeW = getIntPref("sb_size_w", sbSizeW); 
		sbSizeH = getIntPref("sb_size_h", sbSizeH);
		sbPositionH = getIntPref("sb_position_h", sbPositionH);
		sbMargin = getIntPref("sb_margin", sbMargin);
		// Parsed from a string; zero selects the left side in recalculateSizes.
		sbPosition = Integer.parseInt(getStringPref("sb_position", Integer.toString(sbPosition)));
		sbColorEnabled = getBoolPref("e_sb_color", sbColorEnabled);
		sbTransparency = getIntPref("sb_transparency", sbTransparency);
		sbColor = getIntPref("sb_color", sbColor);
		sbBgColor = getIntPref("sb_bg_color", sbBgColor);
		
		// Wear support needs Android 4.3 or later.
		eWear = AppUtils.isJellyBeanMr2OrLater && getBoolPref("e_wear", eWear);
		
		// Run last so the derived sizes and timings reflect all values loaded above.
		recalculateSizes();
	}
	
	/**
	 * Splits the tab-separated app list; "a\tb" becomes [a, b] plus this app's own package name.
	 */
	public final void loadWhitelist() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads without the type recovery of getStringPref, so a mistyped value here is not
		// repaired.
		appWhitelistText = prefs.getString("app_whitelist", appWhitelistText);
		whitelist = new Vector<String>();
		// An empty text leaves the list empty and does not add this app's package.
		if (appWhitelistText.length() > 0) {
			Collections.addAll(whitelist, appWhitelistText.split("\t"));
			String packageName = context.getPackageName();
			// The own package is added only once, even when it is already listed.
			if (!whitelist.contains(packageName)) {
				whitelist.add(packageName);
			}
		}
	}
	
	/**
	 * Replaces every stored setting with the resource defaults; the derived pixel and millisecond
	 * fields are not recomputed by this call.
	 */
	public void reload() {
		loadDefaults();
		saveAll();
	}

	/**
	 * Writes the in-memory fields back under the keys loadPreferences reads; current_volume,
	 * eula_accepted, the icon position and spv are not written here.
	 */
	public void saveAll() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		//volume limiter
		editor.putBoolean("volume_limiter", volumeLimiter); 
		editor.putInt("volume_limit", volumeLimit); 
		editor.putInt("volume_limiter_rate", volumeLimiterRate);
		editor.putBoolean("volume_limiter_vol", volumeLimiterVibrate); 
		editor.putBoolean("volume_limiter_smol", volumeLimiterMessage); 

		//buttons
		editor.putBoolean("show_buttons", showButtons); 
		editor.putInt("transparency", transparency);
		editor.putInt("color", color);
		editor.putBoolean("bge_color", bgColorEnabled);
		editor.putInt("bg_color", bgColor);
		editor.putBoolean("bg_only", bgOnly);
		editor.putInt("size", size);
		editor.putBoolean("double_size", doubleSize);
		editor.putBoolean("two_buttons", twoButtons);
		editor.putBoolean("mute_button", muteButton);
		editor.putBoolean("slim_buttons", slimButtons);

		//notification
		editor.putBoolean("show_notification", showNotification);
		editor.putBoolean("notification_min_priority", notificationMinPriority); 
		editor.putBoolean("show_notification_icons", showNotificationIcons); 
		editor.putBoolean("show_notification_top", showNotificationTop);
		editor.putBoolean("show_buttons_notification", showButtonsNotification);
		// Saved as a string because loadPreferences parses it back with Integer.parseInt;
		// auto_show_type and sb_position follow the same rule.
		editor.putString("n_level_pos", Integer.toString(notificationLevelPos));
		editor.putBoolean("show_volume_in_percentage", showVolumePercentage);
		editor.putBoolean("n_vibrate_ocv", notificationVibrate);
		editor.putBoolean("e_n_color", notificationColorEnabled);
		editor.putInt("n_transparency", notificationTransparency);
		editor.putInt("n_color", notificationColor);
		editor.putInt("n_bg_color", notificationBgColor);

		//behavior
		editor.putInt("rate", buttonsRepeatRate);
		editor.putBoolean("double_click", doubleClickMute);
		editor.putInt("speed", doubleClickSpeed);
		editor.putBoolean("native_gui", nativeGui); 
		editor.putBoolean("auto_hide_gui", autoHideGui);
		editor.putInt("auto_hide_gui_delay", autoHideGuiDelay); 
		editor.putBoolean("show_gui", showGuiOnVolumeChange);
		editor.putBoolean("vibrate_osm", vibrateOnStartMoving);
		editor.putBoolean("vibrate_ocv", vibrateOnVolumeChange); 
		editor.putBoolean("whitelist", volumeIconAutoShow);
		editor.putString("auto_show_type", Integer.toString(autoShowVolumeType));
		editor.putBoolean("notify_all_windows_change", notifyAllWindowsChange);
		editor.putInt("change_app_delay", volumeIconAutoShowDelay);
		editor.putBoolean("is_whitelist", appListIsWhite);
		editor.putBoolean("postion", lockPosition);
		editor.putInt("delay", delayStartingMovement);
		editor.putBoolean("side", anchorSideX);
		editor.putBoolean("sideY", anchorSideY);
		// Stores the raw tab-separated text, not the whitelist vector, so the own package added by
		// loadWhitelist is not persisted.
		editor.putString("app_whitelist", appWhitelistText);
		editor.putBoolean("floating_menu", floatingMenu);
		editor.putInt("hide_button_duration", hideButtonDuration);
		editor.putBoolean("show_all_windows_change", showAllWindowsChange);
		
		editor.putBoolean("e_events_logbook", eventsLogbook);
		editor.putBoolean("e_events_logbook_dob", eventsLogbookDob);
		editor.putBoolean("preference_listener", preferenceListener);
		
		
		//sidebar
		editor.putBoolean("show_sidebar", showSidebar);
		editor.putBoolean("sb_always_change", sbAlwaysChange);
		editor.putInt("sb_size_w", sbSizeW); 
		editor.putInt("sb_size_h", sbSizeH);
		editor.putInt("sb_position_h", sbPositionH);
		editor.putInt("sb_margin", sbMargin);
		editor.putString("sb_position", Integer.toString(sbPosition));
		editor.putBoolean("e_sb_color", sbColorEnabled);
		editor.putInt("sb_transparency", sbTransparency);
		editor.putInt("sb_color", sbColor);
		editor.putInt("sb_bg_color", sbBgColor);
		
		//eWear
		editor.putBoolean("e_wear", eWear);

		// All keys go out in a single synchronous commit, so values forced off by the EULA or
		// licence checks are stored as false as well.
		editor.commit();
	}
	
	/**
	 * One-way flag: setFreeAppRemoved sets it true and nothing here clears it.
	 */
	public boolean isFreeAppRemoved() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"removeFreeApp", 
				false);
	}

	public void setFreeAppRemoved() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
				"removeFreeApp", 
				true).commit();
	}
	
	/**
	 * Updates only the licence field; showButtons and showSidebar, which depend on it, change only
	 * when loadPreferences runs again.
	 */
	public boolean refreshLicense() {
		licensed = LicenseChecker.isLicensed(context);
		return licensed;
	}

	/**
	 * Persists just the limit so a change does not rewrite every setting.
	 */
	public final void saveVolumeLimit() {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putInt("volume_limit", volumeLimit)
			.commit();
	}

	/**
	 * Commits before updating the field, and skips the EULA and licence checks that
	 * loadPreferences applies.
	 */
	public void setShowButtons(boolean showButtons) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putBoolean("show_buttons", showButtons)
			.commit();
		this.showButtons = showButtons;
	}

	/**
	 * Same write-then-assign order as setShowButtons, with no EULA or licence check.
	 */
	public void setShowSidebar(boolean showSidebar) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putBoolean("show_sidebar", showSidebar)
			.commit();
		this.showSidebar = showSidebar;
	}

	/**
	 * Stores the floating icon position; getIconX and getIconY read it back.
	 */
	public final void savePosition(int x, int y) {
		PreferenceManager.getDefaultSharedPreferences(context).
			edit().
			putInt("y", y).
			putInt("x", x).
			commit();
	}

	/**
	 * Matches the defaults of getIconX and getIconY: left edge, vertically centred.
	 */
	public void resetPosition() {
		savePosition(0, displayHeightPx / 2);
	}
	
	/**
	 * Safe to call repeatedly; on an unsupported SDK nothing loads and context stays null, so
	 * later calls that read preferences require a supported platform.
	 */
	public final VolumePreferences init(VolumeApplication context) {
		if (!initialized && !isSdkUnsupported(context)) {
			this.context = context;
			if (isLogbookEnabled(this.context)) {
				AppUtils.appendLogbook(this.context, "P init");
			}
			// Density must be set before loadPreferences, whose final recalculateSizes step
			// multiplies by it.
			this.density = this.context.getResources().getDisplayMetrics().density;
			this.reloadPending = false;
			// Defaults first, then stored values layered on top, then the settings version saved.
			loadDefaults();
			loadPreferences();
			saveSettingsVersion();
			// Set last, so a failure during loading leaves initialized false and the next init
			// call tries again.
			initialized = true;
		}
		return this;
	}
	
	/**
	 * Falls back to half the display height, the same position resetPosition stores.
	 */
	public final int getIconY() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("y", displayHeightPx / 2);
	}

	public final int getIconX() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("x", 0);
	}

	/**
	 * Listens on the same default preferences file that every getter and setter here uses.
	 */
	public void registerPrefListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterPrefListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Writes only the stored value; the matching field keeps its value until the preferences are
	 * loaded again.
	 */
	public void setStringPref(String name, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).
			edit().
			putString(name, value).
			commit();
	}
	
	public final String toDebugString() {
		String rv = "";
		
		rv += "Density : " + density + "\n";
		rv += "Size Pixels Height : " + sizePixelsHeight + "\n";
		rv += "Size Pixels Width : " + sizePixelsWidth + "\n";
		rv += "Display Width Pixels : " + displayWidthPx + "\n";
		rv += "Display Height Pixels : " + displayHeightPx + "\n";
		// The icon position is read from preferences on each call, not from a field.
		rv += "Icon Pox X : " + getIconX() + "\n";
		rv += "Icon Pox Y : " + getIconY() + "\n";
		
		return rv;
	}
}
