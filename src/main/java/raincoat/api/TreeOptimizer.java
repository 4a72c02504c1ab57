package raincoat.api;

import raincoat.ratree.Node;

/**
 * This class optimizes the RATree given its statistics 
 */
public interface TreeOptimizer {

	/**
	 * Given the statistics collected from Zookeper, optimize the relational algebra tree.
	 */
	public Node optimize(MetaQuery meta);
}
