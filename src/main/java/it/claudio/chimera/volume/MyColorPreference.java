/*
 * Library color-picker preference that also implements ValueListener and adds no code. The
 * AttributeSet constructor is the one used when it is inflated from preference XML.
 */
package it.claudio.chimera.volume;

import android.content.Context;
import android.util.AttributeSet;

import com.rarepebble.colorpicker.ColorPreference;

public class MyColorPreference extends ColorPreference implements ValueListener {

    public MyColorPreference(Context context) {
        super(context);
    }

    public MyColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
