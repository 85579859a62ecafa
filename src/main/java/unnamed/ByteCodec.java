/*
 * Two-way conversion between arbitrary values and ByteBuffer contents.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Converts values to and from bytes.
 */
public interface ByteCodec {
    Object decode(ByteBuffer bytes);
    ByteBuffer encode(Object value);
}
