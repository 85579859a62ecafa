/*
 * One UDP datagram read from the tun: ports, IPv4 addresses and payload.
 */
package unnamed;

public final class UdpPacket {
    public final int srcPort;
    public final int destPort;
    public final byte[] src;
    public final byte[] dst;
    public final byte[] payload;

    public UdpPacket(int srcPort, int destPort, byte[] src, byte[] dst, byte[] payload) {
        this.srcPort = srcPort;
        this.destPort = destPort;
        this.src = src;
        this.dst = dst;
        this.payload = payload;
    }
}
