/*
 * An activity that has a consumer holder, or null when it has none yet.
 */
package unnamed;

public interface ConsumerHolderOwner {
    ConsumerHolder getConsumerHolder();
}
