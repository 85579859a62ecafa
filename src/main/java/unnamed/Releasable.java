/*
 * Something that holds resources until it is released.
 */
package unnamed;

public interface Releasable {
    void release();

    void onReleased();
}
