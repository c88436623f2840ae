/*
 * Preference type whose four constructors each pass their arguments unchanged to BasePreference,
 * matching the standard Preference constructor forms. The four-argument form is marked for
 * Lollipop, the API level that added defStyleRes.
 */
package it.claudio.chimera.volume;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * Preference personalizzata dell'applicazione
 **/
public class MyPreference extends it.claudio.chimera.preference.BasePreference {
	public MyPreference(Context context) {
		super(context);
	}

	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MyPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
