/*
 * The scope a stage runs in.
 */
package unnamed;

public interface Scope {
}
