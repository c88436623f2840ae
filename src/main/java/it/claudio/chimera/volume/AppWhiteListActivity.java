/*
 * Lets the user tick which installed apps are on the app list, loaded in the background into a
 * list of checkboxes. The list is kept as tab-separated package names under the preference
 * "app_whitelist". Whether it acts as a whitelist or a blacklist depends on "is_whitelist".
 * onCreate reads the stored names into the whiteList vector, which is handed to every adapter and
 * is what saveSelection writes back. Saving and filtering wait until the adapter is no longer
 * loading. OK saves and broadcasts the "a" command to VolumeService, and the ad manager decides
 * whether each exit actually finishes the activity.
 */
package it.claudio.chimera.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Activity per selezionare le applicazioni da includere/escludere dalla mostra automatica
 * dell'icona da parte del servizio di rilevamento delle finestre
 **/
public class AppWhiteListActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private SharedPreferences prefs;
	private VolumeApplication app;
	private AppListAdapter appAdapter;
	/**
	 * Built the first time system apps are hidden and reused on later filters.
	 */
	private AppListAdapter filteredAdapter;
	/**
	 * Holds the open filter dialog so onPause can dismiss it.
	 */
	private AlertDialog dialog;
	private AppLoadTask loadTask;
	/**
	 * Index 0 is "also system apps" and index 1 is "only selected apps"; filterChecked uses the
	 * same indexes.
	 */
	private String[] filterLabels;
	private boolean[] filterChecked;
	/**
	 * Package names currently selected, shared by every adapter this activity creates.
	 */
	private Vector<String> whiteList;
	private AdManager adManager;

	@Override public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_app_whitelist);
		dialog = null;

		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

		app = (VolumeApplication)getApplicationContext();
		adManager = app.getAdManager();
		adManager.setup(this, R.string.ad_unit_id_al_a, R.id.llAdSpace, R.string.ad_unit_id_al_i);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		filterLabels = new String[2];
		filterLabels[0] = getString(R.string.show_also_system_apps);
		filterLabels[1] = getString(R.string.show_only_selected_apps);
		filterChecked = new boolean[]{true,false};
		String appWhitelistText = getResources().getString(R.string.p_volume_icon_auto_show_apps_default_value);
		// getString throws if the stored value is not a String; the error is logged and the
		// resource default is kept.
		try {
			appWhitelistText = prefs.getString("app_whitelist", appWhitelistText);
		}
		catch (Exception ex) {
			app.logException("Error reading string shared preferences app_whitelist", ex);
			Log.e("AppWhiteListActivity", "Error getting app list", ex);
		}

		boolean whitelist = prefs.getBoolean("is_whitelist", getResources().getBoolean(R.bool.p_app_list_is_white_default_value));
		// When is_whitelist is false, only the heading changes to the blacklist text; the stored
		// list is read the same way.
		if (!whitelist) {
			TextView tvWishList = (TextView)findViewById(R.id.tvWishList);
			tvWishList.setText(R.string.app_blacklist);
		}

		// The length check keeps an empty preference from becoming one empty name, because
		// "".split gives [""]; "a\tb" gives ["a","b"].
		String[] appNames = appWhitelistText.length() > 0 ? appWhitelistText.split("\t") : new String[0];
		// Copied into a Vector because Arrays.asList returns a fixed-size list that could not take
		// additions or removals.
		whiteList = new Vector<String>(Arrays.asList(appNames));

		listView = (ListView)findViewById(R.id.lvApps);
		appAdapter = new AppListAdapter(app, R.layout.app_list_item, apps, whiteList);
		filteredAdapter = null;
		listView.setAdapter(appAdapter);
		listView.setOnItemClickListener(this);
		// Started after the adapter is attached, so it fills the list on screen; until it ends,
		// appAdapter.isLoading blocks saving and filtering.
		loadTask = new AppLoadTask(appAdapter, getPackageManager(), true, listView, findViewById(R.id.pbLoading), findViewById(R.id.bOK));
		loadTask.execute();
	}

	// salva l'elenco di applicazioni nelle preferenze
	private void saveSelection() {
		app.trackEvent("App", "Selected", whiteList);
		String whitelistString = TextUtils.join("\t", whiteList);
		// commit is synchronous and reports success, so a failed write can be shown to the user
		// and reported.
		boolean saved = prefs.edit().putString("app_whitelist", whitelistString).commit();
		if (saved) {
			app.logPreference("app_whitelist", whitelistString);
		}
		else {
			Toast.makeText(this, R.string.error_saving_app_list, Toast.LENGTH_SHORT).show();
			app.trackEvent("App", "ErrorSaving", whiteList);
			app.reportError(getString(R.string.error_saving_app_list));
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_app_list, menu);

		return true;
	}

	protected void finishIfAllowed() {
		if (adManager.onHome()) {
			finish();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finishIfAllowed();
			return true;
		}
		else if (itemId == R.id.action_more_apps) {
			AppUtils.openMoreApps(this);
			return true;
		}
		else if (itemId == R.id.action_rate_app) {
			// The rate and filter items fall through to the superclass call instead of returning
			// true.
			AppUtils.openRateApp(this, null);
		}
		else if (itemId == R.id.action_filter_apps) {
			if (appAdapter.isLoading()) {
				showStillLoading();
			}
			else {
				showFilterDialog();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handed to the ad manager, whose return value decides
		// whether the event is consumed; repeats go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return adManager.onBackKey();
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persists the selection whenever the system saves state, even without pressing OK.
		saveSelection();
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.cbSelected);
		// Routes a row tap through the checkbox, so tapping the row and tapping the box toggle the
		// same way.
		checkBox.performClick();
	}

	@Override protected void onPause() {
		super.onPause();
		adManager.pause();
		// Clearing the field after dismissal stops a later pause from dismissing the same dialog
		// again.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override protected void onResume() {
		super.onResume();

		// When the ad manager asks to finish, its resources are released before finishing instead
		// of resuming ads.
		if (adManager.shouldFinish()) {
			adManager.destroy();
			finish();
		}
		else {
			adManager.resume();
		}
	}

	@Override protected void onDestroy() {
		adManager.destroy();
		adManager = null;
		super.onDestroy();
	}

	// mostra messaggio informativo per informare che l'elenco di applicazioni non è
	// ancora stato completamente caricato
	protected void showStillLoading() {
		Toast.makeText(this, R.string.still_loading_try_again_later, Toast.LENGTH_SHORT).show();
	}

	// se l'elenco di applicazioni è già caricato lo salva nelle preferenze e invia
	// il comando "a" tramite broadcast; altrimenti restituisce false
	protected boolean trySaveAndSend() {
		if (!appAdapter.isLoading()) {
			saveSelection();
			LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(VolumeService.ACTION_COMMAND).putExtra("cmd", "a"));
			return true;
		}
		else {
			return false;
		}
	}

	public void onOK(View v) {
		// While loading, nothing is saved and the activity stays open, with no message.
		if (trySaveAndSend()) {
			if (adManager.onExit()) {
				finish();
			}
		}
	}

	public void onCancel(View v) {
		// Stops the background load before leaving; the selection is not saved here.
		if (!loadTask.isCancelled()) {
			loadTask.cancel(true);
		}

		if (adManager.onExit()) {
			finish();
		}
	}

	// applica filtro alla lista di applicazioni
	private void applyFilter() {
		// With system apps allowed, the full adapter is the starting point; otherwise the cached
		// non-system adapter is used or built. For example, with filterChecked {false,true},
		// system apps are dropped first and the remaining apps are then narrowed to those in
		// whiteList.
		AppListAdapter shownAdapter = filterChecked[0] ? appAdapter : null;

		// esclude le applicazioni di sistema
		if (shownAdapter == null) {
			if (filteredAdapter == null) {
				ArrayList<AppInfo> filteredApps = new ArrayList<AppInfo>();
				for (int i = 0; i < appAdapter.getCount(); i++) {
					AppInfo app = appAdapter.getItem(i);
					if (app != null && !app.isSystem) {
						filteredApps.add(app);
					}
				}
				// Here app is the VolumeApplication field again, since the loop's AppInfo local is
				// out of scope.
				filteredAdapter = new AppListAdapter(app, R.layout.app_list_item, filteredApps, whiteList);
			}
			shownAdapter = filteredAdapter;
		}

		// mostra solo le applicazioni selezionate
		if (filterChecked[1]) {
			ArrayList<AppInfo> filteredApps = new ArrayList<AppInfo>();
			for (int i = 0; i < shownAdapter.getCount(); i++) {
				AppInfo app = shownAdapter.getItem(i);
				if (app != null && whiteList.contains(app.packageName)) {
					filteredApps.add(app);
				}
			}
			// A new adapter is built each time, because the selection can change between filters.
			shownAdapter = new AppListAdapter(app, R.layout.app_list_item, filteredApps, whiteList);
		}

		listView.setAdapter(shownAdapter);
	}

	// mostra la finestra di dialogo per il filtro delle applicazioni
	private void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog writes each toggle straight into filterChecked, so the listener has nothing
		// to do; the list changes only when OK calls applyFilter.
		builder.setMultiChoiceItems(filterLabels, filterChecked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		});
		builder.setCancelable(false);
		builder.setTitle(R.string.select_filter);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				applyFilter();
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.show();
	}
}
