/*
 * Join condition for two streams: it picks a tuple's cache by the component that emitted it, and
 * takes the join key from whichever of the two join fields the tuple carries.
 */
package raincoat.windows;

import backtype.storm.tuple.Tuple;

import java.util.Map;

import raincoat.storm.TuplesHash;

public class HashJoinWindowCondition implements WindowCondition {

	private String _fieldA;
	private String _fieldB;
	
	public HashJoinWindowCondition(String fieldA, String fieldB) {
		_fieldA = fieldA;
		_fieldB = fieldB;
	}
	
	@Override
	public TuplesHash getCache(Object cachesObject, Tuple tuple) {
		// The caches must be keyed by source component id; a tuple from an unknown component gets
		// null.
		Map<String, TuplesHash> caches = (Map<String, TuplesHash>) cachesObject;
		return caches.get(tuple.getSourceComponent());
	}

	@Override
	public Object getKey(Tuple tuple) {
		// _fieldA is tried first, so a tuple carrying both fields is keyed by _fieldA. A tuple
		// with neither fails inside getValueByField.
		if(tuple.contains(_fieldA)) {
			return tuple.getValueByField(_fieldA);
		} else {
			return tuple.getValueByField(_fieldB);
		}
	}
}
