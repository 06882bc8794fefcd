package ca.jalsalix.android.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {
    private final WidgetHost host = new WidgetHost();

    @After
    public void stopServer() {
        host.stop();
    }

    @Test
    public void refreshFromTokenFeedShowsItsTemperature() throws Exception {
        host.useFeed(host.serve("/clientraw.txt", WidgetHost.tokenFeed(4, "21.4")), "0");

        host.update();

        assertEquals("21.4", host.text(R.id.textViewTempW));
        assertEquals("°C", host.text(R.id.textViewDegre1W));
        assertFalse(host.shown(R.id.textViewErrorW));
    }
}
