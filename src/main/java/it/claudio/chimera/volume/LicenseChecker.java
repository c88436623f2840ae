/*
 * Static checks for install source and overlay permission, plus yes/no dialogs whose two buttons
 * report to one listener. The three showDialog overloads differ only in whether title and message
 * are strings or resource ids and whether the button labels are given; all of them build the
 * dialog through show.
 */
package it.claudio.chimera.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;

public final class LicenseChecker {

    private LicenseChecker() {
    }

    /**
     * The app-store licence: true only when the store app installed this package.
     */
    public static boolean isLicensed(Context context) {
        try {
            // Calling equals on the constant handles a null installer, which a sideloaded install
            // reports, by returning false.
            return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 the overlay permission is granted at install time, so only newer devices
        // consult Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void showDialog(Activity activity, String title, String message, int icon, DialogInterface.OnClickListener listener) {
        show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message), icon,
                ResourceIds.StringResources.yes, ResourceIds.StringResources.no, listener);
    }

    public static void showDialog(Activity activity, int title, int message, int icon, DialogInterface.OnClickListener listener) {
        // The resource-id form without button labels defaults them to yes and no.
        showDialog(activity, title, message, icon, ResourceIds.StringResources.yes, ResourceIds.StringResources.no, listener);
    }

    public static void showDialog(Activity activity, int title, int message, int icon, int positive, int negative, DialogInterface.OnClickListener listener) {
        show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message), icon, positive, negative, listener);
    }

    /**
     * Both buttons go to the listener, which tells them apart by which.
     */
    private static void show(AlertDialog.Builder builder, int icon, int positive, int negative, DialogInterface.OnClickListener listener) {
        builder.setIcon(icon)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }
}
