/*
 * Adapter that shows installed apps as rows with an icon, a label, a package name and a checkbox,
 * and keeps the shared selectedPackages vector in step with the checkboxes. getView rebinds each
 * recycled row and tags its checkbox with the package name. onCheckedChanged reads that tag to add
 * or remove the package. When the adapter is disabled, it instead shows a message and undoes the
 * click.
 */
package it.claudio.chimera.volume;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

public class AppListAdapter extends ArrayAdapter<AppInfo> implements CompoundButton.OnCheckedChangeListener {
    private PackageManager packageManager;
    private VolumeApplication app;
    /**
     * Package names of the checked rows. The caller's vector is stored by reference, so the caller
     * sees every add and remove made here.
     */
    private Vector<String> selectedPackages;
    private boolean enabled;
    private boolean checkable;
    private boolean loading;

    public AppListAdapter(VolumeApplication app, int textViewResourceId, List<AppInfo> objects, Vector<String> selectedPackages) {
        super(app, textViewResourceId, R.id.tvName, objects);
        this.app = app;
        this.packageManager = app.getPackageManager();
        this.selectedPackages = selectedPackages;
        this.enabled = true;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or recycles the row and fills tvName, the text view id given to
        // the constructor, with the item's toString. The label set below replaces that text.
        View row = super.getView(position, convertView, parent);

        TextView name = (TextView) row.findViewById(R.id.tvName);
        TextView packageName = (TextView) row.findViewById(R.id.tvPackage);
        ImageView appIcon = (ImageView) row.findViewById(R.id.ivIcon);
        CheckBox cbSelected = (CheckBox) row.findViewById(R.id.cbSelected);

        AppInfo appInfo = getItem(position);

        appIcon.setTag(appInfo.packageName);
        AppIconTask.load(this.packageManager, this.app, appInfo, appIcon, row.findViewById(R.id.pbLoading));
        name.setText(appInfo.label);
        packageName.setText(appInfo.packageName);
        // The listener is detached before the state is set. Otherwise rebinding a recycled row
        // would fire onCheckedChanged and change the selection for the wrong package. It is
        // attached again afterward.
        cbSelected.setOnCheckedChangeListener(null);
        cbSelected.setChecked(selectedPackages.contains(appInfo.packageName));
        cbSelected.setTag(appInfo.packageName);
        cbSelected.setOnCheckedChangeListener(this);
        cbSelected.setEnabled(enabled);

        return row;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (enabled) {
            String packageName = (String) buttonView.getTag();
            if (isChecked) {
                selectedPackages.add(packageName);
            } else {
                // Vector.remove drops only the first matching entry, so a package added twice
                // would stay selected.
                selectedPackages.remove(packageName);
            }
        } else {
            Toast.makeText(getContext(), R.string.enable_the_feature_first, Toast.LENGTH_SHORT).show();
            // The click is reverted with the listener detached. Otherwise the undo would call this
            // method again and show a second toast.
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);
        }
    }
}
