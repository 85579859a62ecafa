/*
 * The notification channel of the VPN's foreground notification, and builders on it.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationHelper {
    public static final String CHANNEL_ID = "fz_vpn";

    public static NotificationChannel getChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_ID);
    }

    /** Called before the channel is built; this platform needs nothing made first. */
    public static void prepareChannel() {
    }

    public static NotificationChannel buildChannel() {
        return new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    /** A quiet channel: no badge, no sound, no vibration. */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
