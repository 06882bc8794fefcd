// Stand-in for androidx.preference.SeekBarPreference: an int from 0 to android:max, set with a
// slider in a dialog.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Clicking opens a separate SeekBar here, while androidx draws its slider inline in the row.
 */
public class SeekBarPreference extends Preference {
    private final int max;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = attrs.getAttributeIntValue(ANDROID, "max", 100);
    }

    int getValue() {
        return store().getInt(p, defaultValue == null ? 0 : Integer.parseInt(defaultValue));
    }

    @Override
    CharSequence getSummary() {
        return String.valueOf(getValue());
    }

    @Override
    void onClick() {
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setProgress(getValue());
        edit(bar, () -> store().edit().putInt(p, bar.getProgress()).apply());
    }
}
