/*
 * The part of Android that the example and the tests play: it runs the main thread's queue and
 * hands every intent started for FzVpnService to one service instance, as the system would.
 */
package ir.dorbedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class AndroidHost {
    /** The one service instance, made when the first intent for it is started. */
    public static FzVpnService service;
    private static int startId;

    /** Runs the main thread's queue and delivers started services for about ms milliseconds. */
    public static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServices();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void deliverServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(FzVpnService.class).create().get();
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
