/*
 * Keeps only the listed fields of each tuple, in the listed order, as a single output row, and
 * anchors that row to the source tuple. For fields [b, a] on a tuple with a=1 and b=2, the output
 * is [2, 1].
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

public class Projection extends SingleTupleOperation {

	private Fields fields;
	private Values values;
	private Tuples anchoredTuples;

	@Override
	public void init(Map conf, Window<?> window) {}

	public Projection(Fields fields) {
		this.fields = fields;
	}

	@Override
	public boolean performOperation(Tuple tuple) {
		Values values = new Values();
		for (String field : fields.toList()) {
			values.add(tuple.getValueByField(field));
		}
		this.values = values;
		// The anchors are rebuilt on each call, so they only ever hold the current tuple.
		anchoredTuples = new Tuples();
		anchoredTuples.add(tuple);
		return true;
	}

	@Override
	public List<Values> getOutputValues() {
		// The output is one row from the last performOperation; before the first call that row is
		// null.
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
