/*
 * The VPN's live state, shared by the service, its tasks and the status call, and the one way its
 * events reach the UI. emitEvent posts each event to the main thread, so the listener gets them
 * there and in the order they were sent.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class VpnState {
    public static volatile boolean running;
    public static volatile boolean networkUp;
    public static volatile boolean serversUp;
    public static volatile String errorReason;
    /** Wall-clock start time of the running VPN, in milliseconds. */
    public static volatile long startedAt;
    /** Monotonic time of the last state change. */
    public static volatile long lastChange;
    public static volatile String ipAddress;
    /** TRUE or FALSE once the registration answered, null while it is pending. */
    public static volatile Boolean ipRegistered;
    public static volatile String regMsg;
    public static volatile String privateDnsMode;
    /** A network-down report waiting to be sent; a network gained clears it. */
    public static volatile Object pendingReport;

    public static final AtomicInteger queries = new AtomicInteger();
    public static final AtomicInteger fails = new AtomicInteger();
    public static final AtomicInteger routed = new AtomicInteger();
    /** Sum and count of the answered queries' times; refresh turns them into avgMs. */
    public static final AtomicLong answeredMs = new AtomicLong();
    public static final AtomicInteger answered = new AtomicInteger();
    public static volatile long avgMs;

    public static volatile EventListener listener;

    /** Brings the derived values up to date before a status snapshot. */
    public static void refresh() {
        int n = answered.get();
        avgMs = n == 0 ? 0 : answeredMs.get() / n;
    }

    /** Counts one answered query and the milliseconds it took. */
    public static void recordAnswer(long ms) {
        answeredMs.addAndGet(ms);
        answered.incrementAndGet();
    }

    public static void emitEvent(final Map<?, ?> event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) l.onEvent(event);
            }
        });
    }
}
