/*
 * Shows the lines returned by AppUtils.readLogbook in a simple list. The menu can clear the log,
 * send a feedback email, open more apps or open the rating page. Ads are handled by the
 * application's AdManager. It is set up in onCreate and paused and resumed with the activity. It
 * is asked on back, home and OK, and its return values decide whether the activity finishes. When
 * it asks to finish on resume, it is destroyed first.
 */
package it.claudio.chimera.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Mostra il registro degli eventi
 **/
public class ShowLogbookActivity extends Activity {
	private ArrayAdapter<String> logAdapter;
	private AlertDialog dialog;
	private VolumeApplication app;
	private AdManager adManager;

	@Override public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_show_logbook);
		dialog = null;

		app = (VolumeApplication)getApplication();
		adManager = app.getAdManager();
		adManager.setup(this, R.string.ad_unit_id_al_a, R.id.llAdSpace, R.string.ad_unit_id_al_i);

		ListView listView = (ListView)findViewById(R.id.lvEvents);
		// The log is read once here; later changes to the file are not shown unless the activity
		// is recreated.
		logAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, AppUtils.readLogbook(this));
		listView.setAdapter(logAdapter);
	}

	@Override protected void onPause() {
		super.onPause();
		adManager.pause();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override protected void onResume() {
		super.onResume();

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

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_logbook, menu);

		return true;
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
			AppUtils.openRateApp(this, null);
		}
		else if (itemId == R.id.action_clear) {
			// Both the file and the adapter are cleared, so the list empties at once without
			// reading the file again.
			AppUtils.deleteLogFile(this);
			logAdapter.clear();
		}
		else if (itemId == R.id.action_send_me_an_email) {
			AppUtils.sendFeedbackEmail(this);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only the first back press goes to the ad manager, whose result decides whether the
			// key is consumed.
			return adManager.onBackKey();
        }

        return super.onKeyDown(keyCode, event);
    }

	public void onOK(View v) {
		// Finishes only when the ad manager allows it; otherwise the activity stays open.
		if (adManager.onExit()) {
			finish();
		}
	}

	protected void finishIfAllowed() {
		if (adManager.onHome()) {
			finish();
		}
	}
}
