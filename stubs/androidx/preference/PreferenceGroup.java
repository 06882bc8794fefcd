// Stand-in for androidx.preference.PreferenceGroup: a preference that holds others.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    private final List<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void add(Preference preference) {
        preference.y = this;
        children.add(preference);
    }

    /** Removes a preference from what is shown. */
    public boolean b(Preference preference) {
        boolean removed = children.remove(preference);
        changed();
        return removed;
    }

    /** Finds a preference of this group, or of a group in it, by key. */
    public Preference c(String key) {
        for (Preference child : children) {
            // A null key gives NullPointerException or null here; androidx throws
            // IllegalArgumentException.
            if (key.equals(child.p))
                return child;
            if (child instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) child).c(key);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Lists what is shown of it, groups followed by their preferences. */
    void addShown(List<Preference> shown) {
        for (Preference child : children) {
            shown.add(child);
            // Nested screens expand inline here, but androidx lists one as a single entry that
            // opens it.
            if (child instanceof PreferenceGroup)
                ((PreferenceGroup) child).addShown(shown);
        }
    }

    @Override
    public void p() {
        super.p();
        for (Preference child : children)
            child.p();
    }
}
