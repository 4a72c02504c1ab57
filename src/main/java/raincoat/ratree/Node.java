/*
 * Base for the relational-algebra tree nodes: each holds its operator, input and output tuple
 * names, an identifier and an ordered list of child nodes. Trees are built with addChild, which
 * rejects a node already present. getSources walks every descendant depth-first to collect
 * SourceNode instances, which subclasses use to map their fields back to sources. Post-processing,
 * parallelism and grouping answers come from fixed defaults set here.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import raincoat.api.OperationCost;
import raincoat.api.RATreeNode;
import raincoat.api.RaincoatGrouping;
import raincoat.sql.AlgebraOperator;

public abstract class Node implements RATreeNode {
    private List<RATreeNode> children = new ArrayList<RATreeNode>();
    private AlgebraOperator operationType;
    private Set<String> inputTuples;
    private Set<String> outputTuples;
    private String _identifier;
    private Boolean _needsPostProcessing;
    private RATreeNode _postProcessingNode;
    private Integer _parallelismHint;
    
    public Node(AlgebraOperator operationType, Set<String> inputTuples, Set<String> outputTuples) {
    	// Without a given identifier, a random UUID string gives each node its own identifier.
    	this(UUID.randomUUID().toString(), operationType, inputTuples, outputTuples);
    }
    
    public Node(String identifier, AlgebraOperator operationType, Set<String> inputTuples, Set<String> outputTuples){
        this.operationType = operationType;
        this.inputTuples = inputTuples;
        this.outputTuples = outputTuples;
        _identifier = identifier;
        // Defaults are no post-processing, no post-processing node and parallelism 1. This class
        // has no setters for them, so the cost model divides operation cost by 1.
        _needsPostProcessing = false;
        _postProcessingNode = null;
        _parallelismHint = 1;
    }

    @Override
	public String getIdentifier() {
		return _identifier;
	}

    @Override
    public Set<String> getInputTuples() {
        return inputTuples;
    }

    @Override
    public Set<String> getOutputTuples() {
        return outputTuples;
    }
    
    @Override
    public boolean containsField(String field){
    	//check if output tuples contain the field
    	for (String tupleName:outputTuples){
    		// Names match ignoring case, so asking for "ColA" finds an output tuple named "cola".
    		if (tupleName.equalsIgnoreCase(field)){
    			return true;
    		}
    	}
    	return false;
    }

    @Override
    public RATreeNode addChild(RATreeNode node){
        // contains relies on equals, which these node classes do not override, so only the very
        // same instance is rejected.
        if (children.contains(node)){
            throw new IllegalArgumentException("Node already added to this node");
        }

        children.add(node);

        return this;
    }

    public void setInputTuples(Set<String> inputTuples) {
        this.inputTuples = inputTuples;
    }

    public boolean removeChild(Node node) {
        return children.remove(node);
    }

    @Override
    public List<RATreeNode> getChildren() {
        // Callers get a read-only view; changes go through addChild and removeChild.
        return Collections.unmodifiableList(children);
    }

    @Override
    public AlgebraOperator getOperator(){
        return operationType;
    }

    @Override
	public Double getCost(int numTuples) {
		return OperationCost.getCost(operationType, numTuples);
	}

    @Override
	public String toString() {
		String outputTuples = "";
		// Each field is followed by ", ", so the text ends with a separator, e.g. "PROJECT: a, b,
		// ".
		for (String field: getOutputTuples()){
			outputTuples += field + ", ";
		}
		return operationType + ": " + outputTuples;
	}
    
	/**
	 * The walk starts from the children, not this node, so a node never lists itself. The set
	 * drops sources reached by more than one path.
	 */
	protected HashSet<RATreeNode> getSources() {
        HashSet<RATreeNode> sources = new HashSet<RATreeNode>();
		for (RATreeNode child:getChildren()){
			getSources(child, sources);
		}
		return sources;
	}
	
	private void getSources(RATreeNode currentNode, HashSet<RATreeNode> sources){
		// The walk continues below a SourceNode too, so sources nested under one are also
		// collected.
		if (currentNode instanceof SourceNode){
			sources.add(currentNode);
		}
		for (RATreeNode node:currentNode.getChildren()){
			getSources(node, sources);
		}
	}

    @Override
    public boolean needsPostProcessing(){
        return _needsPostProcessing;
    }

    @Override
    public RATreeNode getPostProcessingNode(){
        return _postProcessingNode;
    }

    @Override
    public Integer getParallelismHint(){
        return _parallelismHint;
    }

    @Override
    public RaincoatGrouping getGrouping(){
        return RaincoatGrouping.SHUFFLE;
    }
}
