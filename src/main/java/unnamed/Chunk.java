/*
 * One piece of a loaded asset.
 */
package unnamed;

public final class Chunk {
}
