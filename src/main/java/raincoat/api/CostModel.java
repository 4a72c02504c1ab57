/*
 * Interface that gives an RATreeNode operator a cost as a Double.
 */
package raincoat.api;

public interface CostModel {

	public Double costOf(RATreeNode op);
}
