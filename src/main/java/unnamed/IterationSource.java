/*
 * Values that can be walked by index.
 */
package unnamed;

public interface IterationSource {
    int count();

    Object get(int index);
}
