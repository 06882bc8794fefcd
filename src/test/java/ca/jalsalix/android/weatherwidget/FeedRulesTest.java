/*
 * Checks the parsing rules of the two feed readers and the unit arithmetic of WidgetSettings with
 * plain JUnit, without an Android runtime. Token feeds are built by WidgetHost.tokenFeed and
 * turned into a UTF-8 stream. WeatherParser.parseStream then reads that stream: its boolean says
 * whether the feed was accepted, and its data field holds whatever was read, even when the feed
 * was rejected. XML snippets go the same way through WeatherXmlParser.parse and its weatherData
 * field.
 */
package ca.jalsalix.android.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/** The token and XML feeds' rules, and WidgetSettings' unit conversions. */
public class FeedRulesTest {
    /**
     * Asserts the accept flag as well as returning the data, so each call pins both the verdict
     * and the values; arguments come in position-then-value pairs, as tokenFeed takes them.
     */
    private static WeatherData parseTokens(boolean valid, Object... positionsAndValues) {
        WeatherParser parser = new WeatherParser();
        assertEquals(valid, parser.parseStream(stream(WidgetHost.tokenFeed(positionsAndValues))));
        return parser.data;
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void tokenValues() {
        // Position 3 holds -12.7 and windDirection is an int, so the expected -12 shows the
        // fraction is cut toward zero rather than floored to -13.
        WeatherData data = parseTokens(true, 1, "-", 3, "-12.7", 4, "-3.25", 5, "-", 6, "1013.2");
        assertEquals("a lone - reads as 0", 0f, data.windSpeed, 0f);
        assertEquals(0, data.humidity);
        assertEquals("an int drops its fraction", -12, data.windDirection);
        assertEquals(-3.25f, data.temperature, 1e-5f);
        assertEquals(1013.2f, data.pressure, 1e-3f);

        // Writing 54321 over position 0 makes the feed invalid, yet the temperature at position 4
        // is still filled in.
        data = parseTokens(false, 0, 54321, 4, 7.5);
        assertEquals("a wrong first token still parses the rest", 7.5f, data.temperature, 0f);
    }

    @Test
    public void tokenFeedArrivingInPartsIsReadWhole() {
        String feed = WidgetHost.tokenFeed(4, 18.3, 130, 17.2);
        WeatherParser parser = new WeatherParser();
        // Cut at character 20, the first part ends right after the token at position 6 and the
        // separating space begins the second part, so the parser must read across both streams
        // rather than treat each as a feed.
        assertTrue(parser.parseStream(new SequenceInputStream(stream(feed.substring(0, 20)), stream(feed.substring(20)))));
        assertEquals(18.3f, parser.data.temperature, 1e-4f);
        assertEquals(17.2f, parser.data.feelsLike, 1e-4f);
    }

    @Test
    public void gustTokenIsOptionalAndTheLastOneWins() {
        // The "--" at position 2 is not a number and leaves windGusts at 0, and the lone "-" at
        // 133 does not set it either.
        WeatherData data = parseTokens(true, 2, "--", 3, 90, 133, "-");
        assertEquals("a gust token that is not a number is skipped", 90, data.windDirection);
        assertEquals(0f, data.windGusts, 0f);

        // With 15 at position 2, a "-" at 133 keeps the 15, while the next check shows that a
        // number there, 22, replaces it.
        data = parseTokens(true, 2, 15, 3, 90, 133, "-");
        assertEquals(15f, data.windGusts, 0f);
        assertEquals(90, data.windDirection);

        assertEquals(22f, parseTokens(true, 2, 15, 133, 22).windGusts, 0f);
    }

    @Test
    public void iconIndexesAreOneUpAndWrapPast36() {
        // Stored indexes are one more than the feed's: 35 becomes 36 and 4 becomes 5.
        WeatherData data = parseTokens(true, 15, 35, 48, 4);
        assertEquals(36, data.forecastIcon);
        assertEquals(5, data.currentIcon);

        // Past 36 the index goes back to 1 rather than wrapping by remainder: 36 would be 37 and
        // 40 would be 41, and both give 1.
        data = parseTokens(true, 15, 36, 48, 40);
        assertEquals(1, data.forecastIcon);
        assertEquals(1, data.currentIcon);
    }

    @Test
    public void xmlMalformedValueKeepsTheFieldAndTheRestParses() {
        WeatherXmlParser parser = new WeatherXmlParser();
        // The unparsable "x" leaves temperature at its default 0 while later elements still count.
        // Humidity 65.9 is truncated to 65, and 5 m/s times about 1.944 gives 9.72 knots.
        assertTrue(parser.parse(stream("<w><current value=\"x\"/><humidity value=\"65.9\"/><speed value=\"5\"/></w>")));
        assertEquals(0f, parser.weatherData.temperature, 0f);
        assertEquals(65, parser.weatherData.humidity);
        assertEquals("m/s become knots", 9.72f, parser.weatherData.windSpeed, 0.01f);

        // A root element that is never closed makes parse return false.
        assertFalse(new WeatherXmlParser().parse(stream("<w><current value=\"1\"/>")));
    }

    @Test
    public void settingsConvertKnotsAndCelsius() {
        WidgetSettings settings = new WidgetSettings();
        // Multipliers from knots for speedUnit 0 to 3, which are mph, km/h, m/s and knots, so 10
        // knots must give 11.508, 18.52, 5.144 and 10.
        float[] perKnot = {1.15077945f, 1.852f, 0.51444444f, 1f};
        for (int unit = 0; unit < 4; unit++) {
            settings.speedUnit = unit;
            assertEquals(10f * perKnot[unit], settings.convertSpeed(10f), 1e-4f);
        }
        // celsius starts true, so 20 passes through unchanged; once it is cleared, 20 × 9/5 + 32
        // gives 68.
        assertEquals(20f, settings.convertTemperature(20f), 0f);
        settings.celsius = false;
        assertEquals(68f, settings.convertTemperature(20f), 1e-4f);
    }
}
