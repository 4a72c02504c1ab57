/*
 * Counts how often each value of a field occurs among tuples. The constructor counts the window's
 * current contents, and add folds in further tuples one at a time.
 */
package raincoat.windows;

import backtype.storm.tuple.Tuple;

import java.util.HashMap;

import raincoat.api.Window;

@SuppressWarnings("serial")
public class Occurences extends HashMap<Object, Integer> {

	public Occurences(Window<Tuple> window, String field) {
		for(Tuple tuple : window.getTuples()) {
			add(tuple, field);
		}
	}
	
	public Integer add(Tuple tuple, String field) {
		Object key = tuple.getValueByField(field);
		if(!containsKey(key)) {
			// As with HashMap.put, the return is null for a new value and otherwise the previous
			// count.
			return put(key, 1);
		} else {
			return put(key, get(key) + 1);
		}
	}
}
