/*
 * Reads packets from the tun while the VPN runs and hands each one to the service. It ends when
 * the VPN stops or the tun is closed.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import ir.dorbedex.app.FzVpnService;

import java.io.FileInputStream;
import java.io.IOException;

public final class TunReader implements Runnable {
    public final FzVpnService service;
    public final ParcelFileDescriptor tun;
    /** The task's kind, as ServiceTask has; reading the tun is the only one. */
    public final int kind;

    public TunReader(FzVpnService service, ParcelFileDescriptor tun, int kind) {
        this.service = service;
        this.tun = tun;
        this.kind = kind;
    }

    @Override
    public void run() {
        // One read gives one packet; 32767 bytes hold any packet of the tun's 1500-byte MTU.
        byte[] buf = new byte[32767];
        try {
            FileInputStream in = new FileInputStream(tun.getFileDescriptor());
            while (service.running) {
                int n = in.read(buf);
                if (n < 0) return;
                if (n > 0) service.handlePacket(buf, n);
            }
        } catch (IOException ignored) {
            // The tun was closed.
        }
    }
}
