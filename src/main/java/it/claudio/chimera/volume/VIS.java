/*
 * IntentService that handles each start intent on its worker thread, one at a time. It logs the
 * action when the logbook is on, then forwards the action as the cmd extra of an app-local
 * "command" broadcast. These actions are the letters set on the widget buttons.
 */
package it.claudio.chimera.volume;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class VIS extends IntentService {

    public VIS() {
        super("VIS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Context cx = getApplicationContext();
            if (VolumePreferences.isLogbookEnabled(cx)) {
                AppUtils.appendLogbook(cx, "VIS " + intent.getAction());
            }
            LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("command").putExtra("cmd", intent.getAction()));
        }
    }

}
