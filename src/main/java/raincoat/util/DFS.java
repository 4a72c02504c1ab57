package raincoat.util;

import raincoat.api.RATreeNode;

/**
 * Post-order walk: every child subtree is executed before its parent.
 */
public abstract class DFS {

	protected void traverserTree(RATreeNode root) {
		for(RATreeNode child : root.getChildren()) {
			traverserTree(child);
		}
		execute(root);
	}
	
	protected abstract void execute(RATreeNode root);
}
