// Stand-in for the minified androidx class androidx.preference.j (PreferenceManager): inflates
// the app's res/xml/preferences.xml into a PreferenceScreen.
package androidx.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public class j {
    /** The current screen. */
    public PreferenceScreen c;

    /** Run when a shown preference changes its value or its group. */
    Runnable onChange;

    /** Inflates res/xml/preferences.xml; an element without a package names a class of this one. */
    public PreferenceScreen a(Context context) {
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(resources.getIdentifier("preferences", "xml", context.getPackageName()));
        try {
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            PreferenceScreen screen = (PreferenceScreen) create(context, parser);
            inflateChildren(context, parser, screen);
            return screen;
        } catch (Exception e) {
            // androidx's inflater reports such failures as android.view.InflateException instead.
            throw new IllegalStateException("Cannot inflate the preferences", e);
        } finally {
            parser.close();
        }
    }

    private Preference create(Context context, XmlResourceParser parser) throws ReflectiveOperationException {
        String name = parser.getName();
        Preference preference = (Preference) Class.forName(name.contains(".") ? name : "androidx.preference." + name)
                .getConstructor(Context.class, AttributeSet.class).newInstance(context, parser);
        preference.manager = this;
        return preference;
    }

    private void inflateChildren(Context context, XmlResourceParser parser, PreferenceGroup group) throws Exception {
        int depth = parser.getDepth();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            Preference preference = create(context, parser);
            group.add(preference);
            if (preference instanceof PreferenceGroup)
                inflateChildren(context, parser, (PreferenceGroup) preference);
        }
    }

    void notifyChanged() {
        if (onChange != null)
            onChange.run();
    }
}
