/*
 * Subscribes a RedisStream to a Redis channel, publishes one comma-separated message, and expects
 * it back as a tuple holding a parsed integer and a string.
 */
package raincoat.storm;

import static org.junit.Assert.assertEquals;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Against the Redis server on 127.0.0.1:6379 that .ci/run starts.
 */
public class RedisStreamTest {

	@Test(timeout = 20000)
	public void readsEachMessageAsATupleInFieldOrder() throws Exception {
		RedisStream stream = new RedisStream("streamB", new Fields("b", "c"), "127.0.0.1", 6379, "redisStreamTest");
		stream.init();
		Jedis redis = new Jedis("127.0.0.1", 6379);
		// PUBLISH returns how many subscribers got the message, so zero means the stream isn't
		// listening yet, and resending avoids a lost message.
		while (redis.publish("redisStreamTest", "5,foo") == 0) {
			Thread.sleep(100);
		}
		assertEquals(new Values(5, "foo"), stream.nextTuple());
	}
}
