package it.claudio.chimera.volume;

import android.app.Application;
import android.util.Log;

/**
 * Analytics and crash reporting are not rebuilt: events go to the local log, errors to the local
 * log and, when the logbook is on, to the logbook.
 */
public class VolumeApplication extends Application {
    private static final String TAG = "VolumeApplication";

    public AdManager getAdManager() {
        // A new AdManager each call; callers get no shared one.
        return new AdManager();
    }

    /**
     * The free edition is the one published as com.example.virtualvolume.
     */
    public boolean isFreeVersion() {
        // The package name alone decides the edition, so any other id counts as not free.
        return "com.example.virtualvolume".equals(getPackageName());
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logEvent(String category, String action) {
        log(category + " " + action);
    }

    public void logPreference(String key, String value) {
        log("P " + key + " " + value);
    }

    public void trackEvent(String category, String action, Object label) {
        log(category + " " + action + " " + label);
    }

    public void logError(String message, Throwable t) {
        reportError(message, t);
    }

    public void logException(String message, Throwable t) {
        reportError(message, t);
    }

    public void reportError(String message) {
        reportError(message, null);
    }

    public void reportError(String message, Throwable t) {
        Log.e(TAG, message, t);
        // Read on each error, so turning the logbook on or off takes effect at once.
        if (VolumePreferences.isLogbookEnabled(this)) {
            AppUtils.logError(this, message, t);
        }
    }

    public void sendCrashReport() {
        // Nothing is thrown. The exception is only reported.
        reportError("Crash report", new CrashTestException());
    }
}
