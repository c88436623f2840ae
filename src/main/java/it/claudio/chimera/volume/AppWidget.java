/*
 * Home-screen widget that shows the music stream volume, either as a rounded percentage or as
 * current/max, with mute, down and up buttons. updateWidget reads the current AudioManager values
 * and the show_volume_in_percentage preference to build the RemoteViews. It then wires each button
 * and the volume text to a PendingIntent that starts VIS with a one-letter action, which VIS
 * rebroadcasts inside the app. onUpdate redraws each widget id it is given.
 */
package it.claudio.chimera.volume;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class AppWidget extends AppWidgetProvider {

    public static PendingIntent buildServiceIntent(Context context, int requestCode, String action, Class<?> serviceClass) {
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras. Request
        // codes 1 to 4 together with distinct actions keep the four click targets apart.
        return PendingIntent.getService(context, requestCode, new Intent(context, serviceClass).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        boolean percentage = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_volume_in_percentage", context.getResources().getBoolean(R.bool.p_show_volume_in_percentage_default_value));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (percentage) {
            // Integer percentage rounded to the nearest value by adding half the maximum before
            // dividing. For example, volume 7 of 15 gives (700 + 7) / 15 = 47, where plain
            // truncation would give 46.
            volume = (100 * volume) + (volumeMax / 2);
            volume /= volumeMax;
            views.setTextViewText(R.id.percent, context.getString(R.string.volume_n, volume));
        } else {
            views.setTextViewText(R.id.percent, context.getString(R.string.volume__n, volume, volumeMax));
        }

        views.setImageViewBitmap(R.id.muteButton, VolumeService.loadTintedBitmap(context, R.drawable.ic_volume_off_white));
        views.setImageViewBitmap(R.id.downButton, VolumeService.loadTintedBitmap(context, R.drawable.ic_volume_down_white));
        views.setImageViewBitmap(R.id.upButton, VolumeService.loadTintedBitmap(context, R.drawable.ic_volume_up_white));

        views.setOnClickPendingIntent(R.id.muteButton, buildServiceIntent(context, 4, "m", VIS.class));
        views.setOnClickPendingIntent(R.id.downButton, buildServiceIntent(context, 3, "d", VIS.class));
        views.setOnClickPendingIntent(R.id.upButton, buildServiceIntent(context, 2, "u", VIS.class));
        views.setOnClickPendingIntent(R.id.percent, buildServiceIntent(context, 1, "p", VIS.class));

        // Sends the finished views for this one widget id; onUpdate calls this once per id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

}
