/*
 * Builds the list of installed packages on a background thread and hands it to an AppListAdapter
 * on the main thread. onPreExecute hides the list, shows the progress view and disables the OK
 * button. doInBackground turns each PackageInfo into an AppInfo and sorts them with an AppInfo
 * instance as the Comparator. onPostExecute fills the adapter and then reverses those UI changes.
 */
package it.claudio.chimera.volume;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the installed apps off the main thread and fills the adapter with them, sorted by label.
 * The adapter reads as loading until the list is in place.
 */
public class AppLoadTask extends AsyncTask<Void, Void, List<AppInfo>> {
    private final AppListAdapter adapter;
    private final PackageManager packageManager;
    private final boolean checkable;
    private final ListView listView;
    private final View progress;
    private final View okButton;

    public AppLoadTask(AppListAdapter adapter, PackageManager packageManager, boolean checkable, ListView listView, View progress, View okButton) {
        this.adapter = adapter;
        this.packageManager = packageManager;
        this.checkable = checkable;
        this.listView = listView;
        this.progress = progress;
        this.okButton = okButton;
    }

    @Override
    protected void onPreExecute() {
        adapter.setLoading(true);
        listView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
    }

    @Override
    protected List<AppInfo> doInBackground(Void... params) {
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            AppInfo app = new AppInfo();
            app.packageName = packageInfo.packageName;
            app.installTime = packageInfo.firstInstallTime;
            // A package without ApplicationInfo keeps the AppInfo defaults for label and isSystem
            // but is still listed.
            if (applicationInfo != null) {
                app.label = applicationInfo.loadLabel(packageManager).toString();
                // isSystem is true when the FLAG_SYSTEM bit (0x1) is set; for example, flags 0x81
                // has that bit and counts as system.
                app.isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            }
            apps.add(app);
        }
        Collections.sort(apps, new AppInfo());
        return apps;
    }

    @Override
    protected void onPostExecute(List<AppInfo> apps) {
        // Checkability is set before the rows are added, and loading is cleared last, so once the
        // adapter stops reporting loading, its rows and the OK button are already in place.
        adapter.setCheckable(checkable);
        adapter.addAll(apps);
        listView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        okButton.setEnabled(true);
        adapter.setLoading(false);
    }
}
