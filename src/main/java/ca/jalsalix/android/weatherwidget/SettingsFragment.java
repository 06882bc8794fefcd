/*
 * Preference screen for one widget's three colours. a(View, Bundle) reads the widget id from the
 * fragment arguments and loads the colours from default shared preferences. Clicking a colour
 * preference records which one in pickerTarget and opens a ColorPickerDialog with this fragment as
 * its listener. onColorSelected stores the chosen value and marks the settings as changed. f()
 * writes the colours if anything changed and broadcasts an update for the widget.
 */
package ca.jalsalix.android.weatherwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.j;

public class SettingsFragment extends androidx.preference.g implements ColorPickerDialog.OnColorSelectedListener {
    /**
     * Packed ARGB ints, loaded in a(View, Bundle) and replaced by onColorSelected.
     */
    int backColor, textColor, grfColor;
    /**
     * 0 for background, 1 for text, 2 for graph; set just before a dialog opens so onColorSelected
     * knows which colour to replace.
     */
    int pickerTarget;
    /**
     * Reset when the view is set up and set only by onColorSelected; f() writes preferences only
     * when it is true.
     */
    boolean settingsChanged;
    /**
     * INVALID until read from the arguments. It is kept, so each f() refreshes that widget.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public final void a(View view, Bundle bundle) {
        super.a(view, bundle);

        // Read the appWidgetId from the fragment arguments
        Bundle extras = this.i_2;

        if (extras == null) {
            throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        }

        // A missing extra leaves INVALID_APPWIDGET_ID, which makes f() skip the refresh broadcast.
        appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(k());

        // Defaults apply until a colour is first saved: opaque black background, opaque white text
        // and a partly transparent green graph (alpha 0x7F).
        backColor = preferences.getInt("BackColor", 0xFF000000);
        textColor = preferences.getInt("TextColor", 0xFFFFFFFF);
        grfColor = preferences.getInt("GrfColor", 0x7F00FF00);
        settingsChanged = false;

        PowerManager powerManager = (PowerManager) k().getSystemService (Context.POWER_SERVICE);

        // Check if the app is ignoring battery optimizations
        if (powerManager.isIgnoringBatteryOptimizations(k().getPackageName())) {
            // Looked up by key and handed to its own y.b only if found, so a layout without this
            // category is tolerated.
            Preference category = U().c("PowerWarningCateg");
            if (category != null) category.y.b(category);
        }
    }

    @Override
    public final boolean a(Preference preference) {
        // With no matching key, textResId stays 0 and no dialog opens; target is -1 only in that
        // case.
        int targetColor = 0, textResId = 0, target = -1;

        if (preference.p.equals("BackColor")) {
            targetColor = backColor;
            textResId = R.string.SettingsBackColor;
            target = 0;
        }
        if (preference.p.equals("TextColor")) {
            targetColor = textColor;
            textResId = R.string.SettingsTextColor;
            target = 1;
        }
        if (preference.p.equals("GrfColor")) {
            targetColor = grfColor;
            textResId = R.string.SettingsGrfColor;
            target = 2;
        }

        // A colour key matched; generated resource ids are positive, so 0 means none.
        if (textResId > 0) {
            pickerTarget = target;
            // The dialog starts from the current colour and calls back into onColorSelected on OK.
            ColorPickerDialog dialog = new ColorPickerDialog(this, targetColor, textResId);
            dialog.a(p(), "colorpicker");
        }

        // Opens the system request to exempt this package from battery optimizations.
        if (preference.p.equals("PowerWarning"))
            k().startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + k().getPackageName())));

        // Reports every click as handled, including preferences this method ignores.
        return true;
    }

    @Override
    public void onColorSelected(int alpha, int red, int green, int blue) {
        // Packs the channels back into one int, alpha highest; each is 0 to 255 from a seek bar,
        // so the shifts never overlap. Alpha 255, red 0, green 128, blue 0 gives 0xFF008000.
        if (pickerTarget == 0) {
            backColor = alpha << 24 | red << 16 | green << 8 | blue;
            settingsChanged = true;
        }
        if (pickerTarget == 1) {
            textColor = alpha << 24 | red << 16 | green << 8 | blue;
            settingsChanged = true;
        }
        if (pickerTarget == 2) {
            grfColor = alpha << 24 | red << 16 | green << 8 | blue;
            settingsChanged = true;
        }
    }

    @Override
    public final void f() {
        super.f();

        // All three colours are written even if only one changed. commit() is synchronous, so the
        // values are stored before the broadcast below asks the provider to redraw.
        if (settingsChanged) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(k());
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("BackColor", backColor);
            editor.putInt("TextColor", textColor);
            editor.putInt("GrfColor", grfColor);
            editor.commit();
        }

        // Ask the provider to refresh this widget
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The update broadcast takes an array of ids, here with just this one widget, and is
            // sent explicitly to WeatherProvider.
            int[] widgetIds = new int[1];
            widgetIds[0] = appWidgetId;

            Intent broadcastIntent = new Intent(k(), WeatherProvider.class);
            broadcastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            broadcastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            k().sendBroadcast(broadcastIntent);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    }

    @Override
    public final void b(String rootKey) {
        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        // Select the root screen, optionally the nested one with the given key
        final j preferenceManager = this.a;
        final PreferenceScreen preferenceScreen = preferenceManager.a(k());
        Preference preference;

        if (rootKey != null) {
            preference = preferenceScreen.c(rootKey);
            if (!(preference instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key "
                        + rootKey + " is not a PreferenceScreen");
            }
        } else {
            preference = preferenceScreen;
        }

        final PreferenceScreen newRoot = (PreferenceScreen) preference;

        boolean result;
        if (newRoot != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.p();
            }
            preferenceManager.c = newRoot;
            result = true;
        } else
            result = false;

        if (result && newRoot != null) {
            this.X = true;
            if (this.Y && !Z.hasMessages(1)) {
                Z.obtainMessage(1).sendToTarget();
            }
        }
    }
}
