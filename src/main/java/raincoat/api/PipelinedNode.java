package raincoat.api;

import java.util.List;

/**
 * Represents a set of nodes (i.e. i=1 ... n) that are chainned:
 * f_{1} = f_{2} = ... = f{n}
 */
public interface PipelinedNode extends RATreeNode {
	
	/**
	 * Get every node f_{i} that were initially represented 
	 * as separated nodes but were pipelined together
	 */
	public List<RATreeNode> getPipelinedNodes();
	
	/**
	 * Boxed Boolean, so a null result fails when unboxed in a condition.
	 */
	public Boolean isPiped();
}
