/*
 * Stand-in for the phone's side of the VPN, as Robolectric shadows, used by the example and the
 * tests: the VpnService.Builder gives a named pipe as the tun, what the app writes to the tun with
 * Os.write goes to a queue, protect answers true, and the best-matching network callback is kept
 * by Robolectric's ConnectivityManager so that network changes can be delivered to it.
 */
package ir.dorbedex.app;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowVpnService;

public final class TunStandIn {
    /** When true, establish gives null, as when the VPN is not allowed. */
    public static volatile boolean refuse;
    /** The pipe of the last tun that was established. */
    public static volatile File pipe;
    /** Every packet the app wrote to the tun, in order. */
    public static final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

    /** Writes one packet into the tun, as the phone would for an app's packet. */
    public static void send(byte[] packet) throws IOException {
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(packet);
        }
    }

    /** The next packet the app wrote to the tun, or null after waitMs. */
    public static byte[] next(long waitMs) throws InterruptedException {
        return written.poll(waitMs, TimeUnit.MILLISECONDS);
    }

    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
            if (refuse) return null;
            File fifo = File.createTempFile("tun", ".fifo");
            fifo.delete();
            new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor();
            fifo.deleteOnExit();
            pipe = fifo;
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(Os.class)
    public static class OsShadow {
        @Implementation
        protected static int write(FileDescriptor fd, byte[] bytes, int offset, int count) {
            written.add(Arrays.copyOfRange(bytes, offset, offset + count));
            return count;
        }
    }

    @Implements(VpnService.class)
    public static class VpnServiceShadow extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(ConnectivityManager.class)
    public static class ConnectivityShadow extends ShadowConnectivityManager {
        @Implementation
        protected void registerBestMatchingNetworkCallback(NetworkRequest request,
                ConnectivityManager.NetworkCallback callback, Handler handler) {
            registerNetworkCallback(request, callback, handler);
        }
    }
}
