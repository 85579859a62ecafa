package ir.dorbedex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.ValuePair;
import unnamed.NetUtil;
import unnamed.NotificationHelper;
import unnamed.UdpPacket;
import unnamed.ApiHelper;
import unnamed.DefaultServers;
import unnamed.VpnState;
import unnamed.PacketUtil;
import unnamed.ConfigLoader;
import unnamed.EmptyDefaults;
import unnamed.ObjectsUtil;
import unnamed.MapUtil;
import unnamed.DnsSyncer;
import unnamed.ServiceTask;
import unnamed.RetryTask;
import unnamed.TunReader;
import unnamed.DnsTask;
import unnamed.NetworkChangeCallback;
import unnamed.VpnConfig;
import unnamed.ByteUtil;

/**
 * VPN داخل اپ: یک tun با route فقط به 10.111.222.2/32 تا DNS گوشی از resolver محلی رد بشه.
 */
public final class FzVpnService extends VpnService {

    private static final String TAG = "FzVpn";
    public static final String ACTION_STOP = "ir.dorbedex.app.STOP";
    public static final String ACTION_REROUTE = "ir.dorbedex.app.REROUTE";
    public static final String ACTION_START = "ir.dorbedex.app.START";
    private static final int NOTIFICATION_ID = 7;
    /**
     * Both the first delay and the repeat period of the ServiceTask with mode 0.
     */
    private static final long REFRESH_MINUTES = 15;
    /**
     * Minimum gap, in milliseconds, between DNS syncs in refreshDnsIfStale; 300000 ms is five
     * minutes.
     */
    private static final long CHECK_STALE_MS = 300_000L;
    public static final byte[] DNS_ADDRESS = {10, 111, (byte) 222, 2};

    /**
     * Set only after the tun is established and cleared in stopVpn, so it is null whenever the
     * service is not running.
     */
    public static volatile FzVpnService instance;

    /**
     * onStartCommand and applyConfig replace this list as a whole and never add to it; the
     * volatile write lets other threads see the new list.
     */
    public volatile List<InetAddress> dnsServers = DefaultServers.DEFAULTS;
    public volatile Set<String> routes = EmptyDefaults.EMPTY;

    /**
     * Not volatile; handlePacket and stopVpn copy it into a local before use, so a concurrent
     * close does not cause a null dereference.
     */
    public ParcelFileDescriptor tunFd;
    public volatile boolean running;

    /**
     * Serializes the reset-packet writes that handlePacket makes to the tun descriptor.
     */
    public final Object lock = new Object();

    public NetworkChangeCallback networkCallback;
    /**
     * applyConfig resets this and rerouteTime to 0 whenever it installs a new server list.
     */
    public volatile int dnsIndex;
    public volatile long rerouteTime;
    /**
     * A single thread runs the refresh, keep-alive and retry tasks, so they never overlap. Only
     * onDestroy shuts it down; stopVpn merely cancels its futures.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> refreshFuture;
    public ScheduledFuture<?> keepAliveFuture;
    /**
     * Starts at minus the stale window, so the first refreshDnsIfStale call passes the age test
     * even at an elapsedRealtime of 0: 0 - (-300000) = 300000, which is not less than 300000.
     */
    public final AtomicLong lastCheck = new AtomicLong(-CHECK_STALE_MS);

    public volatile List<InetAddress> fallbackServers = DefaultServers.DEFAULTS;
    /**
     * applyConfig sets this back to 0 together with dnsIndex and rerouteTime.
     */
    public final AtomicInteger failureCount = new AtomicInteger();
    public final AtomicLong lastFailure = new AtomicLong(-60_000L);
    public ThreadPoolExecutor workers;
    public final AtomicLong lastRefresh = new AtomicLong();
    public ScheduledFuture<?> checkFuture;
    /**
     * onStartCommand resets this to true on every fresh start.
     */
    public volatile boolean awaitingNetwork = true;
    public volatile Network activeNetwork;
    /**
     * Zero means the servers count as up; reportServersUp publishes only when the value changes
     * from nonzero to zero.
     */
    public volatile long serversDownSince;

    /**
     * A null intent (a sticky restart) has no action, so it reaches full setup whenever the
     * service is not already running. Stop and reroute are handled before the running check.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (ObjectsUtil.areEqual(intent == null ? null : intent.getAction(), ACTION_STOP)) {
            // The reason is "app" when the fromApp extra is true; a notification button or a
            // missing extra gives "user".
            stopVpn(intent != null && intent.getBooleanExtra("fromApp", false) ? "app" : "user");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ObjectsUtil.areEqual(intent == null ? null : intent.getAction(), ACTION_REROUTE)) {
            // A reroute only reloads the config for a running VPN. Otherwise the service ends
            // itself rather than setting up a tun.
            if (running) {
                applyConfig(ConfigLoader.load(this));
                return START_STICKY;
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // While running, a repeated start never builds a second tun. Only ACTION_START reloads the
        // config and republishes the "on" state; other intents return at once.
        if (running) {
            if (ObjectsUtil.areEqual(intent == null ? null : intent.getAction(), ACTION_START)) {
                applyConfig(ConfigLoader.load(this));
                VpnState.emitEvent(MapUtil.mapOf(
                        new ValuePair("type", "state"), new ValuePair("state", "on")));
            }
            return START_STICKY;
        }

        VpnConfig config = ConfigLoader.load(this);
        boolean fromApp = intent != null && intent.getBooleanExtra("fromApp", false);
        // Hosts that fail to resolve are skipped silently, so one bad entry does not block the
        // others.
        List<InetAddress> parsed = new ArrayList<>();
        for (String host : (Iterable<String>) config.dnsServers) {
            try {
                parsed.add(InetAddress.getByName(host));
            } catch (Throwable ignored) {
            }
        }
        dnsServers = parsed;
        routes = NetUtil.toSet(config.routeNames);
        // If no server resolved, the tun is never created and the error reason "config" is
        // published.
        if (dnsServers.isEmpty()) {
            stopWithError("config");
            return START_STICKY;
        }

        Builder builder = new Builder()
                .setSession("فرامرز")
                // فقط یه route میکروسکوپی: ترافیک دیگه‌ای اصلاً وارد tun نشه
                .addAddress("10.111.222.1", 32)
                .addDnsServer("10.111.222.2")
                .addRoute("10.111.222.2", 32)
                .setMtu(1500);
        try {
            // Android blocks an address family that has no address or route in the VPN unless
            // allowFamily is called. This lets IPv6 traffic bypass the tun instead of being
            // dropped.
            builder.allowFamily(OsConstants.AF_INET6);
        } catch (Throwable ignored) {
        }
        try {
            // Excludes this app's own traffic from the tun; queryDns also calls protect on each
            // socket.
            builder.addDisallowedApplication(getPackageName());
        } catch (Throwable ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiHelper.setMetered(builder);
        }
        builder.setConfigureIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));

        ParcelFileDescriptor tun = null;
        try {
            // establish returns null when the VPN is not prepared or permission is missing; that
            // case and an exception both lead to the "perm" error.
            tun = builder.establish();
        } catch (Exception e) {
            Log.w(TAG, "establish", e);
        }
        if (tun == null) {
            stopWithError("perm");
            return START_STICKY;
        }
        tunFd = tun;
        running = true;

        // Twelve fixed threads with a bounded queue of 512. When the queue is full,
        // DiscardOldestPolicy drops the oldest waiting DnsTask, so the newest queries are kept.
        workers = new ThreadPoolExecutor(12, 12, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(512),
                new ThreadPoolExecutor.DiscardOldestPolicy());

        // running is already true and workers is set before the reader starts, so handlePacket can
        // dispatch from the first packet read.
        Thread reader = new Thread(new TunReader(this, tun, 1), "fz-tun");
        reader.start();

        instance = this;
        VpnState.running = true;
        VpnState.startedAt = System.currentTimeMillis();
        VpnState.errorReason = null;
        VpnState.networkUp = true;
        VpnState.serversUp = true;
        VpnState.ipRegistered = null;
        // Monotonic time of this state change, unlike startedAt, which uses wall-clock time.
        VpnState.lastChange = SystemClock.elapsedRealtime();
        VpnState.emitEvent(MapUtil.mapOf(
                new ValuePair("type", "state"), new ValuePair("state", "on")));

        // A failure to enter the foreground is only logged; the tun and the workers stay up.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ApiHelper.startForegroundWithType(this, buildNotification());
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } catch (Exception e) {
            Log.w(TAG, "startForeground", e);
        }

        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        final boolean bestMatchApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        // This set, the fromApp flag and the manager are handed to the callback, which shares them
        // with this start.
        final LinkedHashSet<Network> knownNetworks = new LinkedHashSet<>();
        activeNetwork = null;
        awaitingNetwork = true;
        NetworkChangeCallback cb = new NetworkChangeCallback(this,
                knownNetworks, fromApp, cm, bestMatchApi);
        // INTERNET plus NOT_VPN restricts the callback to physical networks, so this VPN itself
        // never triggers it.
        NetworkRequest physical = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        try {
            if (bestMatchApi) {
                cm.registerBestMatchingNetworkCallback(physical, cb,
                        new Handler(Looper.getMainLooper()));
            } else {
                cm.registerNetworkCallback(physical, cb);
            }
            // Assigned only after registration succeeds, so stopVpn never unregisters a callback
            // that was never registered.
            networkCallback = cb;
        } catch (Exception e) {
            Log.w(TAG, "network callback", e);
        }
        // A start from the system or a restart, rather than from the app, runs the first status
        // check after 800 ms as attempt 0.
        if (!fromApp) scheduleCheck(800, 0);
        refreshFuture = scheduler.scheduleWithFixedDelay(
                new ServiceTask(this, 0), REFRESH_MINUTES, REFRESH_MINUTES, TimeUnit.MINUTES);
        // Keep-alive repeats every 180 minutes; the first run comes after 2 minutes, or after 180
        // when the app started the service.
        keepAliveFuture = scheduler.scheduleWithFixedDelay(
                new ServiceTask(this, 1),
                fromApp ? 180 : 2, 180, TimeUnit.MINUTES);
        return START_STICKY;
    }

    /**
     * Called when the system takes the VPN away; the reason "revoked" is published before the
     * service stops.
     */
    @Override
    public final void onRevoke() {
        stopVpn("revoked");
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        // stopVpn returns early if onRevoke or the stop action already ran, so the earlier reason
        // is not overwritten with null.
        stopVpn(null);
        scheduler.shutdownNow();
        super.onDestroy();
    }

    // پرس‌وجوی DNS روی UDP با سوکت محافظت‌شده؛ فقط جوابی که شناسه‌اش با درخواست یکی باشه قبول می‌شه
    public final byte[] queryDns(InetAddress target, byte[] payload, int timeoutMs) {
        // Try-with-resources closes the socket on every path, including timeouts.
        try (DatagramSocket socket = new DatagramSocket()) {
            // protect keeps this socket off the tun; without it the query could loop back into the
            // VPN.
            protect(socket);
            socket.setSoTimeout(timeoutMs);
            socket.connect(target, 53);
            socket.send(new DatagramPacket(payload, payload.length));
            // 65535 bytes holds any UDP datagram, so a large reply is not cut short.
            byte[] buf = new byte[65535];
            // The DNS ID is the first two bytes, read big-endian. A payload shorter than 2 gives
            // -1, which no 16-bit ID can match, so such a call waits until the deadline and
            // returns null.
            int wantedId = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : -1;
            // Each ignored packet lowers the socket timeout to the time remaining, so the total
            // wait stays within timeoutMs. Example: with 2000 ms, a mismatched reply at 1500 ms
            // leaves 500 ms for the next receive.
            long deadline = SystemClock.elapsedRealtime() + timeoutMs;
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                // Anything under 12 bytes cannot hold a DNS header and is skipped.
                if (packet.getLength() < 12) {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0) return null;
                    socket.setSoTimeout((int) remaining);
                    continue;
                }
                int responseId = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
                if (responseId != wantedId) {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0) return null;
                    socket.setSoTimeout((int) remaining);
                    continue;
                }
                return Arrays.copyOf(buf, packet.getLength());
            }
        } catch (Exception e) {
            return null;
        }
    }

    public final void stopWithError(String reason) {
        // Publishes the "error" state with its reason; tun, workers and futures are not touched
        // here.
        VpnState.running = false;
        VpnState.errorReason = reason;
        VpnState.emitEvent(MapUtil.mapOf(
                new ValuePair("type", "state"), new ValuePair("state", "error"), new ValuePair("reason", reason)));
        stopSelf();
    }

    public final void stopVpn(String reason) {
        // Guards against running twice: once stopped with the tun cleared, later calls publish
        // nothing.
        if (!running && tunFd == null) return;
        // Cleared first, so tasks that check running (refresh, status check, notification update)
        // stop before the resources go away.
        running = false;
        ScheduledFuture<?> refresh = refreshFuture;
        // cancel(false) lets a task that is already running finish rather than interrupting it.
        if (refresh != null) refresh.cancel(false);
        ScheduledFuture<?> keepAlive = keepAliveFuture;
        if (keepAlive != null) keepAlive.cancel(false);
        ScheduledFuture<?> check = checkFuture;
        if (check != null) check.cancel(false);
        NetworkChangeCallback cb = networkCallback;
        if (cb != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(cb);
            } catch (Throwable ignored) {
            }
        }
        networkCallback = null;
        try {
            ParcelFileDescriptor fd = tunFd;
            if (fd != null) fd.close();
        } catch (Throwable ignored) {
        }
        tunFd = null;
        ThreadPoolExecutor pool = workers;
        // shutdownNow interrupts the running DnsTasks and drops the queued ones.
        if (pool != null) pool.shutdownNow();
        workers = null;
        instance = null;
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        VpnState.running = false;
        VpnState.errorReason = reason;
        VpnState.emitEvent(MapUtil.mapOf(
                new ValuePair("type", "state"), new ValuePair("state", "off"), new ValuePair("reason", reason)));
    }

    // رفرش: حداکثر هر ۵ دقیقه یک بار؛ همگام‌سازی ناموفق سرورهای فعلی رو دست نمی‌زنه
    public final void refreshDnsIfStale() {
        // The age test and compareAndSet let only one caller per five-minute window sync. Example:
        // lastCheck 0 and now 400000 pass, and the CAS stores 400000; a concurrent caller's CAS
        // fails and it returns. The time is stored before syncing, so a failed sync also waits out
        // the window.
        if (!running) return;
        long now = SystemClock.elapsedRealtime();
        long last = lastCheck.get();
        if (now - last < CHECK_STALE_MS) return;
        if (!lastCheck.compareAndSet(last, now)) return;
        boolean synced;
        try {
            synced = DnsSyncer.syncDns(this);
        } catch (Throwable e) {
            synced = false;
        }
        // The running check again skips applying the new config if the VPN stopped during the
        // sync.
        if (synced && running) applyConfig(ConfigLoader.load(this));
    }

    public final void applyConfig(VpnConfig config) {
        // Resolves the hosts just as onStartCommand does. An empty result leaves the servers,
        // routes and counters unchanged.
        List<InetAddress> parsed = new ArrayList<>();
        for (String host : (Iterable<String>) config.dnsServers) {
            try {
                parsed.add(InetAddress.getByName(host));
            } catch (Throwable ignored) {
            }
        }
        if (parsed.isEmpty()) return;
        dnsServers = parsed;
        routes = NetUtil.toSet(config.routeNames);
        // Resets the server index, reroute time and failure count so the new list starts fresh.
        dnsIndex = 0;
        rerouteTime = 0;
        failureCount.set(0);
        Log.i(TAG, "rerouted: " + parsed.size() + " DNS servers");
    }

    // فقط IPv4 با مقصد 10.111.222.2: UDP:53 به resolver می‌ره، به TCP با RST جواب داده می‌شه
    public final void handlePacket(byte[] p, int len) {
        byte first = p[0];
        if ((first & 0xFF) >>> 4 != 4 || p[16] != DNS_ADDRESS[0]
                || p[17] != DNS_ADDRESS[1] || p[18] != DNS_ADDRESS[2] || p[19] != DNS_ADDRESS[3]) return;
        // Protocol byte 9: 17 is UDP and 6 is TCP; everything else is ignored.
        byte proto = p[9];
        switch (proto & 0xFF) {
            case 17: {
                UdpPacket udp = null;
                // 28 is the minimum of a 20-byte IP header plus an 8-byte UDP header.
                if (len >= 28 && (first & 0xFF) >>> 4 == 4 && (proto & 0xFF) == 17) {
                    // IHL is the low nibble in 32-bit words, so 0x45 gives 5 * 4 = 20 bytes.
                    int ihl = (first & 0xF) * 4;
                    if (ihl >= 20) {
                        int payloadStart = ihl + 8;
                        int end;
                        // پکت تکه‌تکه قبول نمی‌شه؛ انتهای payload کوچک‌ترینِ طول IP، طول UDP و طول خونده‌شده‌ست
                        if (len >= payloadStart && (PacketUtil.readU16(p, 6) & 0x3FFF) == 0
                                && (end = Math.min(Math.min(PacketUtil.readU16(p, 2), len),
                                        PacketUtil.readU16(p, ihl + 4) + ihl)) >= payloadStart) {
                            // Copies the addresses and payload so the UdpPacket does not share the
                            // reader's buffer p.
                            byte[] src = ByteUtil.copyOfRange(p, 12, 16);
                            byte[] dst = ByteUtil.copyOfRange(p, 16, 20);
                            udp = new UdpPacket(PacketUtil.readU16(p, ihl), PacketUtil.readU16(p, ihl + 2),
                                    src, dst, ByteUtil.copyOfRange(p, payloadStart, end));
                        }
                    }
                }
                // فقط مقصد پورت 53
                if (udp != null && udp.destPort == 53) {
                    try {
                        ThreadPoolExecutor pool = workers;
                        // workers is null or shut down after stopVpn; a rejected task is ignored.
                        if (pool != null) {
                            pool.execute(new DnsTask(this, udp, 0));
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 6: {
                byte[] rst = null;
                // 40 bytes is the minimum for a 20-byte IP header plus a 20-byte TCP header.
                if (len >= 40 && (first & 0xFF) >>> 4 == 4 && (proto & 0xFF) == 6) {
                    int ihl = (first & 0xF) * 4;
                    byte tcpFlags;
                    // به خود RST جواب داده نمی‌شه
                    if (len >= ihl + 20 && ((tcpFlags = p[ihl + 13]) & 4) == 0) {
                        // Payload is the total length, capped at len, minus the IP header and the
                        // TCP data offset. The top nibble shifted right by 2 gives words times 4,
                        // e.g. 0x50 gives 20.
                        int payloadLen = Math.min(PacketUtil.readU16(p, 2), len) - ihl
                                - ((p[ihl + 12] & 0xF0) >>> 2);
                        // Source and destination are swapped so the reset goes back to the sender.
                        byte[] src = ByteUtil.copyOfRange(p, 16, 20);
                        byte[] dst = ByteUtil.copyOfRange(p, 12, 16);
                        // 40 bytes: a 20-byte IPv4 header followed by a 20-byte TCP header with no
                        // options; window and urgent fields stay zero.
                        rst = new byte[40];
                        PacketUtil.INSTANCE.writeIpv4Header(40, 6, rst, src, dst);
                        // پورت‌ها جابه‌جا می‌شن
                        PacketUtil.writeU16(rst, 20, PacketUtil.readU16(p, ihl + 2));
                        PacketUtil.writeU16(rst, 22, PacketUtil.readU16(p, ihl));
                        if ((tcpFlags & 0x10) != 0) {
                            // ACK داشت: seq همون ack ورودی، فقط RST
                            long seq = (long) PacketUtil.readU16(p, ihl + 8) << 16 | PacketUtil.readU16(p, ihl + 10);
                            PacketUtil.writeU16(rst, 24, (int) (seq >>> 16) & 0xFFFF);
                            PacketUtil.writeU16(rst, 26, (int) seq & 0xFFFF);
                            rst[33] = 4;
                        } else {
                            // بدون ACK: ack = seq ورودی + طول داده + SYN + FIN، با RST|ACK
                            int syn = (tcpFlags & 2) != 0 ? 1 : 0;
                            int fin = (tcpFlags & 1) != 0 ? 1 : 0;
                            // Acknowledges everything the peer sent: its sequence number plus the
                            // data length plus one each for SYN and FIN, masked to 32 bits.
                            // Example: a bare SYN with seq 1000 gets ack 1001. Flag 20 is RST plus
                            // ACK.
                            long ack = 0xFFFFFFFFL
                                    & ((long) PacketUtil.readU16(p, ihl + 4) << 16 | PacketUtil.readU16(p, ihl + 6))
                                    + Math.max(payloadLen, 0) + syn + fin;
                            PacketUtil.writeU16(rst, 28, (int) (ack >>> 16) & 0xFFFF);
                            PacketUtil.writeU16(rst, 30, (int) ack & 0xFFFF);
                            rst[33] = 20;
                        }
                        // طول هدر TCP: ۵ کلمه
                        rst[32] = 80;
                        // The checksum covers the pseudo-header and the 20 TCP bytes while the
                        // checksum field is still zero, and is then one's-complemented.
                        PacketUtil.writeU16(rst, 36,
                                ~PacketUtil.checksum(PacketUtil.pseudoHeaderSum(src, dst, 6, 20), rst, 20, 20) & 0xFFFF);
                    }
                }
                if (rst != null) {
                    ParcelFileDescriptor fd = tunFd;
                    if (fd != null) {
                        // Holds lock so this write does not interleave with other writes that use
                        // the same lock.
                        synchronized (lock) {
                            try {
                                Os.write(fd.getFileDescriptor(), rst, 0, rst.length);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    public final Notification buildNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // On Android O and later, the channel is created only if it does not exist yet, so
        // repeated calls do not rebuild it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && NotificationHelper.getChannel(nm) == null) {
            NotificationHelper.prepareChannel();
            NotificationChannel ch = NotificationHelper.buildChannel();
            NotificationHelper.configureChannel(ch);
            nm.createNotificationChannel(ch);
        }

        PendingIntent openApp = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        // Request code 1 keeps this PendingIntent separate from the activity intent that uses code
        // 0.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, FzVpnService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);

        String text;
        // Offline takes priority. Otherwise ipRegistered TRUE, FALSE or null selects the
        // registered, failed or pending text; a null IP shows as empty.
        if (!VpnState.networkUp) {
            text = "اینترنت گوشی قطعه. برگشت، خودش وصل می\u200cشه.";
        } else if (ObjectsUtil.areEqual(VpnState.ipRegistered, Boolean.TRUE)) {
            String ip = VpnState.ipAddress;
            text = "آی\u200cپی " + (ip == null ? "" : ip) + " ثبت شد";
        } else if (ObjectsUtil.areEqual(VpnState.ipRegistered, Boolean.FALSE)) {
            text = "وصله، ولی آی\u200cپی ثبت نشد";
        } else {
            text = "داریم آی\u200cپی رو ثبت می\u200cکنیم…";
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationHelper.builder(this)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_stat_fz)
                .setContentTitle("فرامرز وصله")
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(openApp)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_stat_fz), "قطع کن", stop).build())
                .build();
    }

    public final void updateNotification() {
        // Does nothing once stopped, so a notification is not posted again after stopForeground
        // removed it.
        if (!running) return;
        try {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
        } catch (Exception ignored) {
        }
    }

    // وضعیت ثبت رو می‌خونه و در خطای موقت (net، busy، http5xx) حداکثر دو بار دوباره تلاش می‌کنه
    public final void checkStatusAndRetry(int attempt) {
        // At most three status reads per chain. Example: attempt 0 gets "net" and retries after 8
        // s; attempt 1 gets "http503" and retries after 20 s; attempt 2 always stops. Success, a
        // missing msg (read as "") or a non-transient message also end the chain.
        if (!running) return;
        Map<?, ?> status = ObjectsUtil.readStatus(this);
        updateNotification();
        String msg = status.get("msg") instanceof String ? (String) status.get("msg") : "";
        if (ObjectsUtil.areEqual(status.get("ok"), Boolean.TRUE) || attempt >= 2
                || !(msg.equals("net") || msg.equals("busy") || msg.startsWith("http5"))) {
            return;
        }
        scheduleCheck(attempt == 0 ? 8_000 : 20_000, attempt + 1);
    }

    public final void scheduleCheck(long delayMs, int attempt) {
        // Cancelling the pending check keeps only one retry chain active at a time.
        if (!running) return;
        ScheduledFuture<?> pending = checkFuture;
        if (pending != null) pending.cancel(false);
        try {
            // After onDestroy shuts the scheduler, schedule throws; the future is then cleared so
            // stopVpn has nothing to cancel.
            checkFuture = scheduler.schedule(new RetryTask(this, attempt, 0), delayMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            checkFuture = null;
        }
    }

    public final void reportServersUp() {
        // Publishes only on a change from down to up; calls while already up are silent.
        if (running && serversDownSince != 0) {
            serversDownSince = 0;
            VpnState.serversUp = true;
            VpnState.emitEvent(MapUtil.mapOf(
                    new ValuePair("type", "servers"), new ValuePair("up", Boolean.TRUE)));
        }
    }
}
