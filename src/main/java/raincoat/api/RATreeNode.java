package raincoat.api;

import java.util.List;
import java.util.Set;

import raincoat.sql.AlgebraOperator;

/**
 * Tree node interface from RA operators
 * 
 *
 */
public interface RATreeNode {
	public String getIdentifier();
	public List<String> getSourceIdentifier();
	
	public AlgebraOperator getOperator();
	public List<RATreeNode> getChildren();
	public Set<String> getInputTuples();
	public Set<String> getOutputTuples();
	public boolean containsField(String field);
	/**
	 * Given the composite cost model (C_{CPU}, C_{Memory}, ...), calculate the 
	 * cost for a sub-tree, given C and the weight per C_{i}.
	 * 
	 * @param numTuples number of input tuples
	 */
	public Double getCost(int numTuples);
	public RATreeNode addChild(RATreeNode child);
	/**
	 * When true, getPostProcessingNode must return a node; the builder makes this node its child
	 * and emits it as well.
	 */
	public boolean needsPostProcessing();
	public RATreeNode getPostProcessingNode();
	public Integer getParallelismHint();
	/**
	 * The builder maps only SHUFFLE and throws on anything else.
	 */
	public RaincoatGrouping getGrouping();
}
