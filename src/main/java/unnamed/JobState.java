/*
 * Marks a value that can stand as a job's state.
 */
package unnamed;

public interface JobState {
}
