/*
 * Starts Raincoat on a background thread and sends it seven queries over its client socket, one of
 * them malformed. It then publishes test values to Redis and checks the running topologies through
 * nimbus statistics. The first test waits until the output node of each of queries 1 to 5 has
 * emitted something, then checks that query 1's filter drops values. The second test waits for the
 * two filters of query 6 to change places. After the class, every topology named in
 * Raincoat.metaQueries is killed.
 */
package raincoat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backtype.storm.generated.Nimbus;
import backtype.storm.utils.NimbusClient;
import backtype.storm.utils.Utils;

import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raincoat.api.MetaQuery;
import raincoat.api.RATreeNode;
import raincoat.ratree.SelectNode;
import raincoat.test.StatisticsHashContainer;
import raincoat.util.Config;
import redis.clients.jedis.Jedis;

/**
 * Raincoat's queries and its watcher against the local Storm cluster and Redis that .ci/run
 * starts, with the settings of conf/raincoat.yaml in ~/.raincoat/raincoat.yaml.
 */
public class RaincoatIT {
	static Nimbus.Client nimbus;
	static Jedis redis;

	@BeforeClass
	public static void startRaincoat() throws Exception {
		// A daemon thread lets the JVM exit when the tests end, even though Raincoat.main does not
		// return.
		Thread raincoat = new Thread(new Runnable() {
			@Override
			public void run() {
				Raincoat.main(new String[0]);
			}
		});
		raincoat.setDaemon(true);
		raincoat.start();
		Config settings = new Config();
		Socket client = null;
		// Retries every 500 ms until the client API accepts a connection. The 62nd failed attempt,
		// about 30 seconds in, rethrows the IOException.
		for (int i = 0; client == null; i++) {
			try {
				client = new Socket(settings.getString(Config.CLIENT_API_HOST), settings.getInt(Config.CLIENT_API_PORT));
			} catch (java.io.IOException e) {
				if (i > 60) throw e;
				Thread.sleep(500);
			}
		}
		OutputStream out = client.getOutputStream();
		// One query per line. "select a streamA" has no FROM. The last line puts two filters on a,
		// a > 2 and a > 10, so the optimizer has a pair to order.
		out.write(("select a from streamA where a > 10 every 1 minutes size 5\n"
				+ "select a, c from streamA, streamB where a = b every 1 minutes size 5\n"
				+ "select sum(a) from streamA every 1 minutes size 5\n"
				+ "select count(b) from streamB every 1 minutes size 5\n"
				+ "select sum(a) from streamA where sum(a) > 10 every 1 minutes size 5\n"
				+ "select a streamA\n"
				+ "select a from streamA where a > 2 and a > 10 every 1 minutes size 5\n").getBytes("UTF-8"));
		client.close();
		nimbus = NimbusClient.getConfiguredClient(Utils.readStormConfig()).getClient();
		redis = new Jedis("127.0.0.1", 6379);
		// Waits up to 240 × 500 ms, two minutes, for six meta queries to register. The first test
		// asserts the count itself.
		for (int i = 0; i < 240 && Raincoat.metaQueries.size() < 6; i++) {
			Thread.sleep(500);
		}
	}

	@AfterClass
	public static void killTopologies() throws Exception {
		for (String name : Raincoat.metaQueries.keySet()) {
			nimbus.killTopology(name);
		}
	}

	/**
	 * Matches the name prefix "query<n>-". The trailing dash keeps query 1 from matching the name
	 * of a query 10 or later.
	 */
	static MetaQuery query(int n) {
		for (MetaQuery meta : Raincoat.metaQueries.values()) {
			if (meta.getQueryName().startsWith("query" + n + "-")) return meta;
		}
		throw new AssertionError("no query " + n);
	}

	/**
	 * A fresh container is needed on every call, because the collector adds each executor's count
	 * to whatever the container already holds; reusing one would double the counts.
	 */
	static StatisticsHashContainer statistics(MetaQuery meta) {
		StatisticsHashContainer statistics = new StatisticsHashContainer();
		new NimbusStatisticsCollector(nimbus, statistics).collectStatistics(meta);
		return statistics;
	}

	/**
	 * A node without a count yet reads as 0, which the callers treat as not done.
	 */
	static int emitted(StatisticsHashContainer statistics, RATreeNode node) {
		Integer count = statistics.getOutputCardinality(node.getIdentifier());
		return count == null ? 0 : count;
	}

	/**
	 * Each round publishes 0 to 19 on streamA and the pairs "i,i+100" on streamB, then waits two
	 * seconds before checking done again. The deadline is checked only while done is still false.
	 */
	static void publishUntil(long deadline, java.util.concurrent.Callable<Boolean> done) throws Exception {
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			for (int i = 0; i < 20; i++) {
				redis.publish("streamA", String.valueOf(i));
				redis.publish("streamB", i + "," + (i + 100));
			}
			Thread.sleep(2000);
		}
	}

	@Test
	public void queriesBecomeTopologiesWhoseLastBoltsGetValues() throws Exception {
		assertEquals("five queries and the watcher's one, the malformed one skipped", 6, Raincoat.metaQueries.size());
		publishUntil(System.currentTimeMillis() + 180000, new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int n = 1; n <= 5; n++) {
					// The root's first child is the projection, the node that yields the query's
					// result.
					RATreeNode last = query(n).getRoot().getChildren().get(0);
					if (emitted(statistics(query(n)), last) == 0) return false;
				}
				return true;
			}
		});
		// The filter a > 10 passes fewer values than its source emits.
		StatisticsHashContainer filter = statistics(query(1));
		// Below the projection sits the filter a > 10 and, under it, the streamA source. Of the 20
		// values in each round, only 11 to 19 pass.
		RATreeNode select = query(1).getRoot().getChildren().get(0).getChildren().get(0);
		assertTrue(emitted(filter, select) < emitted(filter, select.getChildren().get(0)));
	}

	@Test
	public void watcherPutsTheMoreSelectiveFilterFirst() throws Exception {
		// Keeps the projection rather than a filter, because the optimizer swaps the nodes below
		// it, so the filters are looked up afresh on each check.
		final RATreeNode project = query(6).getRoot().getChildren().get(0);
		publishUntil(System.currentTimeMillis() + 180000, new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Done once the filter next to the source is a > 10. It passes 9 of each 20
				// values, against 17 for a > 2.
				return lowerFilter(project).endsWith("10");
			}
		});
		// Later passes leave the new order as it is.
		Thread.sleep(5000);
		assertTrue(lowerFilter(project).endsWith("10"));
	}

	/**
	 * Two levels below the projection is the filter nearer the source. Its first condition prints
	 * as in "a GREATER_THAN 10", hence the endsWith check.
	 */
	static String lowerFilter(RATreeNode project) {
		RATreeNode lower = project.getChildren().get(0).getChildren().get(0);
		return ((SelectNode) lower).getConditions().get(0).toString();
	}
}
