/*
 * Tests what WeatherProvider draws from a feed: values with their units, icons, sizes, colours and
 * frame, the status line for each kind of failure, the settings tap and the lock-screen rule. Each
 * test sets preferences and a feed address on a WidgetHost, whose constructor has already placed
 * the widget. It then calls update, which broadcasts APPWIDGET_UPDATE, joins the update thread and
 * idles the main looper, so the assertions see the drawn views. FEED is shared with SettingsTest,
 * and its fixed first token is what the invalid-data case replaces.
 */
package ca.jalsalix.android.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {
    /** 10 kn from 200°, 18.3 °C, 67 %, 1013.2 hPa, 2.4 mm, forecast icon 16, current icon 2, ten hourly values, gusts 16 kn. */
    static final String FEED = WidgetHost.tokenFeed(1, 10, 2, 15, 3, 200, 4, 18.3, 5, 67, 6, 1013.2, 7, 2.4,
            15, 16, 44, 17.9, 45, 19.5, 46, 20, 47, 10, 48, 2, 50, 1.2, 90, 12, 91, 13, 92, 14, 93, 15, 94, 16,
            95, 17, 96, 18, 97, 19, 98, 18, 99, 17, 112, 18.8, 130, 17.2, 133, 16);

    private final WidgetHost host = new WidgetHost();

    @After
    public void stopServer() {
        host.stop();
    }

    @Test
    public void withoutAddressTheWidgetAsksToBeConfiguredAndItsTapOpensTheSettings() {
        // With no Url stored, the update sent when the widget was placed shows this status.
        assertEquals(" Tap to configure ", host.text(R.id.textViewErrorW));
        assertTrue(host.shown(R.id.textViewErrorW));

        host.view(R.id.textViewTempW).performClick();
        host.idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The widget id travels in the intent, tying the settings to this widget.
        assertEquals(host.widgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void refreshFromTokenFeedShowsItsValues() throws Exception {
        // FeelsMode "1" makes the widget show the 17.9 at position 44 rather than the 17.2 at
        // position 130, which the parser stores as feelsLike.
        host.preferences.edit().putString("FeelsMode", "1").commit();
        host.useFeed(host.serve("/clientraw.txt", FEED), "0");

        host.update();

        // A single request shows the feed was fetched once for the update.
        assertEquals("the feed is read from the connection that has the timeouts", 1, host.requests.get());
        assertEquals("18.3", host.text(R.id.textViewTempW));
        assertEquals("17.9", host.text(R.id.textViewFeelsW));
        assertEquals("67%", host.text(R.id.textViewHumidityW));
        assertEquals("1013.2 hPa", host.text(R.id.textViewPressureW));
        assertEquals("2.4 mm", host.text(R.id.textViewRainW));
        // 10 knots × 1.852 = 18.52 rounds to 19 km/h, and 200° reads as S. Gusts take position 133
        // over position 2, so 16 × 1.852 = 29.6 gives 30.
        assertEquals("19 km/h S", host.text(R.id.textViewWindW));
        assertEquals("30 km/h", host.text(R.id.textViewGustsW));
        assertFalse(host.shown(R.id.textViewErrorW));
        assertNotNull(((ImageView) host.view(R.id.imageViewPressureW)).getDrawable());
        assertTrue(host.shown(R.id.imageTempW));
        assertTrue(host.shown(R.id.imageIcon));
        // Position 48 holds 2, which is stored as 3 and drawn as mostlysunny.
        assertEquals(R.drawable.mostlysunny, shadowOf(((ImageView) host.view(R.id.imageIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconFollowsIconAndIconAlpha() throws Exception {
        host.useFeed(host.serve("/clientraw.txt", FEED), "0");
        // Icon "2" draws the forecast icon, position 15's 16 stored as 17. IconAlpha 100 becomes
        // the bitmap's alpha, which is checked at the centre pixel within 1.
        host.preferences.edit().putString("Icon", "2").putInt("IconAlpha", 100).commit();
        host.update();
        Bitmap icon = ((BitmapDrawable) ((ImageView) host.view(R.id.imageIcon)).getDrawable()).getBitmap();
        assertTrue(host.shown(R.id.imageIcon));
        int pixel = icon.getPixel(24, 24);
        assertEquals("faded", 100, pixel >>> 24, 1);
        assertEquals("the forecast icon, snow", 0xFAFAFF, pixel & 0xFFFFFF);

        // IconAlpha 16 hides the icon altogether, as Icon "0" does even at full alpha.
        host.preferences.edit().putInt("IconAlpha", 16).commit();
        host.update();
        assertFalse(host.shown(R.id.imageIcon));

        host.preferences.edit().putInt("IconAlpha", 255).putString("Icon", "0").commit();
        host.update();
        assertFalse(host.shown(R.id.imageIcon));
    }

    @Test
    public void xmlFeedFillsTheWidget() throws Exception {
        // Kind "1" selects the XML reader, whose speeds are m/s. So 5 m/s becomes about 9.72 knots
        // and then 18 km/h, gusts of 10 m/s become 36 km/h, and 90° reads as E.
        host.useFeed(host.serve("/weather.xml", "<weather><current value=\"12.5\"/><feels_like value=\"10.1\"/>"
                + "<humidity value=\"55.9\"/><pressure value=\"1020.4\" trend=\"-1\"/><speed value=\"5\"/>"
                + "<direction value=\"90\"/><gusts value=\"10\"/><daily_total value=\"3.2\"/></weather>"), "1");

        host.update();

        assertEquals("12.5", host.text(R.id.textViewTempW));
        assertEquals("10.1", host.text(R.id.textViewFeelsW));
        assertEquals("55%", host.text(R.id.textViewHumidityW));
        assertEquals("1020.4 hPa", host.text(R.id.textViewPressureW));
        assertEquals("3.2 mm", host.text(R.id.textViewRainW));
        assertEquals("18 km/h E", host.text(R.id.textViewWindW));
        assertEquals("36 km/h", host.text(R.id.textViewGustsW));
        assertFalse(host.shown(R.id.textViewErrorW));
        // Neither the graph nor the icon is drawn from this XML feed.
        assertFalse(host.shown(R.id.imageTempW));
        assertFalse(host.shown(R.id.imageIcon));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unitsSizeFrameAndColoursFollowThePreferences() throws Exception {
        // Units "0" select Fahrenheit, inHg and inches, SizeInt 0 is the smallest size, and the
        // graph colour's alpha is 0x10 = 16.
        host.preferences.edit().putString("TempUnits", "0").putString("BarometerUnits", "0").putString("RainUnits", "0")
                .putInt("SizeInt", 0).putBoolean("DrawFrame", false).putInt("BackColor", 0xFF0000FF)
                .putInt("TextColor", 0xFFFFFF00).putInt("GrfColor", 0x1000FF00).commit();
        host.useFeed(host.serve("/clientraw.txt", FEED), "0");
        // 10 knots is 11.5 mph, rounded to 12; 18.52 km/h, rounded to 19; 5.144 m/s, shown with
        // one decimal as 5.1; and 10 knots unchanged.
        String[] winds = {"12 mph S", "19 km/h S", "5.1 m/s S", "10 kn S"};
        for (int unit = 0; unit < 4; unit++) {
            host.preferences.edit().putString("SpeedUnits", String.valueOf(unit)).commit();
            host.update();
            assertEquals(winds[unit], host.text(R.id.textViewWindW));
        }

        // 18.3 °C is 64.94 °F, shown as 65; 1013.2 hPa is 29.92 inHg; 2.4 mm is 0.0945 in, shown
        // with two decimals as 0.09.
        assertEquals("65", host.text(R.id.textViewTempW));
        assertEquals("°F", host.text(R.id.textViewDegre1W));
        assertEquals("29.92 inHg", host.text(R.id.textViewPressureW));
        assertEquals("0.09 in", host.text(R.id.textViewRainW));
        TextView temperature = (TextView) host.view(R.id.textViewTempW);
        assertEquals(15.5f * 0.68f * 2.2f, temperature.getTextSize(), 0.01f);
        assertEquals(0xFFFFFF00, temperature.getCurrentTextColor());
        // Secondary labels take the text colour with each FF colour channel dimmed to CF and alpha
        // unchanged.
        assertEquals(0xFFCFCF00, ((TextView) host.view(R.id.textView1W)).getCurrentTextColor());
        assertFalse("graph alpha 16 or less hides the graph", host.shown(R.id.imageTempW));
        Bitmap background = ((BitmapDrawable) ((ImageView) host.view(R.id.imageBackW)).getDrawable()).getBitmap();
        // The pixel two from the left edge at mid-height is plain background without a frame, and
        // becomes the frame's line once DrawFrame is on.
        assertEquals(0xFF0000FF, background.getPixel(2, background.getHeight() / 2));

        host.preferences.edit().putBoolean("DrawFrame", true).commit();
        host.update();
        background = ((BitmapDrawable) ((ImageView) host.view(R.id.imageBackW)).getDrawable()).getBitmap();
        assertEquals("the frame takes the text colour", 0xFFFFFF00, background.getPixel(2, background.getHeight() / 2));
    }

    @Test
    public void errorsShowAsStatusAndTappingTheStatusRetries() throws Exception {
        // Binding port 0 and then closing the socket gives a port with nothing listening on it, so
        // connecting to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A Timeout of "1" second against the 3 s delay on /slow.txt forces the timeout case.
        host.preferences.edit().putString("Timeout", "1").commit();
        host.serve("/slow.txt", FEED);
        host.delays.put("/slow.txt", 3000);
        // Each case pairs an address with the status it must show. A string that is not a URL and
        // a 404 both read as an invalid address, a refused connection as a connection error, and a
        // feed whose first token was changed as invalid data.
        String[][] cases = {
                {"no address", " Invalid address "},
                {host.address("/missing.txt"), " Invalid address "},
                {"http://127.0.0.1:" + closedPort + "/clientraw.txt", " Connection error "},
                {host.address("/slow.txt"), " Timeout "},
                {host.serve("/other.txt", FEED.replace("12345", "54321")), " Invalid data "}};
        for (String[] errorCase : cases) {
            host.useFeed(errorCase[0], "0");
            host.update();
            assertTrue(errorCase[0], host.shown(R.id.textViewErrorW));
            assertEquals(errorCase[0], errorCase[1], host.text(R.id.textViewErrorW));
        }

        // /other.txt is served with the valid feed again before the tap, so the retry succeeds and
        // hides the status.
        host.serve("/other.txt", FEED);
        host.view(R.id.textViewErrorW).performClick();
        host.idle();

        assertFalse(host.shown(R.id.textViewErrorW));
        assertEquals("18.3", host.text(R.id.textViewTempW));
    }

    @Test
    public void whileLockedOnlyTheFirstUpdateAfterEnablingRuns() throws Exception {
        host.useFeed(host.serve("/clientraw.txt", FEED), "0");
        Context context = RuntimeEnvironment.getApplication();
        // The keyguard shadow reports restricted input, as when the screen is locked.
        shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);

        // This update is skipped, so the status left from placing the widget remains.
        host.update();
        assertEquals(" Tap to configure ", host.text(R.id.textViewErrorW));

        // APPWIDGET_ENABLED lets the next update run despite the lock.
        host.send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        host.update();
        assertEquals("18.3", host.text(R.id.textViewTempW));
    }
}
