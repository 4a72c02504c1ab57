package raincoat.api;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.io.IOException;
import java.io.Serializable;

/**
 * For place-holder dependencies of operations, use a 
 * persistent storage 
 *
 */
public interface PersistentStore extends Serializable {
	/**
	 * Serializable so a store can travel with serialized operations; I/O failures surface as
	 * IOException.
	 */
	public boolean write(Tuple record) throws IOException;
	public Values read(Fields fields, String value) throws IOException;
}
