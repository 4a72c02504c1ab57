package raincoat.api;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.io.Serializable;

/**
 * A data feed
 * The interface is pretty much based on Storm's ISpout
 *
 */
public interface Stream extends Serializable {
	Values nextTuple(); 
	Fields outputFields();
	/**
	 * Modeled on ISpout: call init before the first nextTuple.
	 */
	void init();
	String getStreamName();
}
