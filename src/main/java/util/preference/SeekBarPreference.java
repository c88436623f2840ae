/*
 * The value lives in a field and in SharedPreferences through persistInt. onSetInitialValue loads
 * it. onBindView copies value, max and enabled state onto the layout's seek bar each time the row
 * is bound, and setMax and setValue call notifyChanged to trigger a rebind.
 */
package util.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import it.claudio.chimera.volume.ResourceIds;

/**
 * An int preference shown as a seek bar from 0 to max. A move by the user goes through the change
 * listener first and is stored only when the listener accepts it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableResources.SeekBarPreference);
        // Without a max attribute, the range is 0 to 100.
        max = a.getInt(ResourceIds.StyleableResources.SeekBarPreference_max, 100);
        a.recycle();
        setLayoutResource(ResourceIds.LayoutResources.preference_widget_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field (0 on a new instance) is the fallback if nothing is
        // stored; otherwise the XML default is taken and not written here.
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(ResourceIds.IdResources.seekbar);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        notifyChanged();
    }

    /**
     * Unlike a drag, setValue skips callChangeListener and stores the value unconditionally.
     */
    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored, which keeps
        // the reset below from looping.
        if (fromUser && progress != value) {
            if (callChangeListener(progress)) {
                value = progress;
                persistInt(progress);
            } else {
                // A rejected move snaps the bar back: with value 40, a drag to 55 that the
                // listener rejects returns the bar to 40, and nothing is stored.
                seekBar.setProgress(value);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
