/*
 * Runs two topologies side by side on one in-process Storm cluster for fifteen seconds, then
 * checks each component's emitted counts to see that tuples flow. In the demo the select emits
 * some tuples but fewer than its source, and the join emits. In the test topology the join emits,
 * but no more than either spout. emitted gathers these counts from the cluster's topology and
 * executor summaries.
 */
package raincoat.test;

import static org.junit.Assert.assertTrue;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.generated.ExecutorSummary;
import backtype.storm.generated.TopologySummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import raincoat.api.RATreeNode;
import raincoat.builder.RaincoatFactory;
import raincoat.ratree.JoinNode;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;

/**
 * The local demos of RaincoatFactory and RunTestTopologies, run briefly on one LocalCluster.
 */
public class LocalClusterTest {

	/**
	 * Each component's all-time emitted count on the default stream, summed over its executors.
	 */
	public static Map<String, Long> emitted(LocalCluster cluster, String name) {
		Map<String, Long> counts = new HashMap<String, Long>();
		for (TopologySummary topology : cluster.getClusterInfo().get_topologies()) {
			if (!topology.get_name().equals(name)) continue;
			for (ExecutorSummary executor : cluster.getTopologyInfo(topology.get_id()).get_executors()) {
				// An executor that has not reported yet has null stats; the ":all-time" window
				// holds counts since start, keyed by stream.
				Map<String, Long> all = executor.get_stats() == null ? null : executor.get_stats().get_emitted().get(":all-time");
				if (all != null && all.get("default") != null) {
					// A component may run on several executors, so each executor's count adds to
					// that component's running total.
					counts.put(executor.get_component_id(), count(counts, executor.get_component_id()) + all.get("default"));
				}
			}
		}
		return counts;
	}

	static long count(Map<String, Long> counts, String component) {
		// A component with nothing emitted yet counts as 0 rather than failing on a null unbox.
		return counts.containsKey(component) ? counts.get(component) : 0;
	}

	@Test(timeout = 120000)
	public void demosFilterAndJoin() throws Exception {
		// RaincoatFactory.main's tree.
		Set<String> fields = new HashSet<String>(Arrays.asList("seq", "integer"));
		RATreeNode source = new SourceNode(null, fields, "random integer", "random-int", null);
		List<Condition> conditions = new ArrayList<Condition>();
		// 5 > integer keeps only integers below 5, which is why the select must emit fewer tuples
		// than its source.
		conditions.add(new Condition(new FieldValue(5, true), new FieldValue("integer", false), Condition.Operator.GREATER_THAN));
		RATreeNode select = new SelectNode(fields, fields, conditions).addChild(source);
		RATreeNode source2 = new SourceNode(null, fields, "random integer 2", "random-int", null);
		RATreeNode join = new JoinNode(new Condition(new FieldValue("integer", false), new FieldValue("integer2", false), Condition.Operator.EQUAL), fields, fields)
				.addChild(select).addChild(source2);
		RATreeNode root = new WindowNode(2, WindowNode.WindowType.MINUTES, 10).addChild(join);

		Config conf = new Config();
		conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);
		// A sample rate of 1.0 makes Storm count every emitted tuple rather than a sample, so the
		// comparisons below use exact counts.
		conf.put(Config.TOPOLOGY_STATS_SAMPLE_RATE, 1.0);
		LocalCluster cluster = new LocalCluster();
		try {
			cluster.submitTopology("demo", conf, new RaincoatFactory(conf).makeTopology(root));
			cluster.submitTopology("test", conf, RunTestTopologies.nextTestTopology());
			// Both topologies run for fifteen seconds before stats are read; the 120-second
			// timeout leaves room for startup and shutdown.
			Thread.sleep(15000);
			Map<String, Long> demo = emitted(cluster, "demo");
			assertTrue(demo.toString(), 0 < count(demo, select.getIdentifier()));
			assertTrue(demo.toString(), count(demo, select.getIdentifier()) < count(demo, source.getIdentifier()));
			assertTrue(demo.toString(), 0 < count(demo, join.getIdentifier()));
			// Each seq of one spout meets the same seq of the other once.
			Map<String, Long> test = emitted(cluster, "test");
			assertTrue(test.toString(), 0 < count(test, "join"));
			assertTrue(test.toString(), count(test, "join") <= Math.min(count(test, "source1"), count(test, "source2")));
		} finally {
			// Shutting down in finally stops the cluster even when an assertion fails.
			cluster.shutdown();
		}
	}
}
