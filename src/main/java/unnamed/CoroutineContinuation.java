/*
 * Carries one suspended call of owner.run: the saved fields hold values across suspension, and
 * label tracks the resume point.
 */
package unnamed;

public final class CoroutineContinuation extends ContinuationImpl {
    public Stage savedStage;
    public Scope savedScope;
    public StageResult savedResult;
    public Job savedJob;
    public Object savedValue;
    public Object result;
    public int label;
    public final Stage owner;

    public CoroutineContinuation(Stage owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    /** Re-enters the owner's suspending call and returns what it returns. */
    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Sets label's top bit before re-entering owner.run with this object.
        this.label |= Integer.MIN_VALUE;
        return owner.run(null, this);
    }
}
