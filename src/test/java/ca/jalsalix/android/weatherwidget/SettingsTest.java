/*
 * Exercises SettingsActivity the way a user reaches it: tapping the widget's temperature through
 * WidgetHost and building the activity from the intent that tap starts. The helpers read the
 * preference list as "title | summary" strings, click a row by key and press a dialog's positive
 * button. The tests then check the stored SharedPreferences values, the summaries, the colour
 * picker's controls and the widget after a refresh. open sets the controller and list fields that
 * the other helpers read, so it must run first, and calling it again replaces both.
 */
package ca.jalsalix.android.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final WidgetHost host = new WidgetHost();
    private ActivityController<SettingsActivity> controller;
    private ListView list;

    @After
    public void stopServer() {
        host.stop();
    }

    /** Opens the settings as a tap on the widget's temperature does. */
    private void open() {
        // The widget's click starts the activity through the main looper, so idle must run before
        // the started intent can be read.
        host.view(R.id.textViewTempW).performClick();
        host.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so the preference list exists
        // before it is read.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // The preference list is the first child of the preferences_activity layout.
        list = (ListView) ((ViewGroup) controller.get().findViewById(R.id.preferences_activity)).getChildAt(0);
    }

    /** Each row as "title | summary". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh with getView, and its text1 and text2 hold the title and
            // the summary.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /** Clicks the row of the preference with the key and returns the dialog it opens, if any. */
    private AlertDialog click(String key) {
        // Clicks every row whose preference matches the key, then returns the latest dialog
        // Robolectric has seen. For a row that opens none, such as DrawFrame, that is whichever
        // dialog came before.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).p))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog dialog) {
        // Pressing the positive button commits the edit, and idle then lets anything it posted,
        // such as a widget update, run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void screenListsEveryPreferenceWithItsValue() {
        // "3" selects knots, as the summary checked below shows.
        host.preferences.edit().putString("SpeedUnits", "3").commit();
        open();
        List<String> rows = rows();
        // There are 21 rows while the app is not exempt from battery optimisation; the exempt case
        // further down counts 19.
        assertEquals(21, rows.size());
        assertTrue(rows.contains("Feed format | XML feed"));
        assertTrue(rows.contains("Connection timeout (seconds) | 5"));
        assertTrue(rows.contains("Wind speed unit | Knots"));
        assertTrue(rows.contains("Text size | 6"));
        assertTrue(rows.contains("Draw a frame | On"));
        // Colour rows and the battery row show an empty summary.
        assertTrue(rows.contains("Graph colour | "));
    }

    @Test
    public void editsAreStoredWithTheirTypesAndTheNextRefreshUsesThem() throws Exception {
        // WeatherProviderTest.FEED has 18.3 °C at position 4, which shows as 65 after the switch
        // to Fahrenheit below.
        String feed = host.serve("/clientraw.txt", WeatherProviderTest.FEED);
        open();
        AlertDialog dialog = click("Url");
        ((EditText) shadowOf(dialog).getView()).setText(feed);
        ok(dialog);
        // Item 0 of the feed format list is stored as "0", the token feed, and item 0 of the
        // temperature units is Fahrenheit.
        shadowOf(click("YoWindow")).clickOnItem(0);
        shadowOf(click("TempUnits")).clickOnItem(0);
        // DrawFrame opens no dialog; the click alone flips it from its default true to false.
        click("DrawFrame");
        dialog = click("SizeInt");
        ((SeekBar) shadowOf(dialog).getView()).setProgress(4);
        ok(dialog);

        assertEquals(feed, host.preferences.getString("Url", null));
        assertEquals("0", host.preferences.getString("YoWindow", null));
        assertFalse(host.preferences.getBoolean("DrawFrame", true));
        assertEquals(4, host.preferences.getInt("SizeInt", 0));
        assertTrue(rows().contains("Temperature unit | Fahrenheit"));

        host.update();
        assertEquals("65", host.text(R.id.textViewTempW));
        // SizeInt 4 gives the text size 15.5 × 2.2, while WeatherProviderTest sees SizeInt 0 scale
        // that by 0.68.
        assertEquals(15.5f * 2.2f, ((TextView) host.view(R.id.textViewTempW)).getTextSize(), 0.01f);
    }

    @Test
    public void pickedColourIsSavedOnLeavingAndTheWidgetUsesIt() {
        open();
        AlertDialog picker = click("TextColor");
        // The picker dialog takes the title of its preference.
        assertEquals("Text colour", shadowOf(picker).getTitle().toString());
        ((EditText) picker.findViewById(R.id.green_text)).setText("0");
        ((EditText) picker.findViewById(R.id.blue_text)).setText("0");
        // Zeroing green and blue leaves alpha and red at FF, hence the 0xFFFF0000 expected below.
        picker.findViewById(R.id.ok).performClick();
        assertFalse(picker.isShowing());

        // The colour is written only when the activity pauses, and leaving also broadcasts
        // APPWIDGET_UPDATE for this widget; idle runs that update so the new colour is drawn.
        controller.pause();
        host.idle();

        assertEquals(0xFFFF0000, host.preferences.getInt("TextColor", 0));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent update = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(host.widgetId, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        assertEquals(0xFFFF0000, ((TextView) host.view(R.id.textViewTempW)).getCurrentTextColor());
    }

    @Test
    public void pickerKeepsBarsFieldsAndPreviewInStepAndCancelChangesNothing() {
        // 0x80102030 splits into alpha 0x80 = 128, red 0x10 = 16, green 0x20 and blue 0x30, which
        // seed the bars and fields.
        host.preferences.edit().putInt("BackColor", 0x80102030).commit();
        open();
        AlertDialog picker = click("BackColor");
        SeekBar red = picker.findViewById(R.id.red_bar);
        EditText redText = picker.findViewById(R.id.red_text);
        assertEquals(16, red.getProgress());
        assertEquals("128", ((EditText) picker.findViewById(R.id.alpha_text)).getText().toString());

        // A right key press moves the red bar one step; the field and the preview's red byte, bits
        // 16 to 23, must follow it.
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(String.valueOf(red.getProgress()), redText.getText().toString());
        int preview = ((ColorDrawable) picker.findViewById(R.id.color_preview).getBackground()).getColor();
        assertEquals(red.getProgress(), (preview >> 16) & 0xFF);

        ((EditText) picker.findViewById(R.id.green_text)).setText("300");
        // Typing 300 is clamped to 255, both in the field and on the bar.
        assertEquals("over 255 becomes 255", "255", ((EditText) picker.findViewById(R.id.green_text)).getText().toString());
        assertEquals(255, ((SeekBar) picker.findViewById(R.id.green_bar)).getProgress());
        // An emptied field sets its bar to 0.
        redText.setText("");
        assertEquals("an emptied field counts as 0", 0, red.getProgress());

        // Cancel closes the picker, and pausing afterwards still leaves the stored 0x80102030
        // untouched.
        picker.findViewById(R.id.cancel).performClick();
        assertFalse(picker.isShowing());
        controller.pause();
        assertEquals(0x80102030, host.preferences.getInt("BackColor", 0));
    }

    @Test
    public void batteryWarningShowsUntilExemptAndAsksForTheExemption() {
        open();
        // The PowerWarning row shows while the app is not exempt, and clicking it asks the system
        // to exempt this package.
        assertTrue(rows().contains("Battery optimisation | "));
        click("PowerWarning");
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + host.context.getPackageName(), request.getDataString());

        // Once the shadow reports the package as exempt, a fresh open lists two rows fewer and no
        // battery row.
        shadowOf(host.context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(host.context.getPackageName(), true);
        open();
        assertEquals(19, rows().size());
        assertFalse(rows().contains("Battery optimisation | "));
    }

    @Test
    public void activityResultEndsTheSettingsTask() {
        open();
        // A RESULT_OK for request code 1 makes the activity finish.
        controller.get().onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
    }
}
