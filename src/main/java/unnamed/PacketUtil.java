/*
 * IPv4 packet helpers: big-endian 16-bit fields, the IPv4 header and the Internet checksum.
 */
package unnamed;

public final class PacketUtil {
    public static final PacketUtil INSTANCE = new PacketUtil();

    public static int readU16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static void writeU16(byte[] b, int off, int value) {
        b[off] = (byte) (value >>> 8);
        b[off + 1] = (byte) value;
    }

    /** Writes a 20-byte header without options, TTL 64, and its checksum. */
    public final void writeIpv4Header(int total, int proto, byte[] buf, byte[] src, byte[] dst) {
        buf[0] = 0x45;
        buf[1] = 0;
        writeU16(buf, 2, total);
        writeU16(buf, 4, 0);
        writeU16(buf, 6, 0);
        buf[8] = 64;
        buf[9] = (byte) proto;
        writeU16(buf, 10, 0);
        System.arraycopy(src, 0, buf, 12, 4);
        System.arraycopy(dst, 0, buf, 16, 4);
        writeU16(buf, 10, ~checksum(0, buf, 0, 20) & 0xFFFF);
    }

    /** The one's-complement sum of len bytes from off, added to initial and folded to 16 bits. */
    public static int checksum(int initial, byte[] buf, int off, int len) {
        long sum = initial & 0xFFFFFFFFL;
        int i = 0;
        for (; i + 1 < len; i += 2) sum += readU16(buf, off + i);
        if (i < len) sum += (buf[off + i] & 0xFF) << 8;
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return (int) sum;
    }

    /** The sum of the IPv4 pseudo-header: addresses, protocol and transport length. */
    public static int pseudoHeaderSum(byte[] src, byte[] dst, int proto, int len) {
        return readU16(src, 0) + readU16(src, 2) + readU16(dst, 0) + readU16(dst, 2) + proto + len;
    }
}
