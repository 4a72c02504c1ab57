/*
 * Window split into one TuplesHash per condition name, each built with the same maxAge and
 * tickSize. The WindowCondition routes each added tuple to a cache and a key within it. Eviction,
 * advancing and full reads fan out over every per-key window in every cache. The condition's
 * getCache must resolve to one of the names given to the constructor.
 */
package raincoat.windows;

import backtype.storm.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raincoat.api.Window;
import raincoat.storm.Tuples;
import raincoat.storm.TuplesHash;

public class KeySlidingTimedWindow implements Window<Tuple>{

	private Map<String, TuplesHash>  _caches = new HashMap<String, TuplesHash>();
	private WindowCondition _condition;
	
	public KeySlidingTimedWindow(String[] conditions, WindowCondition condition, int maxAge, int tickSize) {
		for(String c: conditions) {
			// A repeated condition name replaces its earlier cache.
			_caches.put(c, new TuplesHash(maxAge, tickSize));
		}
		_condition = condition;
	}
	
	@Override
	public void addTuple(Tuple tuple) {
		// The whole cache map is handed over, so the condition decides the lookup; a null result
		// fails on the next line.
		TuplesHash cache = _condition.getCache(_caches, tuple);
		cache.cache(_condition.getKey(tuple), tuple);
	}

	@Override
	public Tuples evictExpiredTuples() {
		Tuples eraseTuples = new Tuples();
		for(TuplesHash subCache : _caches.values()) {
			for(Window<?> window : subCache.values()) {
				// Expired tuples of every key in every cache are merged into one result.
				eraseTuples.addAll(window.evictExpiredTuples());
			}
		}
		return eraseTuples;
	}

	@Override
	public boolean expireTuple(Tuple tuple) {
		// Tuples are never expired one by one here; nothing is removed and false is returned.
		return false;
	}
	
	@Override
	public Tuples getTuples() {
		Tuples tuples = new Tuples();
		for(TuplesHash subCache : _caches.values()) {
			for(Window<?> window : subCache.values()) {
				tuples.addAll(window.getTuples());
			}
		}
		return tuples;
	}

	@Override
	public Tuples getTuples(String condition) {
		// An unknown condition yields null and fails in the loop below.
		TuplesHash cache = _caches.get(condition);
		Tuples candidates = new Tuples();
		for(Window<Tuple> window : cache.values()) {
			candidates.addAll(window.getTuples());
		}
		return candidates;
	}
	
	/**
	 * The key the tuple is cached under.
	 */
	public Object getKey(Tuple tuple) {
		return _condition.getKey(tuple);
	}

	/**
	 * The tuples cached under the condition with the given key.
	 */
	public Tuples getTuples(String condition, Object key) {
		// An unknown condition or key fails here; cacheContains can test the key first.
		return _caches.get(condition).get(key).getTuples();
	}

	@Override
	public List<String> getConditions() {
		// A copy is returned, so callers cannot change the cache set; the order follows the
		// HashMap.
		return new ArrayList<String>(_caches.keySet());
	}

	@Override
	public void advanceWindow() {
		for(TuplesHash subCache : _caches.values()) {
			for(Window<?> window : subCache.values()) {
				window.advanceWindow();
			}
		}
	}
	
	public boolean cacheContains(String condition, Object key) {
		TuplesHash cache = _caches.get(condition);
		return cache.containsKey(key);
	}
}
