package raincoat.api;

/**
 * These statistics are used to evaluate both static (i.e. function for calculating an incoming window
 * resource requirement) and dynamic cost (i.e. the cost is measured by checking how many resources
 * are used by for each join operator)
 */
public interface StatisticsContainer {
	/** Function used by RATreeNodes to store and get the output cardinality of each RATreeNode */
	public Integer getOutputCardinality(String nodeIdentifier);
}
