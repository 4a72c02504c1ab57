/*
 * Filters tuples: a tuple passes only when every condition's compare returns true. On a pass, the
 * output fields are selected from it and it becomes the anchor. A failed tuple changes neither
 * values nor anchors, and an empty condition list lets every tuple pass.
 */
package raincoat.operations;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.api.Window;
import raincoat.sql.Condition;
import raincoat.storm.Tuples;

public class Selection extends SingleTupleOperation {

	private List<Condition> conditions;
	private Fields outputFields;
	private List<Object> values;
	private Tuples anchoredTuples;

	public Selection(Fields outputFields,
			List<Condition> conditions) {
		this.conditions = conditions;
		this.outputFields = outputFields;
	}

	@Override
	public void init(Map conf, Window<?> window) {}

	@Override
	public boolean performOperation(Tuple tuple) {
		boolean pass = true;
		// The loop stops at the first failing condition, so later conditions are not evaluated.
		for (Condition condition : conditions) {
			pass = pass && condition.compare(tuple);
			if (!pass) {
				break;
			}
		}
		if (pass) {
			// select returns the values in outputFields order.
			values = tuple.select(outputFields);
			anchoredTuples = new Tuples();
			anchoredTuples.add(tuple);
		}
		return pass;
	}

	@Override
	public List<Values> getOutputValues() {
		List<Values> out = new ArrayList<Values>();
		// This must follow a performOperation that returned true, since values stays null until a
		// tuple passes.
		out.add(new Values(values.toArray()));
		return out;
	}

	@Override
	public Fields getFields() {
		return outputFields;
	}

	@Override
	public Tuples getAnchoringTuples() {
		return anchoredTuples;
	}
}
