/*
 * Calls that exist only on newer API levels, kept apart so that older ones never load them.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public abstract class ApiHelper {
    /** The id of the VPN's foreground notification. */
    public static final int NOTIFICATION_ID = 7;

    /** The VPN carries only DNS, so it does not make the phone's network metered. */
    public static void setMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startForegroundWithType(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
