/*
 * Exercises the cost model on small hand-built samples of tuples tagged by source. It checks the
 * fraction of a source's tuples that pass a select or a join, and the cost of a whole tree. It
 * also checks the per-operator cost formulas, how each node type reports the sources behind its
 * fields, and how statistics are built from value-key pairs. A sample is narrowed to one source
 * with filterTuples before a probability is taken from it.
 */
package raincoat.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import raincoat.api.OperationCost;
import raincoat.api.RATreeNode;
import raincoat.builder.PipelineTuple;
import raincoat.ratree.AggregatorNode;
import raincoat.ratree.JoinNode;
import raincoat.ratree.ProjectNode;
import raincoat.ratree.RATreeCostModel;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.storm.Tuples;

public class CostModelTest {

	static Set<String> set(String... fields) {
		return new HashSet<String>(Arrays.asList(fields));
	}

	/**
	 * Shared sample: source1 holds A = 1, 2, 3, 4 and source2 holds B = 2, 4, 6, 8, 10, built anew
	 * on each call so tests don't share changes.
	 */
	static Tuples tuples() {
		Tuples tuples = new Tuples();
		for (int i = 1; i <= 4; i++) {
			tuples.add(new PipelineTuple("source1", new Fields("A"), new Values(i)));
		}
		for (int i = 1; i <= 5; i++) {
			tuples.add(new PipelineTuple("source2", new Fields("B"), new Values(i * 2)));
		}
		return tuples;
	}

	@Test
	public void pricesThePrototypeTree() {
		Tuples tuples = new Tuples();
		int[] a = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		int[] b = {13, 23, 75, 3, 654, 12, 45, 78, 9, 3};
		int[] d = {675, 61, 75, 21, 0, 233, 33, 12, 432, 234};
		for (int i = 0; i < 10; i++) {
			tuples.add(new PipelineTuple("source1", new Fields("A", "B", "C", "D"), new Values(a[i], b[i], "c", d[i])));
		}
		for (int i = 1; i <= 5; i++) {
			tuples.add(new PipelineTuple("source2", new Fields("A2", "B2"), new Values(i, i)));
		}
		// Ten source1 rows of four fields and five source2 rows feed the prototype tree, which is
		// expected to cost exactly 141 with the second constructor argument at 3.2.
		assertEquals(141.0, new RATreeCostModel(tuples, 3.2).costOf(RATreeCostModelPrototype.getRATree()), 1e-9);
	}

	@Test
	public void estimatesFiltersAndJoins() {
		RATreeCostModel model = new RATreeCostModel(tuples(), 1.0);
		SelectNode select = new SelectNode(set("A"), set("A"), Collections.singletonList(
				new Condition(new FieldValue("A", false), new FieldValue(2, true), Condition.Operator.GREATER_THAN)));
		RATreeNode source = new SourceNode("source1", null, set("A"), "source1", "redis", null);
		// Of A = 1..4 only 3 and 4 meet A > 2, so 2 of 4 pass, giving 0.5; a source node has no
		// condition, so every tuple passes it.
		assertEquals(0.5, model.passingProbability(model.filterTuples("source1", tuples()), select), 1e-9);
		assertEquals(1.0, model.passingProbability(tuples(), source), 1e-9);
		// A tuple passes a select when it meets all its conditions: only A = 3 meets A > 2 and A < 4.
		SelectNode between = new SelectNode(set("A"), set("A"), Arrays.asList(
				new Condition(new FieldValue("A", false), new FieldValue(2, true), Condition.Operator.GREATER_THAN),
				new Condition(new FieldValue("A", false), new FieldValue(4, true), Condition.Operator.LESS_THAN)));
		assertEquals(0.25, model.passingProbability(model.filterTuples("source1", tuples()), between), 1e-9);

		JoinNode join = new JoinNode(new Condition(new FieldValue("A", false), new FieldValue("B", false), Condition.Operator.EQUAL), set("A", "B"), set("A", "B"));
		// A in 1..4 meets B in 2, 4, 6, 8, 10 twice among 20 pairs.
		assertEquals(0.1, model.joinProbability(model.filterTuples("source1", tuples()), model.filterTuples("source2", tuples()), join), 1e-9);
		assertEquals(Integer.valueOf(9), model.expectedNumOfTuples(join));
		// A join below a select filters nothing of the select's sample.
		assertEquals(1.0, model.passingProbability(tuples(), join), 1e-9);

		// Source 0, the select 4 tuples from its source plus network 1.
		select.addChild(source);
		assertEquals(5.0, model.costOf(select), 1e-9);
	}

	@Test
	public void operationCosts() {
		// Expected formulas for n = 100: select and project cost n, a join n squared, an
		// aggregator 2n; a source costs 0 even with a null count, and a window is rejected.
		assertEquals(100.0, OperationCost.getCost(AlgebraOperator.SELECT, 100), 0);
		assertEquals(100.0, OperationCost.getCost(AlgebraOperator.PROJECT, 100), 0);
		assertEquals(10000.0, OperationCost.getCost(AlgebraOperator.JOIN, 100), 0);
		assertEquals(200.0, OperationCost.getCost(AlgebraOperator.AGGREGATOR, 100), 0);
		assertEquals(0.0, OperationCost.getCost(AlgebraOperator.SOURCE, null), 0);
		try {
			OperationCost.getCost(AlgebraOperator.WINDOW, 100);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void eachNodeNamesItsSources() {
		RATreeNode a = new SourceNode("a", null, set("x"), "a", "redis", null);
		RATreeNode b = new SourceNode("b", null, set("y", "z"), "b", "redis", null);
		// A source names itself, and a join names the sources of both its children.
		assertEquals(Arrays.asList("a"), a.getSourceIdentifier());
		JoinNode join = new JoinNode(new Condition(new FieldValue("x", false), new FieldValue("y", false), Condition.Operator.EQUAL), set("x", "y", "z"), set("x", "y", "z"));
		join.addChild(a).addChild(b);
		assertEquals(set("a", "b"), new HashSet<String>(join.getSourceIdentifier()));
		SelectNode select = new SelectNode(set("x", "y", "z"), set("x", "y", "z"), Collections.singletonList(
				new Condition(new FieldValue(3, true), new FieldValue("z", false), Condition.Operator.LESS_THAN)));
		select.addChild(join);
		// A select names only the sources of the fields in its conditions, and z comes only from
		// b.
		assertEquals(Arrays.asList("b"), select.getSourceIdentifier());
		AggregatorNode sum = new AggregatorNode(set("x"), set("sum:x"), AggregatorNode.AggregatorType.SUM, new FieldValue("x", false));
		sum.addChild(select);
		// The sum over x traces back to a alone.
		assertEquals(Arrays.asList("a"), sum.getSourceIdentifier());
		ProjectNode project = new ProjectNode(set("x", "y"), set("y", "z"));
		project.addChild(join);
		// A project yields one entry per field of its second set, y and z, both from b, keeping
		// the duplicate; a window yields no sources at all.
		assertEquals(Arrays.asList("b", "b"), project.getSourceIdentifier());
		assertEquals(Collections.emptyList(), new WindowNode(1, WindowNode.WindowType.MINUTES, 5).addChild(project).getSourceIdentifier());
	}

	@Test
	public void statisticsComeInValueKeyPairs() {
		// Arguments alternate count then key, so an odd number leaves a count without a key and is
		// rejected.
		StatisticsHashContainer statistics = new StatisticsHashContainer(10, "a", 5, "b");
		assertEquals(Integer.valueOf(10), statistics.getOutputCardinality("a"));
		assertEquals(Integer.valueOf(5), statistics.getOutputCardinality("b"));
		try {
			new StatisticsHashContainer(10, "a", 5);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
