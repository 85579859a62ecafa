/*
 * Copies a range of a byte array.
 */
package unnamed;

import java.util.Arrays;

public abstract class ByteUtil {
    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
