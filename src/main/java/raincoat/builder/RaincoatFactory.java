package raincoat.builder;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.generated.StormTopology;
import backtype.storm.topology.BoltDeclarer;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.IRichSpout;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import raincoat.api.Operation;
import raincoat.api.RATreeNode;
import raincoat.api.RaincoatGrouping;
import raincoat.api.RaincoatTopologyTranslator;
import raincoat.api.Window;
import raincoat.operations.Count;
import raincoat.operations.Projection;
import raincoat.operations.Selection;
import raincoat.operations.Sum;
import raincoat.ratree.AggregatorNode;
import raincoat.ratree.JoinNode;
import raincoat.ratree.Node;
import raincoat.ratree.ProjectNode;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.storm.FunctionBolt;
import raincoat.storm.HashJoinBolt;
import raincoat.storm.RedisStream;
import raincoat.storm.StreamSpout;
import raincoat.storm.Tuples;
import raincoat.storm.WindowedBolt;
import raincoat.test.generators.RandomIntegerSpout;
import raincoat.util.DFS;
import raincoat.windows.SlidingTimedWindow;

import storm.kafka.Broker;
import storm.kafka.KafkaSpout;
import storm.kafka.SpoutConfig;
import storm.kafka.StaticHosts;
import storm.kafka.trident.GlobalPartitionInformation;

/**
 * This object makes a topology based on an existing RA tree.
 * 
 * In short, the following conversions are made:
 * - RA SourceNode -> Spout (i.e. KafkaSpout)
 * - RA SelectNode / ProjectNode -> Bolt (i.e. FunctionBolt)
 * - RA JoinNode -> Bolt (i.e. HashJoinBolt)
 * - RA AggregatorNode -> Bolt (i.e. WindowedBolt)
 *
 */
public class RaincoatFactory extends DFS implements RaincoatTopologyTranslator {
	
	/**
	 * Set per makeTopology call; builder and window node are only valid during that call.
	 */
	private TopologyBuilder _builder;
	private WindowNode _windowNode;
	private Config _config;
	
	/**
	 * The config supplies the Kafka host and partition settings and the Raincoat settings'
	 * sources and resources read in spoutForType.
	 */
	public RaincoatFactory(Config conf) {
		_config = conf;
	}
	
	/**
	 * Preconditions:
	 * - Root is a WindowNode with exactly one child;
	 * 
	 * The topology is constructed inside this function, so a
	 * caller can call makeTopology multiple times.
	 */
	public StormTopology makeTopology(RATreeNode root) {
		
		// Checked first, since the cast below needs a WindowNode.
		if(!(root instanceof WindowNode)) {
			throw new IllegalArgumentException("The root of the RA tree must be a WindowNode");
		}
		if(root.getChildren().size() != 1)
			throw new IllegalArgumentException("The WindowBolt cannot have more or less than one child.");
		
		// A new builder per call keeps repeated calls from sharing components.
		_builder = new TopologyBuilder();
		_windowNode = (WindowNode) root;
		
		// The window node itself becomes no component; it only supplies lifespan and tick size to
		// the bolts below.
		for (RATreeNode child: root.getChildren()) {
			traverserTree(child);
		}
		return _builder.createTopology();
	}

	/**
	 * The window is the root WindowNode's, which makeTopology reads itself.
	 */
	@Override
	public StormTopology createTopology(Node root, Window<Tuple> window) {
		return makeTopology(root);
	}
	
	/**
	 * Call back function for generating an explicit DAG
	 */
	@Override
	protected void execute(RATreeNode root) {
		// If the node is a source, add a spout to the topology
		if (root instanceof SourceNode) {
			makeSpout((SourceNode) root);
		} else if (root instanceof SelectNode 
				|| root instanceof ProjectNode) {
			makeFunctionBolt(root);
		} else if (root instanceof JoinNode) {
			makeJoinBolt((JoinNode) root);
		} else if (root instanceof AggregatorNode) {
			makeAggregatorBolt((AggregatorNode) root);
		}
	
		// Check postProcessingNode
		if (root.needsPostProcessing()) {
			// This edits the tree: the post-processing node keeps root as a child, so it
			// subscribes to root's output and is emitted right after it. Nodes of unmatched types
			// add no component but still reach this check.
			RATreeNode node = root.getPostProcessingNode();
			node.addChild(root);
			execute(node);
		}
	} 
	
	
	/**
	 * Add a source (i.e. Kafka spout) node to the topology
	 * 
	 * @param node
	 */
	private void makeSpout(SourceNode node) {
		IRichSpout spout = spoutForType(node);
		// The node identifier is the component id that bolts subscribe to, so identifiers must be
		// unique across the tree.
		_builder.setSpout(node.getIdentifier(), spout, node.getParallelismHint());
	}

	/**
	 * Add a select node to the topology.
	 * 
	 * This bolt takes tuples from the parent source node
	 * and uses the condition in SelectNode to filter out 
	 * values:
	 * 
	 * @param node
	 */
	private void makeFunctionBolt(RATreeNode node) {
		Operation<Tuple> operation = makeOperation(node);
		IRichBolt bolt = new FunctionBolt(operation);
		// Subscribe to children by a shuffle grouping
		subscribeToChildren(node, _builder.setBolt(node.getIdentifier(), bolt, node.getParallelismHint()));
	}

	/**
	 * Add a HashJoinBolt to the topology.
	 * 
	 * @param joinNode
	 */
	private void makeJoinBolt(JoinNode joinNode) {
		// Needs exactly two children; their identifiers at index 0 and 1 are passed in that order.
		// Lifespan and tick come from the root WindowNode.
		IRichBolt bolt = new HashJoinBolt(joinNode.getCondition(), new Fields(stringSetToList(joinNode.getOutputTuples())), joinNode.getChildren().get(0).getIdentifier(), joinNode.getChildren().get(1).getIdentifier(), windowLifespan(), getTickSize(), new Fields(stringSetToList(joinNode.getOutputTuples())));
		subscribeToChildren(joinNode, _builder.setBolt(joinNode.getIdentifier(), bolt, joinNode.getParallelismHint()));
	}
	
	/**
	 * Add an Aggregator node to the topology.
	 * 
	 * Note: If there is any condition attached to the aggrNode,
	 * those contitions should have been already to the aggrNode
	 * by a filtering bolt.
	 * 
	 * @param aggrNode
	 */
	private void makeAggregatorBolt(AggregatorNode aggrNode) {
		/* The operator type is defined in the aggrNode, therefore, there 
		 * is no need to check operator type  */
		IRichBolt bolt = new WindowedBolt(makeAggregatorOperator(aggrNode), new SlidingTimedWindow(windowLifespan(), getTickSize()));
		// Uses the root window's lifespan and tick size, so every aggregator shares one window
		// definition.
		subscribeToChildren(aggrNode, _builder.setBolt(aggrNode.getIdentifier(), bolt, aggrNode.getParallelismHint()));
	}
	
	/**
	 * One shuffle subscription per child, by child identifier; the grouping checked is the
	 * parent's, so a non-SHUFFLE parent fails on its first child and a childless node subscribes
	 * to nothing.
	 */
	private void subscribeToChildren(RATreeNode root, BoltDeclarer boltDeclarer) {
		for (RATreeNode child: root.getChildren()) {
			if (root.getGrouping() == RaincoatGrouping.SHUFFLE) {
				boltDeclarer.shuffleGrouping(child.getIdentifier());
			} else {
				throw new IllegalArgumentException("Grouping ("+root.getGrouping()+") not mapped.");
			}
		}
	}
	
	private IRichSpout spoutForType(SourceNode node) {
		// A null type throws NullPointerException on equals.
		String type = node.getSourceType();
		if (type.equals("kafka")) {
			// Reads "kafka.spout.hosts", "kafka.spout.partitions" and the offsets root "kafka.zkroot";
			// the node name becomes the Kafka topic, and each source keeps its offsets under its own
			// id, the node identifier.
			List<String> hostStrings = (List<String>) _config.get("kafka.spout.hosts"); 
			int partitionsPerHost = (Integer)_config.get("kafka.spout.partitions");
			GlobalPartitionInformation partitions = new GlobalPartitionInformation();
			for (int h = 0; h < hostStrings.size(); h++) {
				for (int p = 0; p < partitionsPerHost; p++) {
					partitions.addPartition(h * partitionsPerHost + p, Broker.fromString(hostStrings.get(h)));
				}
			}
			SpoutConfig spoutConfig = new SpoutConfig(
					new StaticHosts(partitions),
					node.getName(),
					(String) _config.get("kafka.zkroot"),
					node.getIdentifier()
			);
			
			return new KafkaSpout(spoutConfig);
		} else if (type.equals("RedisStream")) {
			// Server and channel are found as Config.main finds them: the source's server names
			// an entry of the resources.
			raincoat.util.Config source = new raincoat.util.Config((Map<String, Object>) _config.get(raincoat.util.Config.SOURCES)).get(node.getName());
			raincoat.util.Config resource = new raincoat.util.Config((Map<String, Object>) _config.get(raincoat.util.Config.RESOURCES)).get(source.getString("server"));
			return new StreamSpout(new RedisStream(node.getName(), new Fields(stringSetToList(node.getOutputTuples())),
					resource.getString("host"), resource.getInt("port"), source.get("options").getString("channel")));
		} else if (type.equals("random-int")) {
			/* Spout used locally for testing sourceNode */
			return new RandomIntegerSpout(0, 10);
		} else {
			// Only "kafka", "RedisStream" and "random-int" are recognised.
			throw new IllegalArgumentException("Spout type not mapped.");
		}
	}
	
	/**
	 * Factory method for concrete implementations of the Operation 
	 * interface.
	 * @param node
	 */
	private Operation<Tuple> makeOperation(RATreeNode node) {
		// Only SELECT and PROJECT have an Operation mapping; any other operator throws here.
		if (node.getOperator() == AlgebraOperator.SELECT) {
			/** I actually need the set in the order of the fields. I don't think ordering by alphabetical order will work. */
			return new Selection(new Fields(stringSetToList(node.getOutputTuples())), ((SelectNode)node).getConditions());
		} else if (node.getOperator() == AlgebraOperator.PROJECT) {
			return new Projection(new Fields(stringSetToList(node.getOutputTuples())));
		} else {
			throw new IllegalArgumentException("Operator not mapped.");
		}
	}
	
	/**
	 * Factory method for concrete implementations of the Operation 
	 * interface.
	 * @param node
	 */
	private Operation<Tuples> makeAggregatorOperator(AggregatorNode node) {
		// Only SUM and COUNT are mapped; the field's value is cast to String, so it must hold the
		// field name. The output is named as the tree names the aggregate (e.g. sum:a).
		List<String> aggregate = stringSetToList(node.getOutputTuples());
		if (node.getType() == AggregatorNode.AggregatorType.SUM) {
			return new Sum((String)node.getField().getValue(), aggregate.get(0));
		} else if (node.getType() == AggregatorNode.AggregatorType.COUNT) {
			return new Count(new Fields(aggregate));
		} else {
			throw new IllegalArgumentException("Aggregator not mapped.");
		}
	}
	
	/**
	 * Only valid while makeTopology runs, after _windowNode is set.
	 */
	private Integer windowLifespan() {
		return _windowNode.getWindowSize();
	}
	
	private Integer getTickSize() {
		return _windowNode.getTickInterval();
	}
	
	private List<String> stringSetToList(Set<String> set) {
		List<String> list = new ArrayList<String>();
		// Order follows the set's iteration order, which fixes the positions in the resulting
		// Fields.
		for (String string: set) {
			list.add(string);
		}
		return list;
	}
	
	/**
	 * Local demo: a window over a join of a filtered random source with a second random source,
	 * run for 20 seconds, then torn down.
	 */
	public static void main(String[] args) {
		Config conf = new Config();
		conf.setDebug(true);
	    conf.setNumWorkers(2);
	    // Storm sends tick tuples to each bolt every 2 seconds.
	    conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);
	    List<String> hostStrings = new ArrayList<String>();
	    hostStrings.add("localhost");
	    conf.put("kafka.spout.hosts", hostStrings);
	    conf.put("kafka.spout.partitions", 1);
	    // ZooKeeper paths start with "/".
	    conf.put("kafka.zkroot", "/kafka-spout");
		
		RaincoatFactory topologyFactory = new RaincoatFactory(conf);
		
		Set<String> sourceOutputFields = new HashSet<String>();
		sourceOutputFields.add("seq");
		sourceOutputFields.add("integer");
		RATreeNode sourceNode = new SourceNode(null, sourceOutputFields, "random integer", "random-int", null);
		
		List<Condition> conditions = new ArrayList<Condition>();
		conditions.add(new Condition(new FieldValue(5, true), new FieldValue("integer", false), Condition.Operator.GREATER_THAN));
		RATreeNode selectNode = new SelectNode(sourceOutputFields, sourceOutputFields, conditions);
		selectNode.addChild(sourceNode);
		
		Set<String> sourceOutputFields2 = new HashSet<String>();
		sourceOutputFields2.add("seq2");
		sourceOutputFields2.add("integer2");
		RATreeNode sourceNode2 = new SourceNode(null, sourceOutputFields, "random integer 2", "random-int", null);
		
		RATreeNode joinNode = new JoinNode(new Condition(new FieldValue("integer", false), new FieldValue("integer2", false), Condition.Operator.EQUAL), sourceOutputFields, sourceOutputFields);
		joinNode.addChild(selectNode);
		joinNode.addChild(sourceNode2);
		
		// The root must be a WindowNode with one child, per makeTopology's checks.
		RATreeNode root = new WindowNode(2, WindowNode.WindowType.MINUTES, 10);
		root.addChild(joinNode);
		
		StormTopology topology = topologyFactory.makeTopology(root);
		
		LocalCluster cluster = new LocalCluster();
		cluster.submitTopology("test", conf, topology);
		// 20000 ms: the topology runs for 20 seconds before it is killed.
		Utils.sleep(20000);
		cluster.killTopology("test");
		cluster.shutdown();

		System.err.println("Done");
	}
}
