/*
 * A list of Storm tuples that serves as the batch type for windows and windowed operations; the
 * constructors copy from varargs or a list, presizing capacity to the input's size.
 */
package raincoat.storm;

import backtype.storm.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

public class Tuples extends ArrayList<Tuple> {

	public Tuples() {
		super();
	}

	public Tuples(Tuple... tuples) {
		super(tuples.length);
		for(Tuple t : tuples)
			add(t);
	}

	public Tuples(List<Tuple> tuples) {
		super(tuples.size());
		for(Tuple t : tuples)
			add(t);
	}
}
