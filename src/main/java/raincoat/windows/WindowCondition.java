/*
 * Strategy choosing the cache and the key for a tuple; the cache container is untyped, so
 * implementations cast it.
 */
package raincoat.windows;

import backtype.storm.tuple.Tuple;

import raincoat.storm.TuplesHash;

public interface WindowCondition {

	public TuplesHash getCache(Object cache, Tuple tuple);
	
	public Object getKey(Tuple tuple);
}
