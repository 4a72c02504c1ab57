/*
 * Parses the first string of a tuple as a list of "value:type" entries, split on a configurable
 * separator, and keeps the typed values for later output. Entries typed integer become Integer and
 * all others stay strings, so "3:integer,bob:string" with the default "," yields [3, "bob"]. Each
 * performOperation replaces the stored values, and getOutputValues returns them wrapped in a
 * one-element list, so it must follow a performOperation call.
 */
package raincoat.contrib.input_splitter;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.api.OperationType;
import raincoat.api.Window;
import raincoat.operations.SingleTupleOperation;
import raincoat.storm.Tuples;

public class InputSplitterOperation extends SingleTupleOperation {

	private Values values;
	private Fields fields;
	private String seperator;

	public InputSplitterOperation(Fields fields) {
		this(fields, ",");
	}

	public InputSplitterOperation(Fields fields, String seperator) {
		this.fields = fields;
		this.seperator = seperator;
	}

	@Override
	public void init(Map conf, Window<?> window) {}

	@Override
	public boolean performOperation(Tuple tuples) {
		Values values = new Values();
		String inputValue = tuples.getString(0);
		// String.split reads the separator as a regular expression, so separators such as "|" or
		// "." need escaping.
		String[] inputs = inputValue.split(seperator);
		for (int i = 0; i < inputs.length; i++) {
			String[] definition = inputs[i].split(":");
			// An entry with no colon is reported and skipped, so the output can hold fewer values
			// than the declared fields.
			if (definition.length < 2) {
				System.err.println("Wrong format on type definition");
			} else {
				// The type name is matched case-insensitively, and parseInt throws
				// NumberFormatException when the trimmed value is not a valid int.
				if (definition[1].toLowerCase().equals("integer")) {
					values.add(Integer.parseInt(definition[0].trim()));
				} else {
					values.add(definition[0]);
				}
			}
		}
		this.values = values;
		System.err.println(this.values);
		// This size check only runs when the JVM has assertions enabled.
		assert this.values.size() == fields.size();
		return true;
	}

	public Values getValues() {
		throw new Error("Not supported");
	}

	@Override
	public Fields getFields() {
		return fields;
	}

	@Override
	public OperationType getInputType() {
		return OperationType.SingleTupleOperation;
	}

	@Override
	public Tuples getAnchoringTuples() {
		throw new Error("Not supported");
	}

	@Override
	public List<Values> getOutputValues() {
		List<Values> out = new ArrayList<Values>();
		out.add(values);
		return out;
	}
}
