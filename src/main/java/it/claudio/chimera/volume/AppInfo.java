/*
 * Holds one installed app's label, package, icon, install time and flags. As a Comparator it sorts
 * apps by label while ignoring case, so "apple" sorts before "Banana".
 */
package it.claudio.chimera.volume;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public final class AppInfo implements Comparator<AppInfo> {
    public String label = "";
    public String packageName = "";
    public Drawable icon = null;
    public long installTime = 0;
    public boolean isSystem = false;
    public boolean isSelected = false;

    public final int compareByLabel(AppInfo lhs, AppInfo rhs) {
        return lhs.label.compareToIgnoreCase(rhs.label);
    }

    @Override
    public int compare(AppInfo lhs, AppInfo rhs) {
        return compareByLabel(lhs, rhs);
    }

}
