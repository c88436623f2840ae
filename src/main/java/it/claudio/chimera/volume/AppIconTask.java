/*
 * Shows an app icon in a list row, taking it from the AppInfo cache when present and otherwise
 * fetching it from the PackageManager on a background thread. load is the entry point. The task it
 * starts writes the result back into the shared AppInfo, so later binds skip the fetch, and puts
 * it on screen only if the ImageView's tag still equals the package name.
 */
package it.claudio.chimera.volume;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

/**
 * Loads an app icon off the main thread once and keeps it in the AppInfo. A recycled row whose
 * ImageView now shows another package is left alone.
 */
public class AppIconTask extends AsyncTask<Void, Void, Drawable> {
    private final PackageManager packageManager;
    private final VolumeApplication app;
    private final AppInfo appInfo;
    private final ImageView imageView;
    private final View progress;

    private AppIconTask(PackageManager packageManager, VolumeApplication app, AppInfo appInfo, ImageView imageView, View progress) {
        this.packageManager = packageManager;
        this.app = app;
        this.appInfo = appInfo;
        this.imageView = imageView;
        this.progress = progress;
    }

    public static void load(PackageManager packageManager, VolumeApplication app, AppInfo appInfo, ImageView imageView, View progress) {
        if (appInfo.icon != null) {
            imageView.setImageDrawable(appInfo.icon);
            progress.setVisibility(View.GONE);
        } else {
            // Clearing the old drawable keeps a recycled row from showing the previous app's icon
            // while the spinner runs.
            imageView.setImageDrawable(null);
            progress.setVisibility(View.VISIBLE);
            new AppIconTask(packageManager, app, appInfo, imageView, progress).execute();
        }
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        try {
            return packageManager.getApplicationIcon(appInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A package removed since the list was built lands here: the error is reported and the
            // platform's default icon is used, so the result is never empty.
            app.logException("Icon of " + appInfo.packageName, e);
            return packageManager.getDefaultActivityIcon();
        }
    }

    @Override
    protected void onPostExecute(Drawable icon) {
        appInfo.icon = icon;
        // The caller must tag the ImageView with the package name before calling load; with no tag
        // or another package's tag, the icon is only cached.
        if (appInfo.packageName.equals(imageView.getTag())) {
            imageView.setImageDrawable(icon);
            progress.setVisibility(View.GONE);
        }
    }
}
