/*
 * Acts as a terminal operation that writes each incoming tuple into a table through an
 * RDBMSPersistentStore and emits nothing downstream. It declares no output fields, and its values,
 * anchoring and output getters all throw Error.
 */
package raincoat.contrib.rdbms;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.OperationType;
import raincoat.api.Window;
import raincoat.api.PersistentStore;
import raincoat.storm.Tuples;

public class RDBMSPersistor implements Operation<Tuple> {

	private PersistentStore persistentStore;

	public RDBMSPersistor(String url, String username, String password, String table) {
		persistentStore = new RDBMSPersistentStore(url, username, password, table);
	}

	@Override
	public void init(Map conf, Window<?> window) {}

	@Override
	public boolean performOperation(Tuple tuple) {
		try {
			// The store's write result is returned as is, and an IOException from the store is
			// printed and turned into false.
			return persistentStore.write(tuple);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public Values getValues() {
		throw new Error("Not supported");
	}

	@Override
	public Fields getFields() {
		// An empty field list, because nothing is emitted.
		return new Fields();
	}

	@Override
	public OperationType getInputType() {
		// Marks this operation as persisting, unlike the single- and multiple-tuple kinds used
		// elsewhere.
		return OperationType.PersistingOperation;
	}

	@Override
	public Tuples getAnchoringTuples() {
		throw new Error("Not supported");
	}

	@Override
	public List<Values> getOutputValues() {
		throw new Error("Not supported");
	}

}
