/*
 * Joins tuples from two named streams with a hash join over a keyed sliding time window. The
 * constructor builds the join operation from the condition. prepare builds the window from the
 * condition's two field names and hands it to that operation, so prepare must run before execute.
 * Data tuples go to the operation, which may emit joined rows anchored to tuples it chooses. Tick
 * tuples slide the window and ack what it evicts, so inputs stay pending until they age out.
 */
package raincoat.storm;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.Window;
import raincoat.operations.HashJoin;
import raincoat.sql.Condition;
import raincoat.windows.HashJoinWindowCondition;
import raincoat.windows.KeySlidingTimedWindow;

@SuppressWarnings("ConstantConditions")
public class HashJoinBolt extends BaseRichBolt {
	private OutputCollector _collector;
	private Operation<Tuple> _operation;
	private Integer _maxAge;
	private Integer _tickSize;
	private String _streamA;
	private String _streamB;
	private Window<Tuple> _window;
	private Condition _condition;
	private Fields _outputFields;


	/**
	 * Two Fields arguments: outFields goes to the join operation, while outputFields is what the
	 * bolt declares downstream.
	 */
	public HashJoinBolt(Condition condition, Fields outFields, String streamA, String streamB, Integer maxAge, Integer tickSize, Fields outputFields) {
		_maxAge = maxAge;
		_tickSize = tickSize;
		_streamA = streamA;
		_streamB = streamB;
		_operation = new HashJoin(condition, outFields);
		_condition = condition;
		_outputFields = outputFields;
	}

	@Override
	public void prepare(@SuppressWarnings("rawtypes") Map stormConf, TopologyContext topologyContext, OutputCollector outputCollector) {
		_collector = outputCollector;
		// Each condition side's value is cast to String and used as the key field name for its
		// stream; maxAge and tickSize set the window's span and step.
		_window = new KeySlidingTimedWindow(new String[]{_streamA, _streamB}, new HashJoinWindowCondition((String)_condition.getFieldA().getValue(), (String)_condition.getFieldB().getValue()), _maxAge, _tickSize);
		_operation.init(stormConf, _window);
	}

	@Override
	public void execute(Tuple tuple) {
		if(tuple.getSourceStreamId().equals("__tick")){
			_window.advanceWindow();
			ackTuples(_window.evictExpiredTuples());
			return;
		}
		// Data tuples are never acked here; acking happens only when the window evicts them on a
		// tick.
		if(_operation.performOperation(tuple)) {
			List<Values> output = _operation.getOutputValues();
			for(Values values : output)
				_collector.emit(_operation.getAnchoringTuples(), values);
		}
	}

	private void ackTuples(Tuples tuples) {
		for(Tuple t : tuples)
			_collector.ack(t);
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
		outputFieldsDeclarer.declare(_outputFields);
	}
}
