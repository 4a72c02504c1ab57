/*
 * Adapts a Stream into a Storm spout. open initialises the stream; each nextTuple call emits the
 * stream's next values under a fresh random UUID message id. The declared fields come from the
 * stream.
 */
package raincoat.storm;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;

import java.util.Map;
import java.util.UUID;

import raincoat.api.Stream;

public class StreamSpout extends BaseRichSpout {
	SpoutOutputCollector collector;
	Stream stream;

	public StreamSpout(Stream stream) {
		this.stream = stream;
	}

	@Override
	public void open(@SuppressWarnings("rawtypes") Map conf, TopologyContext context, SpoutOutputCollector collector) {
		this.collector = collector;
		stream.init();
	}

	@Override
	public void nextTuple() {
		// The message id makes every emitted tuple tracked for acking, but ack and fail are empty,
		// so completions and failures trigger nothing here.
		this.collector.emit(stream.nextTuple(), UUID.randomUUID());
	}

	@Override
	public void ack(Object id) {
	}

	@Override
	public void fail(Object id) {
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(stream.outputFields());
	}
}
