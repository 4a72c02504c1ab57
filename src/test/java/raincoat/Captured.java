/*
 * Records what a bolt emits and acks in two public lists that a test reads afterwards. A bolt
 * receives it through collector(), and tick() builds the tuple that a windowed bolt treats as a
 * clock tick. Direct emits, fails and error reports are dropped.
 */
package raincoat;

import backtype.storm.task.IOutputCollector;
import backtype.storm.task.OutputCollector;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import raincoat.builder.PipelineTuple;

/**
 * Test helper: keeps what a bolt emits and acks.
 */
public class Captured implements IOutputCollector {
	public final List<List<Object>> emitted = new ArrayList<List<Object>>();
	public final List<Tuple> acked = new ArrayList<Tuple>();

	public OutputCollector collector() {
		return new OutputCollector(this);
	}

	/**
	 * Storm sends tick tuples from the component "__system" on the stream "__tick", so only the
	 * overridden stream id marks this tuple as a tick; it carries no fields or values.
	 */
	public static Tuple tick() {
		return new PipelineTuple("__system", new Fields(), new Values()) {
			@Override
			public String getSourceStreamId() {
				return "__tick";
			}
		};
	}

	@Override
	public List<Integer> emit(String streamId, Collection<Tuple> anchors, List<Object> tuple) {
		emitted.add(tuple);
		// No task ids are reported, so the returned list is null.
		return null;
	}

	@Override
	public void emitDirect(int taskId, String streamId, Collection<Tuple> anchors, List<Object> tuple) {}

	@Override
	public void ack(Tuple input) {
		acked.add(input);
	}

	@Override
	public void fail(Tuple input) {}

	@Override
	public void reportError(Throwable error) {}
}
