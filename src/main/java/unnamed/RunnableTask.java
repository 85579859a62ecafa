/*
 * Runs a Runnable as a DelayedTask scheduled at a given time on a TaskQueue. It describes itself
 * by the runnable's class, its identity hash, the time and the queue.
 */
package unnamed;

import java.util.Objects;

public final class RunnableTask extends DelayedTask {
    public final Runnable task;

    public RunnableTask(Runnable runnable, long time, TaskQueue taskQueue) {
        super(time, taskQueue);
        this.task = runnable;
    }

    @Override
    public final void run() {
        try {
            this.task.run();
        } finally {
            // This runs even when the task throws; a null queue throws NullPointerException.
            Objects.requireNonNull(this.queue);
        }
    }

    @Override
    public final String toString() {
        Runnable runnable = this.task;
        return "Task[" + runnable.getClass().getSimpleName() + "@" + ConfigLoader.identityHash(runnable) + ", " + this.time + ", " + this.queue + "]";
    }
}
