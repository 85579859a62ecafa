/*
 * Takes the actions handed to an activity.
 */
package unnamed;

public interface ConsumerHolder {
    void accept(ActivityConsumer action);
}
