/*
 * Applies a per-tuple operation to each incoming Storm tuple and emits zero or more result rows
 * anchored to that input. prepare initialises the operation with no window. Each execute call then
 * hands one tuple to the operation and, if it returns true, reads its output values. The fields
 * the bolt declares come from the same operation.
 */
package raincoat.storm;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.Map;

import raincoat.api.Operation;

public class FunctionBolt implements IRichBolt {
	private static final long serialVersionUID = 1L;
	private OutputCollector collector;
	private Operation<Tuple> singleTupleOperation;

	public FunctionBolt(Operation<Tuple> operation) {
		this.singleTupleOperation = operation;
	}

	@Override
	public void prepare(@SuppressWarnings("rawtypes") Map stormConf,
	                    TopologyContext context, OutputCollector collector) {
		this.collector = collector;
		singleTupleOperation.init(stormConf, null);
	}

	@Override
	public void execute(Tuple input) {
		// Tick tuples carry no data, so they are dropped without reaching the operation and
		// without being acked.
		if(input.getSourceStreamId().equals("__tick"))
			return;

		if (singleTupleOperation.performOperation(input))
			for(Values output : singleTupleOperation.getOutputValues())
				collector.emit(input, output);
		// The input is acked whether or not the operation produced output, so a tuple that is
		// filtered out is still completed.
		collector.ack(input);
	}

	@Override
	public void cleanup() {}

	@Override public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(singleTupleOperation.getFields());
	}

	@Override public Map<String, Object> getComponentConfiguration() { return null; }

}
