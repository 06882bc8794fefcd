// Stand-in for the minified androidx class androidx.core.app.e (NotificationCompat). Its nested
// class c is the notification builder; it hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class e {
    public static class c {
        private final Notification.Builder builder;

        public c(Context context, String channelId) {
            // This stub wraps the platform Notification.Builder, whose channel constructor needs
            // API 26; androidx's NotificationCompat.Builder also runs on older versions and
            // ignores the channel there.
            builder = new Notification.Builder(context, channelId);
        }

        /** The title. */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The text. */
        public c b(String text) {
            builder.setContentText(text);
            return this;
        }

        /** The category. */
        public c a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** The small icon. */
        public c a() {
            builder.setSmallIcon(android.R.drawable.stat_notify_sync);
            return this;
        }

        /** Ongoing: the user cannot swipe it away. */
        public c b() {
            builder.setOngoing(true);
            return this;
        }

        /** Alerts at most once. */
        public c c() {
            builder.setOnlyAlertOnce(true);
            return this;
        }

        /** Stays on this device. */
        public c d() {
            builder.setLocalOnly(true);
            return this;
        }

        /** Shows no time. */
        public c f() {
            builder.setShowWhen(false);
            return this;
        }

        public Notification g() {
            return builder.build();
        }
    }
}
