/*
 * Robolectric tests for the whitelist screen against four fake packages, one of them flagged as
 * system. The AsyncTask executor is replaced with a queue, so loading stays pending until
 * runBackground; a test can therefore act while the list is still loading and then finish the load
 * on demand. labels and clickRow read and click rows through the ListView's adapter.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppWhiteListActivityTest {
    private Application app;
    private final List<Runnable> background = new ArrayList<Runnable>();

    @Before
    public void setUp() throws Exception {
        app = Host.newProcess();
        install("com.example.game", "Game", 0);
        install("com.example.mail", "Mail", 0);
        install("com.example.notes", "Notes", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        // Every AsyncTask in the process now only queues its work; nothing runs in the background
        // until runBackground.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                background.add(command);
            }
        });
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void runBackground() {
        // Runs the jobs one at a time and idles the main looper after each so onPostExecute runs;
        // any task queued by a result is picked up by the same loop.
        while (!background.isEmpty()) {
            background.remove(0).run();
            Host.idle();
        }
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((AppInfo) list.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    private static void clickRow(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equals(((AppInfo) adapter.getItem(i)).label)) {
                // The row view is built fresh for the click, and every row carrying the label is
                // clicked.
                list.performItemClick(adapter.getView(i, null, list), i, i);
            }
        }
    }

    @Test
    public void checkFilterAndSaveReloadsTheService() {
        Host.startService();
        AppWhiteListActivity activity = Robolectric.setupActivity(AppWhiteListActivity.class);
        // The menu is used before runBackground, so the filter must refuse with the still-loading
        // toast.
        shadowOf(activity).clickMenuItem(R.id.action_filter_apps);
        assertEquals(app.getString(R.string.still_loading_try_again_later), ShadowToast.getTextOfLatestToast());

        runBackground();
        ListView list = (ListView) activity.findViewById(R.id.lvApps);
        // The four installed labels plus the app under test, shown as Volume, in label order.
        assertEquals("[Game, Mail, Notes, System, Volume]", labels(list).toString());
        clickRow(list, "Game");
        clickRow(list, "System");

        shadowOf(activity).clickMenuItem(R.id.action_filter_apps);
        Host.idle();
        ShadowAlertDialog filter = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Items 0 and 1 of the filter list are clicked before confirming, after which only Game
        // remains shown.
        filter.clickOnItem(0);
        filter.clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("[Game]", labels(list).toString());

        activity.onOK(null);
        Host.idle();
        // Checked packages are saved tab-separated, and System is included even though the filter
        // hid its row.
        assertEquals("com.example.game\tcom.example.system", Host.prefs().getString("app_whitelist", null));
        // The shared VolumePreferences instance already holds the new whitelist after the save.
        assertTrue(VolumePreferences.getInstance().whitelist.contains("com.example.game"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelLeavesWithoutSaving() {
        AppWhiteListActivity activity = Robolectric.setupActivity(AppWhiteListActivity.class);
        runBackground();
        clickRow((ListView) activity.findViewById(R.id.lvApps), "Mail");
        activity.onCancel(null);
        assertTrue(activity.isFinishing());
        // Cancel leaves the key absent rather than empty.
        assertFalse(Host.prefs().contains("app_whitelist"));
    }
}
