/*
 * Adds an integer field across each batch and emits the total as one value. The value is named by
 * the output field, which defaults to the input field name. Every tuple in the batch is kept as an
 * anchor, and each call replaces the previous total and anchors.
 */
package raincoat.operations;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.api.Window;
import raincoat.storm.Tuples;

public class Sum extends MultipleTuplesOperation {

	private String field;
	private String outputField;
	private Values values;
	private Tuples anchoredTuples;

	public Sum(String field) {
		this(field, field);
	}

	public Sum(String field, String outputField) {
		this.field = field;
		this.outputField = outputField;
	}

	@Override
	public void init(Map conf, Window<?> window) {}

	@Override
	public boolean performOperation(Tuples tuples) {
		// An empty batch gives 0; values 2, 3 and 5 give 10, and totals beyond int range wrap
		// around.
		int sum = 0;
		for (Tuple tuple : tuples) {
			sum += tuple.getIntegerByField(field);
		}
		values = new Values(sum);
		anchoredTuples = new Tuples();
		anchoredTuples.addAll(tuples);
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
		// A new one-element Fields is built on each call from the output name.
		return new Fields(outputField);
	}

	@Override
	public Tuples getAnchoringTuples() {
		return anchoredTuples;
	}
}
