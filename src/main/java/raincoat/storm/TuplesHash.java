package raincoat.storm;

import backtype.storm.tuple.Tuple;

import java.util.HashMap;

import raincoat.windows.SlidingTimedWindow;

/*
Key-value store for tuples. Each key maps to a sliding timed window holding the tuples cached under that key.
 */
public class TuplesHash extends HashMap<Object, SlidingTimedWindow>{

	private int _maxAge;
	private int _tickSize;

	public TuplesHash(Integer maxAge, Integer tickSize) {
		_maxAge = maxAge;
		_tickSize = tickSize;
	}

	/**
	 * One window per key, created on first use; every key's window shares the same maxAge and
	 * tickSize.
	 */
	public void cache(Object o, Tuple tuple){
		if(!this.containsKey(o)) {
			SlidingTimedWindow reservoir = new SlidingTimedWindow(_maxAge, _tickSize);
			super.put(o, reservoir);
		}
		super.get(o).addTuple(tuple);
	}

}
