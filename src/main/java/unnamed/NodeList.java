/*
 * The list of nodes a job state carries.
 */
package unnamed;

public class NodeList {
}
