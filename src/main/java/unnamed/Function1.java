/*
 * A function of one argument.
 */
package unnamed;

public interface Function1 {
    Object invoke(Object p1);
}
