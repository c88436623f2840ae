/*
 * Static helpers: choosing the audio stream the volume keys affect, reading the version code, a
 * text logbook in the app's private files directory, drawing the volume bar bitmap, checking
 * accessibility and running-service state, and opening uninstall, store and mail screens. The
 * logbook methods are synchronized on the class, so append, read and delete of the one file never
 * overlap. logFormatted and logError write through appendLogbook, and sendFeedbackEmail reads the
 * logbook back.
 */
package it.claudio.chimera.volume;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AppUtils {
    private static final String TAG = "AppUtils";
    private static final String LOGBOOK_FILE = "logbook.txt";

    public static final boolean isHoneycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public static final boolean isJellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    // The wearable data layer starts with Android 4.3.
    public static final boolean isJellyBeanMr2OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    public static final boolean isLollipopMr1OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    private AppUtils() {
    }

    /**
     * The stream the volume keys act on now: voice call in a call, ring while ringing, else music.
     */
    public static int getAudioStreamType(AudioManager audioManager) {
        // MODE_IN_COMMUNICATION is grouped with MODE_IN_CALL; any other mode, including
        // MODE_NORMAL, falls through to music.
        switch (audioManager.getMode()) {
            case AudioManager.MODE_IN_CALL:
            case AudioManager.MODE_IN_COMMUNICATION:
                return AudioManager.STREAM_VOICE_CALL;
            case AudioManager.MODE_RINGTONE:
                return AudioManager.STREAM_RING;
            default:
                return AudioManager.STREAM_MUSIC;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static File getLogbookFile(Context context) {
        return new File(context.getFilesDir(), LOGBOOK_FILE);
    }

    /**
     * Appends one timestamped line to the logbook file.
     */
    public static synchronized void appendLogbook(Context context, String line) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            // true opens the file in append mode, so earlier entries are kept and the file is
            // created on first use.
            Writer writer = new FileWriter(getLogbookFile(context), true);
            try {
                // Newlines inside line become spaces, so each entry stays one physical line and
                // readLogbook returns one element per entry; for example, "a\nb" is stored as the
                // time, a space, then "a b".
                writer.write(time + " " + line.replace('\n', ' ') + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Write failures go only to the system log; the caller is never told the entry was
            // lost.
            Log.e(TAG, "appendLogbook", e);
        }
    }

    public static synchronized List<String> readLogbook(Context context) {
        List<String> lines = new ArrayList<String>();
        File file = getLogbookFile(context);
        // A missing file gives an empty list; a read error keeps whatever lines were read before
        // it.
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "readLogbook", e);
            }
        }
        return lines;
    }

    public static synchronized void deleteLogFile(Context context) {
        // The result of delete is ignored, so deleting a file that does not exist does nothing.
        getLogbookFile(context).delete();
    }

    public static void logFormatted(Context context, String tag, int a, int b, int c) {
        // For example, tag "V" with 3, 7 and 15 is stored as "V 3 7 15".
        appendLogbook(context, tag + " " + a + " " + b + " " + c);
    }

    public static void logError(Context context, String message, Throwable t) {
        // With a throwable, the entry is the message, a space and the throwable's toString; a null
        // throwable stores the message alone.
        appendLogbook(context, t == null ? message : message + " " + t);
    }

    /**
     * The side bar picture: bgColor with the lower volume/max part in color, both with alpha.
     */
    public static Bitmap createVolumeBitmap(int volume, int max, int alpha, int color, int bgColor) {
        // One pixel wide and max pixels tall, one row per volume step; max must be positive, since
        // createBitmap rejects a zero height.
        Bitmap bitmap = Bitmap.createBitmap(1, max, Bitmap.Config.ARGB_8888);
        int fg = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        int bg = Color.argb(alpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        for (int y = 0; y < max; y++) {
            // Rows count from the top, so the filled part sits at the bottom: volume 3 of max 10
            // paints rows 0 to 6 in bg and rows 7 to 9 in fg.
            bitmap.setPixel(0, y, y < max - volume ? bg : fg);
        }
        return bitmap;
    }

    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> service) {
        // The setting is a colon-separated list of flattened component names, or null when none is
        // enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName expected = new ComponentName(context, service);
        if (enabled != null) {
            for (String name : TextUtils.split(enabled, ":")) {
                // Comparing ComponentName objects rather than strings accepts both the short and
                // the full class form; an entry that fails to parse gives null and never matches.
                if (expected.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Class<?> service, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the class name is compared, not the package; Integer.MAX_VALUE asks for every entry
        // the system reports.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public static void openUninstallPage(Context context, String packageName) {
        // ACTION_DELETE on a package: URI opens the system uninstall prompt for that package.
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    /**
     * Searches the store for the apps published under this package's prefix.
     */
    public static void openMoreApps(Context context) {
        String packageName = context.getPackageName();
        // The prefix is everything before the last dot; for example, a.b.app gives a.b.
        String publisher = packageName.substring(0, packageName.lastIndexOf('.'));
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + publisher)));
    }

    public static void openRateApp(Context context, String packageName) {
        // A null packageName rates this app itself.
        String id = packageName != null ? packageName : context.getPackageName();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
    }

    /**
     * Opens the mail apps with the logbook in the body.
     */
    public static void sendFeedbackEmail(Context context) {
        String body = context.getString(ResourceIds.StringResources.email_body) + "\n" + TextUtils.join("\n", readLogbook(context));
        // ACTION_SENDTO with a bare mailto: URI leaves the recipient empty, and only apps that
        // handle mailto are offered in the chooser.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(ResourceIds.StringResources.app_name))
                .putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, context.getString(ResourceIds.StringResources.send_email)));
    }
}
