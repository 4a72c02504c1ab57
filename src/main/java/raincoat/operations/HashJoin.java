/*
 * Joins tuples from two sources on a shared key, using a KeySlidingTimedWindow as the cache. Each
 * incoming tuple is added to the window under its source component. When the window already holds
 * tuples with the same key from the other source, one output row is built per match, and the
 * incoming and matched tuples become the anchors. Output rows accumulate until getOutputValues
 * drains them. init must run first, because it creates the output list and casts the window,
 * throwing ClassCastException for any other window type.
 */
package raincoat.operations;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.OperationType;
import raincoat.api.Window;
import raincoat.sql.Condition;
import raincoat.storm.Tuples;
import raincoat.windows.KeySlidingTimedWindow;

public class HashJoin implements Operation<Tuple> {
	private Fields _outfields;
	private List<Values> _outputList;
	private KeySlidingTimedWindow _window;
	private Tuples _anchoredTuples;
	private Condition _joinOnCondition;

	public HashJoin(Condition joinOn, Fields outfields) {
		_joinOnCondition = joinOn;
		_outfields = outfields;
	}

	@Override
	public void init(Map conf, Window<?> window) {
		_outputList = new ArrayList<Values>();
		_window = (KeySlidingTimedWindow)window;
	}

	@Override
	public boolean performOperation(Tuple tuple) {
		Object key = keyForTuple(tuple);
		// The source component id is the condition name the window groups its cache by.
		String condition = tuple.getSourceComponent();
		String oppositeCondition = _getOppositeConditionOf(condition);

		// Every tuple is cached, so the other side's later tuples find it, and acked once evicted.
		_window.addTuple(tuple);
		// With no match nothing is output and false is returned; the tuple stays cached for later
		// arrivals.
		if(!_window.cacheContains(oppositeCondition, key)) {
			return false;
		}

		Tuples withTuples = _window.getTuples(oppositeCondition, key);
		joinTuple(tuple, withTuples);
		
		// Anchors are replaced only on a match, so a false return leaves the previous anchors in
		// place.
		_anchoredTuples = new Tuples(tuple);
		_anchoredTuples.addAll(withTuples);
		return true;
	}

	private Object keyForTuple(Tuple tuple) {
		return _window.getKey(tuple);
	}

	/**
	 * With conditions ["orders", "users"] and "orders" this returns "users"; a single known
	 * condition yields "", and an unknown one returns the first listed.
	 */
	private String _getOppositeConditionOf(String condition) {
		List<String> conditions = new ArrayList<String>(_window.getConditions());
		conditions.remove(condition);
		if(conditions.size() == 0) {
			return "";
		}
		return conditions.get(0);
	}

	/**
	 * Values follow the declared fields, each taken from the side that holds it (the incoming
	 * tuple where both do).
	 */
	private void joinTuple(Tuple tuple, Tuples tuples) {
		for (Tuple aTuple : tuples) {
			Values outValues = new Values();
			for (String field : _outfields) {
				// With out fields id,name,total, an incoming tuple holding id,total and a cached
				// tuple holding id,name, id and total come from the incoming tuple and name from
				// the cached one.
				outValues.add((tuple.contains(field) ? tuple : aTuple).getValueByField(field));
			}
			_outputList.add(outValues);
		}
	}

	@Override
	public List<Values> getOutputValues() {
		// Swapping in a new list hands each joined row out exactly once.
		List<Values> output = _outputList;
		_outputList = new ArrayList<Values>();
		return output;
	}

	@Override
	public Fields getFields() {
		return _outfields;
	}

	@Override
	public OperationType getInputType() {
		return OperationType.MultipleTuplesOperation;
	}

	@Override
	public Tuples getAnchoringTuples() {
		return _anchoredTuples;
	}
}
