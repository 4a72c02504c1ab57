/*
 * Runs a hash-join test topology on an in-process local cluster for about twenty seconds, then
 * kills it and shuts the cluster down. Two random-integer spouts feed one HashJoinBolt, which
 * joins them on equal "seq" fields.
 */
package raincoat.test;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.generated.StormTopology;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.tuple.Fields;
import backtype.storm.utils.Utils;

import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.storm.HashJoinBolt;
import raincoat.test.generators.RandomIntegerSpout;

public class RunTestTopologies {
	public static void main(String[] args) {
		Config conf = new Config();
		conf.setDebug(true);
		conf.setNumWorkers(2);
		// Tick tuples every 2 seconds drive the join bolt's window sliding and eviction, matching
		// the tick size of 2 passed to the bolt.
		conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);

		LocalCluster cluster = new LocalCluster();
		cluster.submitTopology("test", conf, nextTestTopology());
		Utils.sleep(20000);
		cluster.killTopology("test");
		cluster.shutdown();
	}


	public static StormTopology nextTestTopology() {
		TopologyBuilder builder = new TopologyBuilder();

		builder.setSpout("source1", new RandomIntegerSpout(0, 10));
		builder.setSpout("source2", new RandomIntegerSpout(5, 15));

		Condition joinCondition = new Condition(new FieldValue("seq", false), new FieldValue("seq", false), Condition.Operator.EQUAL);
		// Both spouts reach the bolt by shuffle grouping; the bolt's stream names are the spout
		// component ids, with window max age 4 and tick size 2.
		builder.setBolt("join", new HashJoinBolt(joinCondition, new Fields("integer"), "source1", "source2", 4, 2, new Fields("integer", "integer2", "seq1", "seq2"))).shuffleGrouping("source2").shuffleGrouping("source1");
		return builder.createTopology();
	}
}
