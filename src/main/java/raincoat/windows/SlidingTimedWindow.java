/*
 * Time-based window kept as a list of slots, with the newest slot last. addTuple fills the newest
 * slot, and advanceWindow opens a new slot and counts a tick. evictExpiredTuples drops the oldest
 * slot once ticks times tickSize reach maxAge. Reads flatten all slots from oldest to newest.
 */
package raincoat.windows;

import backtype.storm.tuple.Tuple;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import raincoat.api.Window;
import raincoat.storm.Tuples;

public class SlidingTimedWindow implements Window<Tuple> {

	private static final long serialVersionUID = 2347599800749884522L;
	/**
	 * The slot count stays at _currentTick + 1, so with positive maxAge and tickSize at least one
	 * slot remains for addTuple.
	 */
	private LinkedList<Tuples>  _cache  = new LinkedList<Tuples>();
	private Tuples   _expiredTuples; 
	private int _maxAge;
	private int _tickSize;
	private int _currentTick;
	
	public SlidingTimedWindow(int maxAge, int tickSize) {
		_cache.addLast(new Tuples());
		_maxAge = maxAge;
		_tickSize = tickSize;
		_expiredTuples = new Tuples();
	}
	
	@Override
	public void addTuple(Tuple tuple){
		Tuples tuples = _cache.getLast();
		tuples.add(tuple);
	}
	
	private int getAge() { 
		// Age of the oldest slot: e.g. tickSize 5 and maxAge 20 make it due after four advances.
		return  _currentTick * _tickSize;
	}
	
	@Override
	public void advanceWindow() {
		++_currentTick;
		_cache.addLast(new Tuples());
	}
	
	@Override
	public Tuples evictExpiredTuples() {
		// Each call drops at most one slot. Evicting after every advance leaves
		// ceil(maxAge/tickSize) slots: 4 for maxAge 20 and tickSize 5, 5 for maxAge 22 and
		// tickSize 5.
		if(getAge() >= _maxAge) {
			// The next slot becomes the oldest, one tick younger than the one dropped.
			moveWipeThreshold();
			// the oldest slot expires together with any individually expired tuples
			Tuples expiredTuples = _cache.poll();
			expiredTuples.addAll(_expiredTuples);
			// Flagged tuples are also purged from the slots that remain alive.
			for(Tuple expired : _expiredTuples) {
				for(Tuples aliveTuples : _cache) {
					aliveTuples.remove(expired);
				}
			}
			_expiredTuples = new Tuples();
			return expiredTuples;
		} else {
			return new Tuples();
		}
	}
	
	private void moveWipeThreshold() {
		--_currentTick;
	}

	@Override
	public Tuples getTuples() {
		// The result is gathered into a fresh list, oldest slot first.
		List<Tuple> tuples = new ArrayList<Tuple>();
		for(Tuples ts : _cache) {
			for(Tuple t : ts) {
				tuples.add(t);
			}
		}
		return new Tuples(tuples);
	}

	@Override
	public boolean expireTuple(Tuple tuple) {
		for (Tuples ts : _cache) {
			// Only the first occurrence, in the oldest slot holding the tuple, is removed.
			if(ts.contains(tuple)) {
				ts.remove(tuple);
				return true;
			}
		}
		return false;
	}

	@Override
	public Tuples getTuples(String condition) {
		// This window has no conditions, so the name is ignored and every tuple is returned.
		return getTuples();
	}

	@Override
	public List<String> getConditions() {
		return new ArrayList<String>();
	}
}
