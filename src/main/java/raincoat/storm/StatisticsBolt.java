/*
 * Passes each data tuple straight through, anchored to itself, while keeping every received tuple
 * in a sliding timed window. On each tick it prints the window's size to standard error, slides
 * the window and acks what falls out, so inputs stay unacked until eviction.
 */
package raincoat.storm;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;

import java.util.Map;

import raincoat.api.Window;
import raincoat.windows.SlidingTimedWindow;

public class StatisticsBolt extends BaseRichBolt {

	private Fields _fields;
	private Window<Tuple> _window;
	private OutputCollector _collector;

	public StatisticsBolt(Fields fields){
		_fields = fields;
	}

	@Override
	public void prepare(@SuppressWarnings("rawtypes") Map map, TopologyContext topologyContext, OutputCollector outputCollector) {
		// Built with max age 8 and tick size 2, the argument order TuplesHash also uses; these are
		// fixed here, not read from the configuration.
		_window = new SlidingTimedWindow(8, 2);
		_collector = outputCollector;
	}

	@Override
	public void execute(Tuple tuple) {
		// The tuple is added before the stream check, so tick tuples also sit in the window, count
		// toward the reported size, and are acked when evicted.
		_window.addTuple(tuple);
		if(tuple.getSourceStreamId().equals("__tick")){
			System.err.println("\n\n REPORT \n\n\tWindow size:" + _window.getTuples().size() + "\n");
			_window.advanceWindow();
			// Inputs are acked on leaving the window, as WindowedBolt does.
			for (Tuple evicted : _window.evictExpiredTuples()) {
				_collector.ack(evicted);
			}
			return;
		}

		_collector.emit(tuple, tuple.getValues());
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
		outputFieldsDeclarer.declare(_fields);
	}
}
