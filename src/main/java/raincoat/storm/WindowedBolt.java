/*
 * Runs an operation over a whole window of tuples instead of one tuple at a time. Data tuples are
 * only added to the window. Each tick hands the window's current contents to the operation and
 * emits its outputs, anchored to the tuples it names. It then slides the window and acks the
 * evicted tuples, so an input can feed several ticks' results before it is acked.
 */
package raincoat.storm;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.Window;

public class WindowedBolt  implements IRichBolt {
	private static final long serialVersionUID = 1L;
	private OutputCollector _collector;
	private Operation<Tuples> _operation;
	/**
	 * Holds a single entry, the constructor's operation mapped to its window; execute looks the
	 * window up by that same operation.
	 */
	private Map<Operation<Tuples>, Window<Tuple>> _operationWindowMap;

	public WindowedBolt(Operation<Tuples> operation, Window<Tuple> window) {
		_operation = operation;
		_operationWindowMap = new HashMap<Operation<Tuples>, Window<Tuple>>();
		_operationWindowMap.put(operation, window);
	}

	@Override
	public void prepare(@SuppressWarnings("rawtypes") Map stormConf, TopologyContext context, OutputCollector collector) {
		_collector = collector;
	}

	@Override
	public void execute(Tuple tuple) {
		Window<Tuple> window = this._operationWindowMap.get(_operation);

		if(tuple.getSourceStreamId().equals("__tick")) {
			Tuples tuples = window.getTuples();
			// The boolean result is not checked, so the emit loop always runs over whatever output
			// values the operation reports.
			_operation.performOperation(tuples);
			for(Values output : _operation.getOutputValues()) {
				_collector.emit(_operation.getAnchoringTuples(), output);
			}
			// Emitting happens before the slide, so tuples about to expire still count in this
			// tick's result and remain unacked while they anchor it.
			window.advanceWindow();
			List<Tuple> evictedTuples = window.evictExpiredTuples();
			ack(evictedTuples);
			return;
		}
		window.addTuple(tuple);
	}

	private void ack(List<Tuple> evictedTuples) {
		for(Tuple tuple : evictedTuples) {
			_collector.ack(tuple);
		}
	}

	@Override
	public void cleanup() {}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(_operation.getFields());
	}

	@Override public Map<String, Object> getComponentConfiguration() { return null;	}

}
