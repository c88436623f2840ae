/*
 * Dialog helpers for a stored yes/no consent and a licence notice. showConsentDialog either
 * replays a stored acceptance at once or shows a dialog that can't be cancelled. Both routes go
 * through setConsent, which writes the boolean to the default SharedPreferences and then calls the
 * listener.
 */
package it.claudio.chimera.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

public final class DialogUtils {

    public interface ConsentListener {
        void onConsentChanged(boolean accepted);
    }

    private DialogUtils() {
    }

    /**
     * Asks for consent unless it was already given. The answer is stored under key and handed to
     * the activity, which must be a ConsentListener. Returns null when nothing is shown.
     */
    public static Dialog showConsentDialog(final Activity activity, final String key, int titleRes, int messageRes) {
        // The cast comes first, so an activity that is not a ConsentListener throws
        // ClassCastException even when consent is already stored.
        final ConsentListener listener = (ConsentListener) activity;
        // Only a stored true skips the dialog; a stored decline (false) asks again, and the
        // listener hears true on every later call.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false)) {
            markConsentGiven(activity, listener, key);
            return null;
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One handler serves both buttons: positive stores true and negative stores false.
                setConsent(activity, listener, key, which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        // Not cancelable, so back or an outside tap can't dismiss the dialog without an answer
        // being stored.
        return new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(ResourceIds.StringResources.accept, onClick)
                .setNegativeButton(ResourceIds.StringResources.decline, onClick)
                .show();
    }

    public static void markConsentGiven(Context context, ConsentListener listener, String key) {
        setConsent(context, listener, key, true);
    }

    private static void setConsent(Context context, ConsentListener listener, String key, boolean accepted) {
        // commit writes synchronously, so the value is on disk before the listener runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, accepted).commit();
        listener.onConsentChanged(accepted);
    }

    public static void showLicenses(Activity activity, String title) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("AndroidX LocalBroadcastManager\nApache License, Version 2.0")
                .setPositiveButton(ResourceIds.StringResources.ok, null)
                .show();
    }
}
