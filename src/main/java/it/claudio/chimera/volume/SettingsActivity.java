/*
 * Settings screen that first checks the device SDK level against a configured range and, when
 * supported, hands most of its work to a VolumeSettingsPreferences helper. On extra-large screens
 * from Honeycomb on, it shows header-based panes, each a BasePreferenceFragment subclass that
 * loads one XML file. Otherwise onPostCreate stacks every XML file on a single page under category
 * titles. Fragments report themselves through onFragmentAttached, and a fragment that arrives
 * before the helper exists is held until onCreate attaches it. The lifecycle methods start and
 * stop the helper, manage the consent dialog, and route menu, key and activity results to the
 * helper.
 */
package it.claudio.chimera.volume;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Toast;

import java.util.List;

public class SettingsActivity extends PreferenceActivity implements DialogUtils.ConsentListener, VolumeSettingsPreferences.FragmentListener {

    /**
     * Consent dialog shown by onResume. It is kept so that onPause and onConsentChanged can
     * dismiss it and drop the reference.
     */
    protected Dialog eulaDialog;
    protected VolumeSettingsPreferences helper;
    protected VolumeApplication app;
    /**
     * Set in onCreate. When true, the helper is never created and onPostCreate skips building the
     * preference page.
     */
    protected boolean unsupportedVersion;
    /**
     * Fragment that called onFragmentAttached while helper was still null. onCreate attaches it
     * once the helper exists.
     */
    private PreferenceFragment pendingFragment;

    /**
     * Empty hook run after every fragment attach, which a subclass may override to react to the
     * pane being shown.
     */
    protected void onFragmentSelected(Fragment fragment) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onFragmentAttached(PreferenceFragment pref) {
        // With a helper present, the fragment is attached at once and any pending fragment is
        // dropped. Without one, only the latest fragment is remembered.
        if (this.helper != null) {
            this.pendingFragment = null;
            this.helper.attachFragment(pref);
        } else {
            this.pendingFragment = pref;
        }

        onFragmentSelected(pref);
    }

    public void logEvent(String category, String action) {
        app.logEvent(category, action);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean isLargeScreen(Context context) {
        // Only the xlarge size class passes, because the masked size constants rise from small to
        // xlarge. A large layout, or any device below Honeycomb, gives false.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE));
    }

    public boolean isTablet() {
        return isLargeScreen(this);
    }

    @Override
    public boolean onIsMultiPane() {
        // Multi-pane mode uses the same xlarge test, so the header list and the single-page layout
        // never both apply.
        return isLargeScreen(this);
    }

    /**
     * Protected so a subclass can install its own helper before onCreate attaches the activity to
     * it.
     */
    protected void initSettingsHelper() {
        this.helper = new VolumeSettingsPreferences();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> header) {
        // Headers are loaded only in multi-pane mode. In single-pane mode the list stays empty and
        // addPreferenceCategories fills the screen instead.
        if (onIsMultiPane()) {
            loadHeadersFromResource(R.xml.pref_headers, header);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHomeButtonEnabled(boolean enabled) {
        // getActionBar returns null when the theme has no action bar, so the call is guarded.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each time a fragment attaches, the up arrow is enabled only in single-pane mode.
        setHomeButtonEnabled(!onIsMultiPane());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (VolumeApplication) getApplication();
        int minSdk = getResources().getInteger(R.integer.min_sdk);
        int maxSdk = getResources().getInteger(R.integer.max_sdk);
        // The device is unsupported when its SDK level lies outside the inclusive range min_sdk to
        // max_sdk. For example, with 14 and 28, level 29 fails and level 28 passes.
        unsupportedVersion = (Build.VERSION.SDK_INT < minSdk) || (Build.VERSION.SDK_INT > maxSdk);
        if (unsupportedVersion) {
            Toast.makeText(this, getString(R.string.version_not_suitable, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            // super.onCreate must still run, because an Activity that skips it throws. The message
            // is logged and the activity finished afterward.
            super.onCreate(savedInstanceState);
            app.log("Phone android version " + Build.VERSION.SDK_INT + " is not in [" + minSdk + "," + maxSdk + "]");
            finish();
        } else {
            // The helper is created and given the activity before super.onCreate. That way,
            // fragments that super.onCreate restores can find it when they call
            // onFragmentAttached.
            initSettingsHelper();
            helper.attachActivity(this);
            eulaDialog = null;

            super.onCreate(savedInstanceState);

            helper.offerUninstallFree();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The top-level screen starts without the up arrow.
                setHomeButtonEnabled(false);
            }

            // Attaches a fragment that reported itself before the helper existed, then clears it
            // so it is attached only once.
            if (this.pendingFragment != null) {
                helper.attachFragment(this.pendingFragment);
                this.pendingFragment = null;
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Whitelist of the fragment class names this PreferenceActivity may instantiate by name:
        // the eleven nested fragment classes. Any other name is refused.
        return VolumePreferenceFragment.class.getName().equals(fragmentName) ||
                AppearancePreferenceFragment.class.getName().equals(fragmentName) ||
                PositionPreferenceFragment.class.getName().equals(fragmentName) ||
                BehaviourPreferenceFragment.class.getName().equals(fragmentName) ||
                FloatingMenuPreferenceFragment.class.getName().equals(fragmentName) ||
                InternalPreferenceFragment.class.getName().equals(fragmentName) ||
                VolumeLimiterPreferenceFragment.class.getName().equals(fragmentName) ||
                LogbookPreferenceFragment.class.getName().equals(fragmentName) ||
                SidebarPreferenceFragment.class.getName().equals(fragmentName) ||
                NotificationPreferenceFragment.class.getName().equals(fragmentName) ||
                WearPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Each nested fragment below only names the XML resource that BasePreferenceFragment inflates.
     * A new fragment must also be added to isValidFragment, and to addPreferenceCategories if it
     * should appear on the single page.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class VolumePreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_volume;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AppearancePreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_appearance;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class VolumeLimiterPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_volume_limiter;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PositionPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_position;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class BehaviourPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_behaviour;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_notification;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class FloatingMenuPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_floating_menu;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LogbookPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_logbook;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class InternalPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_internal;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SidebarPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_sidebar;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WearPreferenceFragment extends BasePreferenceFragment {
        @Override
        int getPreferenceResId() {
            return R.xml.pref_wear;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the helper, whatever its request code, and the superclass is not
        // called.
        helper.onActivityResult(requestCode, resultCode, data);
    }

    private void addPreferenceCategories() {
        // Single-pane only. pref_volume opens the page without a title, and each later XML file
        // follows a PreferenceCategory created just before it, so the order of these blocks is the
        // order on screen.
        if (!onIsMultiPane()) {
            setContentView(R.layout.activity_settings);
            addPreferencesFromResource(R.xml.pref_volume);

            PreferenceCategory appearanceCategory = new PreferenceCategory(this);
            appearanceCategory.setTitle(R.string.pref_header_appearance);
            getPreferenceScreen().addPreference(appearanceCategory);
            addPreferencesFromResource(R.xml.pref_appearance);

            PreferenceCategory positionCategory = new PreferenceCategory(this);
            positionCategory.setTitle(R.string.pref_header_position);
            getPreferenceScreen().addPreference(positionCategory);
            addPreferencesFromResource(R.xml.pref_position);

            PreferenceCategory behaviourCategory = new PreferenceCategory(this);
            behaviourCategory.setTitle(R.string.pref_header_behaviour);
            getPreferenceScreen().addPreference(behaviourCategory);
            addPreferencesFromResource(R.xml.pref_behaviour);

            PreferenceCategory volumeLimitCategory = new PreferenceCategory(this);
            volumeLimitCategory.setTitle(R.string.pref_header_volume_limit);
            getPreferenceScreen().addPreference(volumeLimitCategory);
            addPreferencesFromResource(R.xml.pref_volume_limiter);

            PreferenceCategory notificationCategory = new PreferenceCategory(this);
            notificationCategory.setTitle(R.string.pref_header_notification);
            getPreferenceScreen().addPreference(notificationCategory);
            addPreferencesFromResource(R.xml.pref_notification);

            PreferenceCategory sidebarCategory = new PreferenceCategory(this);
            sidebarCategory.setTitle(R.string.pref_header_sidebar);
            getPreferenceScreen().addPreference(sidebarCategory);
            addPreferencesFromResource(R.xml.pref_sidebar);

            PreferenceCategory floatingMenuCategory = new PreferenceCategory(this);
            floatingMenuCategory.setTitle(R.string.pref_header_floating_menu);
            getPreferenceScreen().addPreference(floatingMenuCategory);
            addPreferencesFromResource(R.xml.pref_floating_menu);

            PreferenceCategory wearableCategory = new PreferenceCategory(this);
            wearableCategory.setTitle(R.string.pref_header_wearable);
            getPreferenceScreen().addPreference(wearableCategory);
            addPreferencesFromResource(R.xml.pref_wear);

            PreferenceCategory debugCategory = new PreferenceCategory(this);
            debugCategory.setTitle(R.string.pref_header_debug);
            getPreferenceScreen().addPreference(debugCategory);
            addPreferencesFromResource(R.xml.pref_logbook);

            PreferenceCategory internalCategory = new PreferenceCategory(this);
            internalCategory.setTitle(R.string.pref_header_internal);
            getPreferenceScreen().addPreference(internalCategory);
            addPreferencesFromResource(R.xml.pref_internal);
            // Passed null because these preferences sit on the activity's own screen rather than
            // in a fragment.
            helper.attachFragment(null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has set up the activity. It is skipped for unsupported devices,
        // whose helper was never created.
        if (!unsupportedVersion) {
            addPreferenceCategories();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The crash report and ad-removal items are visible only in the free version.
        boolean free = app.isFreeVersion();
        menu.findItem(R.id.action_send_me_a_crash).setVisible(free);
        menu.findItem(R.id.action_remove_advertisement).setVisible(free);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set toReturn are fully handled here. The others, including email, crash
        // report, license and whitelist, run their action and are then also passed to the
        // superclass, whose answer is returned.
        boolean toReturn = false;
        int id = item.getItemId();
        if (id == R.id.action_more_apps) {
            AppUtils.openMoreApps(this);
            toReturn = true;
        } else if (id == R.id.action_reset_to_default_position) {
            helper.resetPosition();
            toReturn = true;
        } else if (id == R.id.action_reset_to_default) {
            helper.reload();
            toReturn = true;
        } else if (id == R.id.action_send_me_an_email) {
            AppUtils.sendFeedbackEmail(this);
        } else if (id == R.id.action_rate_app) {
            AppUtils.openRateApp(this, null);
            toReturn = true;
        } else if (id == R.id.action_send_me_a_crash) {
            app.sendCrashReport();
            Toast.makeText(this, R.string.sent, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.action_remove_advertisement) {
            AppUtils.openRateApp(this, "com.example.virtual.volume");
            toReturn = true;
        } else if (id == R.id.action_license) {
            DialogUtils.showLicenses(this, getString(R.string.action_license));
        } else if (id == R.id.action_app_whitelist) {
            helper.openWhitelist();
        }

        if (!toReturn) {
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The helper sees every key first. The superclass gets the key only when the helper
        // returns false.
        return helper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // The helper is stopped and any consent dialog dismissed while the activity is paused.
        // onResume starts the helper and asks for consent again.
        helper.stop();

        if (eulaDialog != null) {
            eulaDialog.dismiss();
            eulaDialog = null;
        }
        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static abstract class BasePreferenceFragment extends PreferenceFragment {
        /**
         * Each subclass returns the XML resource its pane shows.
         */
        abstract int getPreferenceResId();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getPreferenceResId());
            // The options menu is enabled so the home item reaches onOptionsItemSelected below.
            // The host is then told the fragment exists, with its preferences already inflated.
            // The host must implement FragmentListener, or the cast throws.
            setHasOptionsMenu(true);
            ((VolumeSettingsPreferences.FragmentListener) getActivity()).onFragmentAttached(this);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean toReturn = false;
            int id = item.getItemId();

            // The home button acts as a back key press
            if (id == android.R.id.home) {
                // Sends a back-key down event and then an up event through an input connection on
                // the fragment's view, forming one complete back press.
                BaseInputConnection inputConnection = new BaseInputConnection(getView(), true);
                KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                inputConnection.sendKeyEvent(downEvent);
                inputConnection.sendKeyEvent(upEvent);
                toReturn = true;
            }

            // Any other item goes to the superclass.
            if (!toReturn) {
                toReturn = super.onOptionsItemSelected(item);
            }

            return toReturn;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is started after super.onResume and stopped again in onPause.
        helper.start();

        // When hasPurchased() is true, the consent dialog for the key eula_accepted is shown and
        // kept for later dismissal. Otherwise consent for that key is recorded without asking.
        if (hasPurchased()) {
            eulaDialog = DialogUtils.showConsentDialog(this, "eula_accepted", R.string.cookies_policy_title, R.string.cookies_policy_info);
        } else {
            DialogUtils.markConsentGiven(this, this, "eula_accepted");
        }
    }

    public void onPositionReset() {
    }

    @Override
    public void onConsentChanged(boolean accepted) {
        // The dialog is closed either way and the answer is handed to the helper. Declining also
        // finishes the activity.
        if (eulaDialog != null) {
            eulaDialog.dismiss();
            eulaDialog = null;
        }
        helper.onOverlayPermissionResult(accepted);
        if (!accepted) {
            finish();
        }
    }

    public boolean hasPurchased() {
        // Returns the same flag as isFreeVersion, which also decides in onResume whether the
        // consent dialog is shown.
        return app.isFreeVersion();
    }

    public Class<?> getWhiteListActivityClass() {
        // The built-in class is the default, but a class named after the runtime package name is
        // preferred when it loads. For package a.b the lookup is a.b.AppWhiteListActivity, and any
        // exception, such as ClassNotFoundException, keeps the default.
        Class<?> clazz = AppWhiteListActivity.class;
        try {
            clazz = Class.forName(getPackageName() + ".AppWhiteListActivity");
        } catch (Exception e) {
            // fall back to the built-in activity
        }
        return clazz;
    }

    public Class<?> getLogbookActivityClass() {
        // Same lookup as getWhiteListActivityClass, but the name tried is the package name plus
        // .ShowLogbookActivity, with LogbookActivity as the fallback.
        Class<?> clazz = LogbookActivity.class;
        try {
            clazz = Class.forName(getPackageName() + ".ShowLogbookActivity");
        } catch (Exception e) {
            // fall back to the built-in activity
        }
        return clazz;
    }
}
