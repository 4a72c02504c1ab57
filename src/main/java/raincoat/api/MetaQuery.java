package raincoat.api;

import backtype.storm.tuple.Tuple;

import raincoat.ratree.Node;

/**
 * Encapsulates all the information regarding
 * one query.
 */
public interface MetaQuery {
	/**
	 * Every meta-query has a tree structure
	 * representing the relational algebra operators
	 */
	public Node getRoot();
	/**
	 * All meta-queries are contained within a window.
	 * 
	 * Note: The window determines which sort of 
	 * operators will be used in the topology.
	 */
	public Window<Tuple> getWindow();
	
	/**
	 * Name under which the query's topology is submitted.
	 */
	public String getQueryName();
}
