/*
 * A one-argument transform.
 */
package unnamed;

public interface Transform {
    Object apply(Object p1);
}
