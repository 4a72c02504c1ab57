/*
 * Storm spout that emits a pair of a running sequence number and a pseudo-random integer about
 * every 200 ms. open must run before nextTuple, because it creates the generator and stores the
 * collector. declareOutputFields names the fields seq and integer, matching the order of the
 * emitted values.
 */
package raincoat.test.generators;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.Map;
import java.util.Random;

public class RandomIntegerSpout extends BaseRichSpout {

	private int             _from;
	private int             _to;
	private int             _seq;
	private Fields          _fields;
	private Random          _rand;
	private SpoutOutputCollector _collector;
	private long _lastUpdate;
	
	public RandomIntegerSpout(int from, int to) {
		_from = from;
		_to = to;
	}
	
	@Override
	public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
		_rand = new Random();
		_collector = collector;
	}

	@Override
	public void nextTuple() {
		// Random.nextInt(_to) lies in 0.._to-1 and needs a positive _to. The result therefore
		// spans _to values starting at _from: from 10, to 5 gives 10 to 14.
		int randomInteger = _from + (_rand.nextInt(_to) % _to);
		Values values = new Values(_seq, randomInteger);
		_collector.emit(values);
		// The sequence starts at 0 in each spout instance and counts emitted tuples.
		++_seq;
		try {
			// The sleep caps output near five tuples a second, and an interrupt is silently
			// ignored.
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		_fields = new Fields("seq", "integer");
		declarer.declare(_fields);
	}
}
