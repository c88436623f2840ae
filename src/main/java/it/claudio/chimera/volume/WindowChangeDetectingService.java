/*
 * Accessibility service that reports which app and window come to the front. onServiceConnected
 * limits it to window-state-changed events. Each such event is forwarded as an app-local
 * "activity" broadcast carrying the class name as cc and the package name as cp.
 */
package it.claudio.chimera.volume;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/**
 * Monitor the currently running app
 */
public class WindowChangeDetectingService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Capture only window change events
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("activity").putExtra("cc", event.getClassName()).putExtra("cp", event.getPackageName()));
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // A fresh info object replaces any configuration declared elsewhere once setServiceInfo is
        // called.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        // We are interested in only window changes
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exists only from Jelly Bean on, so it is set behind
            // the version check.
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }

        // Set the service configuration
        this.setServiceInfo(info);
    }
}
