package raincoat.windows;

import backtype.storm.tuple.Tuple;

import java.util.Map;

import raincoat.storm.TuplesHash;

/**
 * Joins two streams whose key fields may have different names.
 */
public class HashJoinWindowCondition implements WindowCondition {

	private String __fieldA;
	private String __fieldB;
	
	public HashJoinWindowCondition(String fieldA, String fieldB) {
		__fieldA = fieldA;
		__fieldB = fieldB;
	}
	
	@Override
	public TuplesHash getCache(Object cachesObject, Tuple tuple) {
		Map<String, TuplesHash> caches = (Map<String, TuplesHash>) cachesObject;
		// Picks the cache named after the sending component; null if none was registered under
		// that id.
		return caches.get(tuple.getSourceComponent());
	}

	@Override
	public Object getKey(Tuple tuple) {
		if(tuple.contains(__fieldA)) {
			return tuple.getValueByField(__fieldA);
		} else {
			return tuple.getValueByField(__fieldB);
		}
	}
}
