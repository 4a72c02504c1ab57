/*
 * Counts the tuples in each batch and emits the count as a single value. It also keeps the batch
 * as the anchors for that output. Each performOperation replaces both the count and the anchors,
 * so the getters reflect the last batch only.
 */
package raincoat.operations;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.api.Window;
import raincoat.storm.Tuples;

public class Count extends MultipleTuplesOperation {

	private Values values;
	private Fields fields;
	private Tuples anchoredTuples;

	/**
	 * The given fields name the output column holding the count.
	 */
	public Count(Fields fields) {
		this.fields = fields;
	}

	@Override
	public void init(Map conf, Window<?> window) {}

	@Override
	public boolean performOperation(Tuples tuples) {
		Values values = new Values();
		// An empty batch yields a count of 0.
		values.add(tuples.size());
		this.values = values;
		// The anchors are built from the whole counted batch.
		anchoredTuples = new Tuples(tuples);
		return true;
	}

	@Override
	public List<Values> getOutputValues() {
		List<Values> out = new ArrayList<Values>();
		out.add(values);
		return out;
	}

	@Override
	public Fields getFields() {
		return fields;
	}

	@Override
	public Tuples getAnchoringTuples() {
		return anchoredTuples;
	}
}
