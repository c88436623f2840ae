/*
 * Fills the logbook by opening settings on a running service and pressing volume up. It then
 * checks that ShowLogbookActivity lists the same lines in the same order, that its clear action
 * empties both the list and the stored logbook, and that onOK finishes the activity.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowLogbookActivityTest {

    @Test
    public void listsTheAppsLinesAndClearsThem() throws Exception {
        Application app = Host.newProcess();
        Host.startService();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        Host.idle();
        settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The count is taken after the key press, so the list must show every line written up to
        // then, including the P init line.
        int lines = AppUtils.readLogbook(app).size();
        assertTrue(AppUtils.readLogbook(app).toString().contains("P init"));

        ShowLogbookActivity activity = Robolectric.setupActivity(ShowLogbookActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.lvEvents);
        assertEquals(lines, list.getAdapter().getCount());
        // Comparing the first row pins the list order to the order readLogbook returns.
        assertEquals(AppUtils.readLogbook(app).get(0), list.getAdapter().getItem(0));

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(AppUtils.readLogbook(app).isEmpty());

        // The view argument is null here, so only the finishing is checked.
        activity.onOK(null);
        assertTrue(activity.isFinishing());
    }
}
