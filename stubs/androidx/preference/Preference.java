// Stand-in for androidx.preference.Preference: one entry of the settings list, read from
// res/xml/preferences.xml and stored under its key in the default SharedPreferences.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

public class Preference {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The key. */
    public String p;
    /** The group it is shown in. */
    public PreferenceGroup y;

    final Context context;
    final String title, summary, defaultValue;
    j manager;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        p = attrs.getAttributeValue(ANDROID, "key");
        title = text(attrs, "title");
        summary = text(attrs, "summary");
        // The default is only a fallback for reads here; androidx writes it into the store when
        // the preference is attached, so other readers see it.
        defaultValue = text(attrs, "defaultValue");
    }

    /** An attribute as text, read from the resource it names where it names one. */
    final String text(AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return id != 0 ? context.getString(id) : attrs.getAttributeValue(ANDROID, name);
    }

    /** The line shown under the title. */
    CharSequence getSummary() {
        return summary;
    }

    /** The preference's own click action. */
    void onClick() {
    }

    /** Edits the value in a dialog holding the view; OK stores it. */
    final void edit(View view, Runnable store) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    store.run();
                    changed();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    final SharedPreferences store() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Lets the list show a new value. */
    final void changed() {
        if (manager != null)
            manager.notifyChanged();
    }

    /** Detaches it from its manager. */
    public void p() {
        manager = null;
    }
}
