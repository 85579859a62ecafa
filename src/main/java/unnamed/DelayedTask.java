/*
 * A task due at a time on a queue.
 */
package unnamed;

public abstract class DelayedTask implements Runnable {
    public final long time;
    public final TaskQueue queue;

    public DelayedTask(long time, TaskQueue queue) {
        this.time = time;
        this.queue = queue;
    }
}
