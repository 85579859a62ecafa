/*
 * A cancellation exception tied to a Job, where two instances are equal when message, job and
 * cause all match. The job field is transient, so serialization skips it.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException {
    public final transient Job job;

    public JobCancellationException(String message, Throwable cause, Job job) {
        super(message);
        this.job = job;
        // A null cause leaves the cause uninitialised rather than set to null.
        if (cause != null) {
            initCause(cause);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof JobCancellationException) {
            JobCancellationException jobCancellationException = (JobCancellationException) other;
            if (ObjectsUtil.areEqual(jobCancellationException.getMessage(), getMessage()) && ObjectsUtil.areEqual(jobCancellationException.job, this.job) && ObjectsUtil.areEqual(jobCancellationException.getCause(), getCause())) {
                return true;
            }
        }
        return false;
    }

    @Override // java.lang.Throwable
    public Throwable fillInStackTrace() {
        // No stack is captured and the trace is always empty, which keeps creating these
        // exceptions cheap.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals: with message hash m, job hash j and no cause, the
        // result is (m*31 + j)*31.
        int result = getMessage().hashCode() * 31;
        result = (this.job.hashCode() + result) * 31;
        Throwable cause = getCause();
        return result + (cause != null ? cause.hashCode() : 0);
    }

    @Override // java.lang.Throwable
    public String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
