/*
 * An action handed to an activity's consumer holder.
 */
package unnamed;

public interface ActivityConsumer {
}
