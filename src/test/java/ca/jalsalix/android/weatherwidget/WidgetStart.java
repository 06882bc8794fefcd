/*
 * Runs one widget update under Robolectric and prints every leaf view of the result: the host is
 * given the feed settings from system properties (an unset feed gives the empty string, an unset
 * kind gives "1"), it updates, and the view that Robolectric's AppWidgetManager shadow holds for
 * its widget id is walked.
 */
package ca.jalsalix.android.weatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: places one widget under Robolectric, stores the feed address (-Dfeed) and
 * kind (-Dkind: 0 token feed, 1 XML feed), sends the update broadcast as a launcher does and
 * prints what the widget shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {
    @Test
    public void start() throws Exception {
        WidgetHost host = new WidgetHost();
        host.useFeed(System.getProperty("feed", ""), System.getProperty("kind", "1"));
        host.update();
        print(shadowOf(host.widgets).getViewFor(host.widgetId));
    }

    /**
     * Walks depth-first in child order, and a ViewGroup prints no line of its own.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
            return;
        }
        // INVISIBLE and GONE both print as hidden.
        String state = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + state + text);
    }
}
