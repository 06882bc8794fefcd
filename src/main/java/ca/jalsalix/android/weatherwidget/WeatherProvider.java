/*
 * Widget provider that handles all its broadcasts in onReceive, switching on the action. CLICK
 * opens SettingsActivity for the first widget id in the extras. ENABLED sets a flag that lets the
 * next update run whatever the screen state. DISABLED cancels the alarm and WeatherUpdater's
 * updates and stops WeatherNotificationService. USER_PRESENT and APPWIDGET_UPDATE start
 * WeatherUpdater when allowed and then set a one-shot alarm that sends APPWIDGET_UPDATE back here
 * after the configured period.
 */
package ca.jalsalix.android.weatherwidget;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class WeatherProvider extends AppWidgetProvider {

    /**
     * Static, so it lasts only as long as the process; it is cleared by the first update that runs
     * after ENABLED.
     */
    private static boolean widgetEnabled = false;

    public WeatherProvider() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        int allWidgetIds[] = null;
        if (extras != null)
            allWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        if ("ca.jalsalix.android.weatherapp.CLICK".equals(intent.getAction())) {
            Intent launchIntent = new Intent(context, SettingsActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The first id of the array goes out as the single EXTRA_APPWIDGET_ID that
            // SettingsFragment reads.
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allWidgetIds[0]);
            context.startActivity(launchIntent);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction()))
            widgetEnabled = true;

        if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
            // goAsync keeps the broadcast alive until finish() below, while the cancels and the
            // service stop run.
            BroadcastReceiver.PendingResult pendingResult = goAsync();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Built with the same component, action and request code 0 as the alarm set further
            // down; extras play no part in PendingIntent matching, so cancel finds that alarm.
            Intent updateIntent = new Intent(context, getClass());
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            alarmManager.cancel(pendingIntent);

            WeatherUpdater.cancelUpdates();
            context.stopService(new Intent(context, WeatherNotificationService.class));

            if (pendingResult != null) pendingResult.finish();
        }

        // An unlock and an update request take the same path.
        boolean updateWidget = Intent.ACTION_USER_PRESENT.equals(intent.getAction());

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
            updateWidget = true;

        if (updateWidget) {
            BroadcastReceiver.PendingResult pendingResult = goAsync();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean update = true;

            // Runs only after ENABLED or while the screen is on and not on the lock screen.
            // Otherwise no alarm is set either, so the periodic chain pauses until the next unlock
            // or update broadcast.
            if (widgetEnabled || (pm.isInteractive() && !keyguardManager.inKeyguardRestrictedInputMode())) {
                widgetEnabled = false;
                WeatherUpdater.startUpdate(context);
            } else {
                update = false;
            }

            if (update) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean updateOnLogin = false;
                int period = 0;

                // Period is kept as a string; a missing or unparsable value leaves 0, which turns
                // off the alarm. If the first read throws, period stays 0 as well.
                try {
                    updateOnLogin = preferences.getBoolean("UpdateOnLogin", false);
                    period = Integer.parseInt(preferences.getString("Period", "0"));
                } catch (Exception e) {
                    // Keep the defaults when a preference cannot be read
                }

                // Ids are looked up only when the intent carried none and a setting needs them.
                if (allWidgetIds == null && (updateOnLogin || period > 0))
                    allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WeatherProvider.class));

                // A Period of "30" sets the alarm 30 minutes from now. FLAG_UPDATE_CURRENT and the
                // same request code make each call replace the pending alarm, and RTC does not
                // wake a sleeping device.
                if (period > 0 && allWidgetIds != null) {
                    Intent updateIntent = new Intent(context, getClass());
                    updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Calendar time = Calendar.getInstance();
                    time.setTimeInMillis(System.currentTimeMillis());
                    time.add(Calendar.MINUTE, period);
                    alarmManager.set(AlarmManager.RTC, time.getTimeInMillis(), pendingIntent);
                }
            }

            if (pendingResult != null) pendingResult.finish();
        }
    }
}
