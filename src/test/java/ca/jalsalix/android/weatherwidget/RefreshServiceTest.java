/*
 * Drives the widget's background refresh paths under Robolectric: the unlock service
 * WeatherNotificationService, the periodic alarm, and the cancelling of a fetch in flight. Each
 * test stores preferences, points the widget at a feed served by WidgetHost and sends it updates.
 * It then reads the started and stopped services, the registered receivers and the scheduled
 * alarms from Robolectric's shadows, and the widget's text from the host. The service controller
 * is kept in a field so that stop can destroy it after a failing test, and the host's server is
 * always stopped.
 */
package ca.jalsalix.android.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {
    private final WidgetHost host = new WidgetHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records alarms set through the real AlarmManager, so tests can list them and fire
     * them by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private ServiceController<WeatherNotificationService> service;

    @After
    public void stop() {
        // The field is null when the test never built the service or already destroyed it itself.
        if (service != null)
            service.destroy();
        host.stop();
    }

    /** Waits until the update thread is fetching. */
    private void awaitFetching() throws InterruptedException {
        // Polls every 10 ms. The status reads " Updating… " once the update thread has begun, so
        // the test can act while the slow page is still waiting. There is no time limit, so a
        // fetch that never starts hangs the test.
        while (!host.text(R.id.textViewErrorW).equals(" Updating… "))
            Thread.sleep(10);
    }

    @Test
    public void unlockServiceRefreshesOnUnlockWhileUpdateOnLoginIsOn() throws Exception {
        host.preferences.edit().putBoolean("UpdateOnLogin", true).commit();
        // UpdateOnLogin must be stored before the update, because the update is what starts the
        // service.
        host.useFeed(host.serve("/clientraw.txt", WidgetHost.tokenFeed(4, 5)), "0");
        host.update();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WeatherNotificationService.class.getName(), started.getComponent().getClassName());
        // Two start commands on the same service check that the second start replaces the unlock
        // receiver instead of adding another, which the receiver count below confirms.
        service = Robolectric.buildService(WeatherNotificationService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel has no importance, so its foreground notification stays silent.
        assertEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel("WidgetIUpdateChannel").getImportance());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Weather widget refresh on unlock", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a second start replaces the receiver", 1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).size());

        host.serve("/clientraw.txt", WidgetHost.tokenFeed(4, 6));
        // The new feed value 6 shows that the unlock really fetched again. The two idle rounds let
        // work posted during the first round also run and be joined.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.idle();
        host.idle();
        assertEquals("6.0", host.text(R.id.textViewTempW));

        // Clearing the preference and updating makes the provider stop the service; destroying it
        // must then clear the static receiver and unregister it.
        host.preferences.edit().putBoolean("UpdateOnLogin", false).commit();
        host.update();
        assertEquals(WeatherNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertNull(WeatherNotificationService.receiver);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).isEmpty());
    }

    @Test
    public void periodSchedulesTheNextRefresh() throws Exception {
        host.preferences.edit().putString("Period", "30").commit();
        host.useFeed(host.serve("/clientraw.txt", WidgetHost.tokenFeed(4, 5)), "0");
        long before = System.currentTimeMillis();
        host.update();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).getType());
        // Period "30" is minutes: the alarm is due 30 × 60000 = 1,800,000 ms after the update,
        // with 5 s of slack for the time the update took.
        assertEquals(before + 30 * 60000, scheduled.get(0).getTriggerAtMs(), 5000);

        host.serve("/clientraw.txt", WidgetHost.tokenFeed(4, 6));
        // Firing the alarm refreshes the widget and sets the next alarm, so there is still exactly
        // one scheduled.
        alarms.fireAlarm(scheduled.get(0));
        host.idle();
        assertEquals("6.0", host.text(R.id.textViewTempW));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // With Period "0", the fired alarm refreshes without setting another, which leaves none.
        host.preferences.edit().putString("Period", "0").commit();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        host.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void disablingCancelsTheAlarmTheRunningUpdateAndTheService() throws Exception {
        host.preferences.edit().putString("Period", "30").commit();
        host.useFeed(host.serve("/clientraw.txt", WidgetHost.tokenFeed(4, 5)), "0");
        host.update();
        // The 1.5 s delay is set after the first update, so only the broadcast's fetch is slow and
        // can be caught while it runs.
        host.delays.put("/clientraw.txt", 1500);
        host.broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        awaitFetching();

        // send joins the update threads, so the slow fetch has ended before the asserts; the
        // status still reading " Updating… " shows that its result was never drawn.
        host.send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(" Updating… ", host.text(R.id.textViewErrorW));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void newUpdateStopsTheRunningOneWhoseResultIsNotDrawn() throws Exception {
        host.useFeed(host.serve("/slow.txt", WidgetHost.tokenFeed(4, 11)), "0");
        // broadcast is used instead of update so the test does not wait through the 1.5 s fetch of
        // 11.
        host.delays.put("/slow.txt", 1500);
        host.broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        awaitFetching();

        host.useFeed(host.serve("/fast.txt", WidgetHost.tokenFeed(4, 22)), "0");
        // The second update serves 22 at once. After both threads have been joined the widget
        // shows 22, so the slow 11 never overwrote it.
        host.update();

        assertEquals("22.0", host.text(R.id.textViewTempW));
    }
}
