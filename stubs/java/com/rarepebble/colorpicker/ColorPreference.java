/*
 * Keeps an ARGB colour as a persisted int and shows it as eight-digit hex in the summary, with
 * black shown as #FF000000. A click edits it by typing any value that Color.parseColor accepts.
 */
package com.rarepebble.colorpicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the colour picker library's preference, which no registry serves: it holds an int
 * colour and a click opens a dialog to enter it as hex (#AARRGGBB or #RRGGBB).
 */
public class ColorPreference extends Preference {
    private int color;

    public ColorPreference(Context context) {
        super(context);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
        setSummary(toHex(color));
    }

    @Override
    protected void onClick() {
        final EditText input = new EditText(getContext());
        input.setText(toHex(color));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int newColor = Color.parseColor(input.getText().toString().trim());
                            if (callChangeListener(newColor)) {
                                onValueChanged(newColor);
                            }
                        } catch (IllegalArgumentException e) {
                            // not a colour: the old one stays
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Stores a colour given by the code.
     */
    public void onValueChanged(int value) {
        color = value;
        persistInt(value);
        setSummary(toHex(value));
    }

    private static String toHex(int color) {
        return String.format("#%08X", color);
    }
}
