/*
 * A listener told of feature changes.
 */
package unnamed;

public interface FeatureUpdate {
}
