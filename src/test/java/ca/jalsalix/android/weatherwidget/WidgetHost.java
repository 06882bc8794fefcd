/*
 * Acts as the widget's host under Robolectric. It places one WeatherProvider widget, runs a local
 * HTTP server whose pages and delays tests set per path, stores the feed preferences, sends the
 * widget broadcasts and reads views from the widget's inflated layout. Broadcasts are handled on
 * Robolectric's main looper while fetches run on WeatherUpdateThread instances. So send, idle and
 * the constructor wait for those threads to end and then idle the looper again, which applies what
 * they drew. tokenFeed builds the space-separated feed text used both by the server and by the
 * parser tests.
 */
package ca.jalsalix.android.weatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part for the tests and the README's start: places one widget of
 * WeatherProvider, serves feeds from 127.0.0.1, sends the broadcasts a launcher sends and reads
 * what the widget shows.
 */
final class WidgetHost {
    final Context context = RuntimeEnvironment.getApplication();
    final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    /**
     * createWidget places the widget in the shadow manager and inflates widget_layout; the
     * broadcasts it causes are what the constructor waits for.
     */
    final int widgetId = shadowOf(widgets).createWidget(WeatherProvider.class, R.layout.widget_layout);
    /**
     * These are the same default preferences the app reads, so edits made here are what the widget
     * and the settings see.
     */
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    private HttpServer server;
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /** Milliseconds a page waits before it answers, by path. */
    final Map<String, Integer> delays = new ConcurrentHashMap<>();
    /** Requests the server has had. */
    final AtomicInteger requests = new AtomicInteger();

    /** Placing the widget sends WeatherProvider APPWIDGET_ENABLED and APPWIDGET_UPDATE. */
    WidgetHost() {
        // Waiting here means a test starts from the drawn first state, such as " Tap to configure
        // ".
        awaitUpdates();
    }

    /** Serves the body at the path and returns its address. */
    String serve(String path, String body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which address reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool answers requests concurrently, so one page's delay does not hold up
            // another page's request.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                // Tests write pages and delays while pool threads read them, which is why both are
                // concurrent maps.
                String page = pages.get(exchange.getRequestURI().getPath());
                try {
                    // The delay comes before any header is sent, so a client read timeout shorter
                    // than it expires.
                    Thread.sleep(delays.getOrDefault(exchange.getRequestURI().getPath(), 0));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and answers at once.
                    Thread.currentThread().interrupt();
                }
                byte[] bytes = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
                // An unknown path gets a 404 with length -1, which means no body.
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }
        // Putting an existing path replaces its body, which tests use to change a feed between
        // updates.
        pages.put(path, body);
        return address(path);
    }

    String address(String path) {
        // Requires serve to have started the server first.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        if (server != null)
            server.stop(0);
    }

    /** Stores the feed address and kind ("0" token feed, "1" XML feed). */
    void useFeed(String url, String kind) {
        preferences.edit().putString("Url", url).putString("YoWindow", kind).commit();
    }

    /** Sends WeatherProvider a broadcast for this widget and waits for the update it starts. */
    void send(String action) {
        broadcast(action);
        awaitUpdates();
    }

    /** Sends WeatherProvider a broadcast for this widget without waiting for the update. */
    void broadcast(String action) {
        context.sendBroadcast(new Intent(action)
                .setComponent(new ComponentName(context, WeatherProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Delivers the broadcast to the provider but leaves any update threads it starts running.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what waits on the main looper, then waits for the updates it starts. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        awaitUpdates();
    }

    void update() {
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    }

    static void awaitUpdates() {
        // Only threads alive at this moment are joined, each for at most 30 s; a thread started
        // during the wait is not seen.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof WeatherUpdateThread) {
                try {
                    thread.join(30000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        // Idling afterwards runs what the finished threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int id) {
        // Looks the view up in the host view Robolectric inflated for this widget id.
        return shadowOf(widgets).getViewFor(widgetId).findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** A token feed: "0" everywhere but the given positions, 12345 first. */
    static String tokenFeed(Object... positionsAndValues) {
        // There are 140 tokens, all "0" except position 0, so tokenFeed(4, 5) gives "12345 0 0 0 5
        // 0 …". Values pass through String.valueOf, so 18.3 reads "18.3", and position 0 may be
        // overwritten like any other.
        String[] tokens = new String[140];
        java.util.Arrays.fill(tokens, "0");
        tokens[0] = "12345";
        for (int i = 0; i < positionsAndValues.length; i += 2)
            tokens[(Integer) positionsAndValues[i]] = String.valueOf(positionsAndValues[i + 1]);
        return String.join(" ", tokens);
    }
}
