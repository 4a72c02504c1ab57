/*
 * Accepts a stream name at construction and keeps no state.
 */
package raincoat.operations;

public class StreamJoin {

	public StreamJoin(String streamName){}
}
