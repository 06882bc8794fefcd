/*
 * Holds a copy of a widget id array. On any broadcast it receives, it sends an explicit
 * ACTION_APPWIDGET_UPDATE to WeatherProvider for those ids. WeatherNotificationService registers
 * it for screen unlocks.
 */
package ca.jalsalix.android.weatherwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public final class WidgetUpdateReceiver extends BroadcastReceiver {
    private int[] appWidgetIds;

    public WidgetUpdateReceiver(int[] widgetIds) {
        // The copy means later changes to the caller's array don't change which widgets are
        // updated.
        appWidgetIds = Arrays.copyOf(widgetIds, widgetIds.length);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent broadcastIntent = new Intent(context, WeatherProvider.class);
        broadcastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        broadcastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(broadcastIntent);
    }
}
