// Stand-in for androidx.preference.CheckBoxPreference: a boolean that a click turns over.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends Preference {
    private final String summaryOn, summaryOff;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        summaryOn = text(attrs, "summaryOn");
        summaryOff = text(attrs, "summaryOff");
    }

    boolean isChecked() {
        return store().getBoolean(p, Boolean.parseBoolean(defaultValue));
    }

    @Override
    CharSequence getSummary() {
        return isChecked() ? summaryOn : summaryOff;
    }

    @Override
    void onClick() {
        // No change listener can veto the toggle here, unlike androidx, which asks
        // callChangeListener first.
        store().edit().putBoolean(p, !isChecked()).apply();
        changed();
    }
}
