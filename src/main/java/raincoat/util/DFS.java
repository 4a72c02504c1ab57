package raincoat.util;

import java.util.HashSet;
import java.util.Set;

import raincoat.api.RATreeNode;

/**
 * Post-order walk: every child subtree is executed before its parent, and a node reached along
 * several paths is executed once.
 */
public abstract class DFS {

	protected void traverserTree(RATreeNode root) {
		traverserTree(root, new HashSet<RATreeNode>());
	}

	private void traverserTree(RATreeNode root, Set<RATreeNode> visited) {
		if (!visited.add(root)) {
			return;
		}
		for(RATreeNode child : root.getChildren()) {
			traverserTree(child, visited);
		}
		execute(root);
	}
	
	protected abstract void execute(RATreeNode root);
}
