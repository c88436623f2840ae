/*
 * Screen that lists the logbook lines returned by AppUtils.readLogbook in a simple
 * one-line-per-row list and offers menu actions to clear the logbook, rate the app, open more apps
 * or send feedback. The adapter built in onCreate is the only in-memory copy of the entries, so
 * the clear action empties both the log file and the adapter.
 */
package it.claudio.chimera.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LogbookActivity extends Activity {
	private ArrayAdapter<String> eventsAdapter;
	private AlertDialog logDialog;
	
	protected void closeActivity() {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceIds.LayoutResources.activity_show_logbook);

		logDialog = null;
		
		ListView lvEvents = (ListView)findViewById(ResourceIds.IdResources.lvEvents);
		// The adapter is kept in a field so the clear action can empty the visible list without
		// reading the file again.
		eventsAdapter = new ArrayAdapter<String>(
				this, 
				android.R.layout.simple_list_item_1, 
				android.R.id.text1, 
				AppUtils.readLogbook(this)); 
		lvEvents.setAdapter(eventsAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(ResourceIds.MenuResources.menu_logbook, menu);
		return true;
	}

	/**
	 * Takes a View so it can serve as a button click handler; it only finishes the activity.
	 */
	public void onOK(View button) {
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		int id = item.getItemId();
		// Home and "more apps" return true directly; every other item falls through to the
		// superclass, whose result is returned.
		if (id == android.R.id.home) {
			closeActivity();
		} else if (id == ResourceIds.IdResources.action_more_apps) {
			AppUtils.openMoreApps(this);
		} else {
			if (id == ResourceIds.IdResources.action_rate_app) {
				AppUtils.openRateApp(this, null);
			} else if (id == ResourceIds.IdResources.action_clear) {
				// The file is deleted first and then the adapter is cleared, so the screen shows
				// an empty list right away.
				AppUtils.deleteLogFile(this);
				eventsAdapter.clear();
			} else if (id == ResourceIds.IdResources.action_send_me_an_email) {
				AppUtils.sendFeedbackEmail(this);
			}
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A dialog left open past onPause would outlive its window, so it is dismissed and the
		// reference dropped here.
		if (logDialog != null) {
			logDialog.dismiss();
			logDialog = null;
		}
	}
}
