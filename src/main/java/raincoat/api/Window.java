package raincoat.api;

import java.io.Serializable;
import java.util.List;

import raincoat.storm.Tuples;

/**
 * Interface used to implement multiple types of windows.
 *
 */
public interface Window<T> extends Serializable {
	
	/**
	 * Add a tuple to the Window. 
	 * In the case of a Sliding window, the addition of the tuple may make
	 * the next window slides forward
	 * 
	 * @param tuple
	 */
	void addTuple(T tuple);
	
	/**
	 * Remove tuples from window and return in Tuples
	 */
	Tuples evictExpiredTuples();
	
	Tuples getTuples();

	/**
	 * Windows are handed to bolt constructors, which Storm serializes, so any state kept here must
	 * be serializable.
	 */
	public void advanceWindow();
	/**
	 * @param type
	 */
	//TODO: It looks weird, different tuples could come from same bolt. Check what happens with Join tuples for example.
	Tuples getTuples(String type);

	boolean expireTuple(T tuple);
	
	/** 
	 * Obtain the list of incoming conditions necessary to construct 
	 * the multi topology type
	 */
	public List<String> getConditions();
}
