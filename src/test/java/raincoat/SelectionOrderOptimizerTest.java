/*
 * Builds by hand a chain of project, upper filter, lower filter and source, then runs
 * SelectionOrderOptimizer on it with statistics given as value, key pairs. The filters swap only
 * when the upper one passes a smaller share of its input. They stay put when the shares favour the
 * current order or when a count is missing.
 */
package raincoat;

import static org.junit.Assert.assertSame;

import backtype.storm.tuple.Tuple;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import raincoat.api.MetaQuery;
import raincoat.api.Window;
import raincoat.ratree.Node;
import raincoat.ratree.ProjectNode;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.sql.Condition;
import raincoat.test.StatisticsHashContainer;

public class SelectionOrderOptimizerTest {
	final Node source = new SourceNode("source", null, new HashSet<String>(), "streamA", "RedisStream", null);
	final Node lower = new SelectNode("lower", null, new HashSet<String>(), Collections.<Condition>emptyList());
	final Node upper = new SelectNode("upper", null, new HashSet<String>(), Collections.<Condition>emptyList());
	final Node project = new ProjectNode(null, new HashSet<String>());

	/**
	 * Links the shared node fields, so each test calls it once, and wraps the tree in a MetaQuery
	 * named "test".
	 */
	MetaQuery tree() {
		lower.addChild(source);
		upper.addChild(lower);
		project.addChild(upper);
		return Raincoat.metaQuery(project, "test");
	}

	void optimize(MetaQuery meta, Object... valueKeyPairs) {
		new SelectionOrderOptimizer(new StatisticsHashContainer(valueKeyPairs)).optimize(meta);
	}

	@Test
	public void theMoreSelectiveFilterGoesFirstAndStays() {
		MetaQuery meta = tree();
		// Lower passes 17/20 = 0.85 and upper 9/17 ≈ 0.53, which is smaller, so the filters swap.
		optimize(meta, 20, "source", 17, "lower", 9, "upper");
		assertSame(lower, project.getChildren().get(0));
		assertSame(upper, lower.getChildren().get(0));
		assertSame(source, upper.getChildren().get(0));
		// The running topology still counts the old order: the next pass keeps the new one.
		optimize(meta, 20, "source", 17, "lower", 9, "upper");
		assertSame(lower, project.getChildren().get(0));
	}

	@Test
	public void filtersStayWithoutAGainOrWithoutStatistics() {
		MetaQuery meta = tree();
		// Lower passes 9/20 = 0.45 and upper 8/9 ≈ 0.89, so the upper one keeps more and the order
		// stays.
		optimize(meta, 20, "source", 9, "lower", 8, "upper");
		assertSame(upper, project.getChildren().get(0));
		// Without a count for source, lower's share is NaN, and any comparison with NaN is false.
		optimize(meta, 17, "lower", 9, "upper");
		assertSame(upper, project.getChildren().get(0));
	}
}
