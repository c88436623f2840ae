/*
 * One Robolectric test shares a single service instance across every launcher activity. It creates
 * the service first and registers its binder, so later bindService calls resolve to it. Then, for
 * each activity the package manager resolves, it resumes the activity, drains the main looper,
 * forwards matching service starts, prints texts through printTexts, renders the window to a PNG
 * and destroys the activity before moving to the next. The service is destroyed last.
 */
package it.claudio.chimera.volume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app, with Robolectric as the host: the Application is created,
 * each launcher activity of the manifest is started as Android would, the service those screens
 * start and bind is created and bound, and each screen's texts are printed and its picture saved
 * under target/start/. No preference, permission or licence is set here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    /**
     * Native graphics mode makes decor.draw produce real pixels, and the screen qualifier gives
     * the decor a fixed size to draw at.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        // The settings screen starts and binds the volume service; the system creates it first.
        Class<? extends Service> serviceClass = VolumeService.getServiceClass(app).asSubclass(Service.class);
        // create() runs only onCreate; onStartCommand is delivered later, and only when an
        // activity starts the service.
        ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create();
        Intent serviceIntent = new Intent(app, serviceClass);
        // Maps this exact intent to the service's binder, so a bindService from an activity
        // connects to the instance created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, serviceClass), service.get().onBind(serviceIntent));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        File dir = new File("target/start");
        dir.mkdirs();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Each class is loaded by name and cast, so the test fails if a launcher entry names a
            // class that is not an Activity.
            Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass,
                    new Intent(launcher).setClassName(app, info.activityInfo.name)).setup();
            // Runs the work posted during setup before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every recorded startService call; only intents equal to serviceIntent under
            // filterEquals reach the service, as startCommand with flags 0 and startId 1, and the
            // others are dropped.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (serviceIntent.filterEquals(started)) {
                    service.startCommand(0, 1);
                }
            }
            Activity activity = controller.get();
            System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
            View decor = activity.getWindow().getDecorView();
            printTexts(decor, "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may already be dismissed, so only a showing one is printed.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                printTexts(dialog.getWindow().getDecorView(), "    ");
            }
            File png = new File(dir, activityClass.getSimpleName() + ".png");
            // createBitmap throws on a zero size, so this relies on setup having laid out the
            // decor.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            OutputStream out = new FileOutputStream(png);
            try {
                // PNG is lossless, so the quality 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("  picture: " + png.getPath());
            // Tearing down before the next activity keeps only one screen alive at a time against
            // the shared service.
            controller.pause().stop().destroy();
        }
        service.destroy();
    }

    /** Prints the texts a screen shows; a list prints every item of its adapter. */
    private static void printTexts(View view, String indent) {
        // A view that is gone or invisible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                printTexts(adapter.getView(i, null, list), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
