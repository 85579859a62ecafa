/*
 * The queue that delayed tasks wait on.
 */
package unnamed;

public final class TaskQueue {
}
