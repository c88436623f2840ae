/*
 * On each received broadcast, appends the action to the logbook when it is enabled, first deleting
 * the old log if that option is set. It then calls VolumeService.updateServiceState with false.
 */
package it.claudio.chimera.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BCR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (VolumePreferences.isLogbookEnabled(context)) {
            if (VolumePreferences.isLogbookDobEnabled(context)) {
                AppUtils.deleteLogFile(context);
            }
            AppUtils.appendLogbook(context, "BCR " + intent.getAction());
        }
        VolumeService.updateServiceState(context, false);
    }
}
