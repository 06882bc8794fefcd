// Stand-in for androidx.preference.ListPreference: one string value chosen from a list.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    private final CharSequence[] entries, entryValues;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, "entryValues", 0));
    }

    private int index() {
        String value = store().getString(p, defaultValue);
        for (int i = 0; i < entryValues.length; i++)
            if (entryValues[i].toString().equals(value))
                return i;
        return -1;
    }

    @Override
    CharSequence getSummary() {
        int index = index();
        // This gives the chosen entry, or null for an unknown value; androidx shows
        // android:summary, formatted with the entry, unless a provider is set.
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, index(), (dialog, which) -> {
                    store().edit().putString(p, entryValues[which].toString()).apply();
                    dialog.dismiss();
                    changed();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
