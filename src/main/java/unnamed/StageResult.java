/*
 * What a stage gave.
 */
package unnamed;

public interface StageResult {
}
