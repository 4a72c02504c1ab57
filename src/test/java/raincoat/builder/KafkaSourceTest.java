/*
 * Builds a window over a projection of two Kafka sources, each reading its own topic, and runs it
 * on an in-process LocalCluster. Three messages go to topic a and two to topic b before
 * submission, then two more go to topic a afterwards. The test polls the emitted counts until the
 * projection reaches 7, then checks that 5 came from a and 2 from b.
 */
package raincoat.builder;

import static org.junit.Assert.assertEquals;

import backtype.storm.Config;
import backtype.storm.LocalCluster;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Test;

import raincoat.api.RATreeNode;
import raincoat.ratree.ProjectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;
import raincoat.test.LocalClusterTest;

/**
 * Against the Kafka broker on 127.0.0.1:9092 that .ci/run starts.
 */
public class KafkaSourceTest {

	/**
	 * Each send waits on its future, so every message is in the broker before the method returns.
	 */
	static void produce(KafkaProducer<byte[], byte[]> producer, String topic, int messages) throws Exception {
		for (int i = 0; i < messages; i++) {
			producer.send(new ProducerRecord<byte[], byte[]>(topic, ("m" + i).getBytes())).get();
		}
	}

	@Test(timeout = 120000)
	public void eachKafkaSourceReadsItsOwnTopic() throws Exception {
		// The millisecond suffix gives both topics new names on each run, so messages from earlier
		// runs cannot add to the counts.
		String run = String.valueOf(System.currentTimeMillis());
		Set<String> bytes = new HashSet<String>(Arrays.asList("bytes"));
		RATreeNode topicA = new SourceNode(bytes, bytes, "a" + run, "kafka", null);
		RATreeNode topicB = new SourceNode(bytes, bytes, "b" + run, "kafka", null);
		RATreeNode project = new ProjectNode(bytes, bytes).addChild(topicA).addChild(topicB);
		RATreeNode root = new WindowNode(1, WindowNode.WindowType.MINUTES, 5).addChild(project);

		Properties properties = new Properties();
		properties.put("bootstrap.servers", "127.0.0.1:9092");
		properties.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
		properties.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
		KafkaProducer<byte[], byte[]> producer = new KafkaProducer<byte[], byte[]>(properties);
		produce(producer, "a" + run, 3);
		produce(producer, "b" + run, 2);

		Config conf = new Config();
		conf.put("kafka.spout.hosts", Arrays.asList("127.0.0.1:9092"));
		conf.put("kafka.spout.partitions", 1);
		conf.put("kafka.zkroot", "/kafka-spout");
		// A sample rate of 1.0 makes Storm count every emitted tuple instead of a sample, so the
		// counts can be compared exactly.
		conf.put(Config.TOPOLOGY_STATS_SAMPLE_RATE, 1.0);
		LocalCluster cluster = new LocalCluster();
		cluster.submitTopology("kafka", conf, new RaincoatFactory(conf).makeTopology(root));
		try {
			// The two later messages for topic a are sent only after the topology has had ten
			// seconds to start.
			Thread.sleep(10000);
			produce(producer, "a" + run, 2);
			Map<String, Long> counts = LocalClusterTest.emitted(cluster, "kafka");
			// Polls every 500 ms, for up to 50 seconds, until the projection has emitted 3 + 2 + 2
			// = 7. If it never gets there, the assertions below report the counts.
			for (int i = 0; i < 100 && !Long.valueOf(7).equals(counts.get(project.getIdentifier())); i++) {
				Thread.sleep(500);
				counts = LocalClusterTest.emitted(cluster, "kafka");
			}
			// Past the spouts' first offset commits, each spout has read its own topic alone.
			assertEquals(Long.valueOf(5), counts.get(topicA.getIdentifier()));
			assertEquals(Long.valueOf(2), counts.get(topicB.getIdentifier()));
			assertEquals(Long.valueOf(7), counts.get(project.getIdentifier()));
		} finally {
			producer.close();
			cluster.shutdown();
		}
	}
}
