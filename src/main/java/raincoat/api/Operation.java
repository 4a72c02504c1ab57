package raincoat.api;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import raincoat.storm.Tuples;

/**
 * Serializable because an Operation is handed to bolts, which Storm serializes to ship to workers.
 */
public interface Operation<T> extends Serializable {
	/**
	 * Initiate the operation (i.e. if it is a Join the join operator is constructed)
	 * @param stormConf
	 * @param windowManager 
	 */
	public void init(@SuppressWarnings("rawtypes") Map stormConf, Window<?> windowManager);

	/**
	 * Perform an operation on the input values, returning true if the output is valid
	 * @param values
	 */
	public boolean performOperation(T values);

	/**
	 * Obtain the transformed values
	 */
	public List<Values> getOutputValues();
	
	/**
	 * Obtain the fields of the transformed values
	 */
	public Fields getFields();


	/**
	 * Decides how the builder connects the consuming bolt's input edge.
	 */
	public OperationType getInputType();

	/**
	 * Returns all the tuples necessary to anchor the current window to the next one
	 */
	public Tuples getAnchoringTuples();

}
