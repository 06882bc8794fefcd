/*
 * Foreground service that keeps a WidgetUpdateReceiver registered for screen unlocks. onCreate
 * creates a silent notification channel and enters the foreground with its notification. Each
 * onStartCommand picks the widget ids, from the intent or else every WeatherProvider widget, and
 * replaces the registered receiver with a new one for those ids. onDestroy unregisters it. The
 * receiver lives in a static field shared by every instance.
 */
package ca.jalsalix.android.weatherwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

public class WeatherNotificationService extends Service {

    /**
     * Used both to create the channel and to build the notification, so the two stay matched.
     */
    private final String channelId = "WidgetIUpdateChannel";
    private final int notificationId = 1000;
    /**
     * Set in onStartCommand, which unregisters the one before it, and cleared in onDestroy.
     */
    public static WidgetUpdateReceiver receiver;

    public WeatherNotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IMPORTANCE_NONE keeps the channel's notification silent.
        NotificationChannel serviceChannel = new NotificationChannel(
                channelId,
                "Foreground Service",
                NotificationManager.IMPORTANCE_NONE
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);

        Notification notification = new androidx.core.app.e.c(this, channelId)
                .b().c().f()
                .a((CharSequence) getString(R.string.NotificationTitle))
                .b("Service that will update the widget when the phone is unlocked")
                .a().d()
                .a("service")
                .g();

        // Called from onCreate, so the service is already in the foreground before any
        // onStartCommand runs.
        startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int[] extraWidgetsIds = null;

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                extraWidgetsIds = bundle.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        }

        // Falls back to all of this app's widgets when the intent is null or has no or an empty id
        // array.
        if (extraWidgetsIds == null || extraWidgetsIds.length == 0)
            extraWidgetsIds = AppWidgetManager.getInstance(getApplicationContext()).
                    getAppWidgetIds(new ComponentName(getApplicationContext(), WeatherProvider.class));

        // Unregistering first keeps repeated start commands from leaving several receivers active,
        // each sending its own update on unlock.
        if (receiver != null)
            unregisterReceiver(receiver);
        receiver = new WidgetUpdateReceiver(extraWidgetsIds);
        // Registered at run time for ACTION_USER_PRESENT, so it fires on each unlock while the
        // service runs.
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can start this service but cannot bind to it.
        return null;
    }
}
