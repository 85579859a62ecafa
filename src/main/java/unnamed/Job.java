/*
 * A unit of work that can be cancelled.
 */
package unnamed;

public interface Job {
}
