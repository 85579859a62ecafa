/*
 * The controller that a FeatureCallback registers an update for.
 */
package unnamed;

public interface Controller {
}
