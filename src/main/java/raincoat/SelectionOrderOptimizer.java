package raincoat;

import java.util.ArrayList;

import raincoat.api.MetaQuery;
import raincoat.api.RATreeNode;
import raincoat.api.StatisticsContainer;
import raincoat.api.TreeOptimizer;
import raincoat.ratree.Node;
import raincoat.ratree.SelectNode;
import raincoat.sql.RATreeBuilder;

/**
 * The basic tree optimizer: where a filter's only child is another filter, and the upper one passes
 * a smaller share of its input than the lower one, the two change places, so that the more
 * selective filter is applied first. Nodes without statistics stay where they are.
 */
public class SelectionOrderOptimizer implements TreeOptimizer {

	private StatisticsContainer _statistics;

	public SelectionOrderOptimizer(StatisticsContainer statistics) {
		_statistics = statistics;
	}

	@Override
	public Node optimize(MetaQuery meta) {
		if (reorder(meta.getRoot())) {
			RATreeBuilder.printDebug(meta.getRoot());
		}
		return meta.getRoot();
	}

	private boolean reorder(Node parent) {
		boolean changed = false;
		for (RATreeNode child : new ArrayList<RATreeNode>(parent.getChildren())) {
			if (child instanceof SelectNode && child.getChildren().size() == 1
					&& child.getChildren().get(0) instanceof SelectNode
					&& share(child) < share(child.getChildren().get(0))) {
				Node upper = (Node) child;
				Node lower = (Node) upper.getChildren().get(0);
				Node below = (Node) lower.getChildren().get(0);
				parent.removeChild(upper);
				parent.addChild(lower);
				upper.removeChild(lower);
				upper.addChild(below);
				lower.removeChild(below);
				lower.addChild(upper);
				changed = true;
			}
		}
		for (RATreeNode child : parent.getChildren()) {
			changed |= reorder((Node) child);
		}
		return changed;
	}

	/**
	 * The node's output cardinality over its child's; NaN, which is never smaller, without
	 * statistics.
	 */
	private double share(RATreeNode node) {
		Integer out = _statistics.getOutputCardinality(node.getIdentifier());
		Integer in = _statistics.getOutputCardinality(node.getChildren().get(0).getIdentifier());
		if (out == null || in == null) {
			return Double.NaN;
		}
		return (double) out / in;
	}
}
