/*
 * A suspended call that resumes with invokeSuspend and reports to its completion.
 */
package unnamed;

public abstract class ContinuationImpl {
    public final ContinuationImpl completion;

    public ContinuationImpl(ContinuationImpl completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);
}
