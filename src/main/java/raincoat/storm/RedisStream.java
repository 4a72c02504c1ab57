package raincoat.storm;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import raincoat.api.Stream;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * A source read from a Redis channel: each message is one tuple, its values comma-separated in the
 * order of the source's fields.
 */
public class RedisStream implements Stream {
	private static final long serialVersionUID = 1L;
	private String _name;
	private Fields _fields;
	private String _host;
	private int _port;
	private String _channel;
	private transient BlockingQueue<String> _messages;

	public RedisStream(String name, Fields fields, String host, int port, String channel) {
		_name = name;
		_fields = fields;
		_host = host;
		_port = port;
		_channel = channel;
	}

	@Override
	public void init() {
		_messages = new LinkedBlockingQueue<String>();
		final Jedis jedis = new Jedis(_host, _port);
		final JedisPubSub subscriber = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				_messages.add(message);
			}
		};
		// subscribe blocks while it listens, so it runs on a thread of its own.
		Thread listener = new Thread(new Runnable() {
			@Override
			public void run() {
				jedis.subscribe(subscriber, _channel);
			}
		});
		listener.setDaemon(true);
		listener.start();
	}

	/**
	 * Waits for the next message; a value that reads as an int becomes an Integer.
	 */
	@Override
	public Values nextTuple() {
		String message;
		try {
			message = _messages.take();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		Values values = new Values();
		for (String value : message.split(",")) {
			try {
				values.add(Integer.parseInt(value.trim()));
			} catch (NumberFormatException e) {
				values.add(value);
			}
		}
		return values;
	}

	@Override
	public Fields outputFields() {
		return _fields;
	}

	@Override
	public String getStreamName() {
		return _name;
	}
}
