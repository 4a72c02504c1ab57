/*
 * Unit tests for the operations, windows and bolts that evaluate queries, fed with PipelineTuple
 * values and observed through Captured. Windows are driven by hand: advanceWindow moves one tick,
 * and evictExpiredTuples returns what has aged out. Bolts advance on the tick tuples from
 * Captured.tick().
 */
package raincoat.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import backtype.storm.spout.ISpoutOutputCollector;
import backtype.storm.spout.SpoutOutputCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import raincoat.Captured;
import raincoat.builder.PipelineTuple;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.storm.RandomSentenceStream;
import raincoat.storm.StatisticsBolt;
import raincoat.storm.StreamSpout;
import raincoat.storm.WindowedBolt;
import raincoat.windows.HashJoinWindowCondition;
import raincoat.windows.KeySlidingTimedWindow;
import raincoat.windows.Occurences;
import raincoat.windows.SlidingTimedWindow;

public class EvaluationTest {

	/**
	 * Tuples from source A carry the single field a; those from B carry b and c and form the other
	 * side of the join.
	 */
	static Tuple a(Object value) {
		return new PipelineTuple("A", new Fields("a"), new Values(value));
	}

	static Tuple b(int b, int c) {
		return new PipelineTuple("B", new Fields("b", "c"), new Values(b, c));
	}

	/**
	 * Compares a field with a literal, where the second FieldValue's flag marks the literal, and
	 * runs the condition as a Selection on a tuple from A.
	 */
	static boolean passes(String field, String operator, String literal, Object value) {
		Condition condition = new Condition(new FieldValue(field, false), new FieldValue(literal, true), Condition.Operator.fromString(operator));
		return new Selection(new Fields("a"), Collections.singletonList(condition)).performOperation(a(value));
	}

	@Test
	public void filtersCompareValues() {
		assertTrue(passes("a", ">", "10", 12));
		assertFalse(passes("a", ">", "10", 3));
		assertTrue(passes("a", "=", "300", 300));
		assertFalse(passes("a", "!=", "300", 300));
		// new String makes a distinct object, so this passes only if strings are compared by value
		// rather than by reference.
		assertTrue(passes("a", "=", "ada", new String("ada")));
		assertTrue(passes("a", "!=", "ada", "bob"));
	}

	@Test
	public void filterEmitsItsDeclaredFieldsInTheirOrder() {
		Condition condition = new Condition(new FieldValue("integer", false), new FieldValue("5", true), Condition.Operator.LESS_THAN);
		Selection selection = new Selection(new Fields("integer", "seq"), Collections.singletonList(condition));
		// The input lists seq before integer. Its integer is 3, which is below 5, so it passes.
		assertTrue(selection.performOperation(new PipelineTuple("R", new Fields("seq", "integer"), new Values(8, 3))));
		// The output follows the Selection's declared order, integer then seq: 3, then 8.
		assertEquals(Arrays.asList(new Values(3, 8)), selection.getOutputValues());
	}

	@Test
	public void hashJoinEmitsEachMatchOnceWithTheDeclaredFieldOrder() {
		// Joins A and B on a = b in a window of maximum age 5 with tick size 1, the same arguments
		// as the sliding window test below.
		KeySlidingTimedWindow window = new KeySlidingTimedWindow(new String[]{"A", "B"}, new HashJoinWindowCondition("a", "b"), 5, 1);
		HashJoin join = new HashJoin(new Condition(new FieldValue("a", false), new FieldValue("b", false), Condition.Operator.EQUAL), new Fields("a", "b", "c"));
		join.init(null, window);

		// The B tuples with b = 5 and b = 6 find no A tuple yet, so nothing is emitted, and they
		// wait in the window.
		assertFalse(join.performOperation(b(5, 7)));
		assertFalse(join.performOperation(b(6, 8)));
		// a = 5 matches the cached (5, 7), and the result is emitted as a, b, c: 5, 5, 7.
		assertTrue(join.performOperation(a(5)));
		assertEquals(Arrays.asList(new Values(5, 5, 7)), join.getOutputValues());
		// The matched tuple was cached too, so a later tuple of the other side finds it.
		assertTrue(join.performOperation(b(5, 9)));
		assertEquals(Arrays.asList(new Values(5, 5, 9)), join.getOutputValues());
		// Every tuple leaves the window, and is acked, once it is maxAge old.
		for (int i = 0; i < 5; i++) {
			window.advanceWindow();
		}
		// Four tuples went in (b 5, b 6, a 5, b 5), and all four leave after five advances.
		assertEquals(4, window.evictExpiredTuples().size());
	}

	@Test
	public void slidingWindowDropsEachSlotOnceItIsMaxAgeOld() {
		// With maximum age 5 and tick size 1, a tuple stays for five ticks.
		SlidingTimedWindow window = new SlidingTimedWindow(5, 1);
		Tuple first = a(1);
		Tuple second = a(2);
		window.addTuple(first);
		window.advanceWindow();
		window.addTuple(second);
		// first arrived at tick 0 and second at tick 1, so at ticks 2 to 4 neither is old enough
		// to leave.
		for (int tick = 2; tick <= 4; tick++) {
			window.advanceWindow();
			assertEquals(0, window.evictExpiredTuples().size());
		}
		window.advanceWindow();
		// At tick 5 only first reaches age 5; second follows one tick later.
		assertEquals(Arrays.asList(first), window.evictExpiredTuples());
		window.advanceWindow();
		assertEquals(Arrays.asList(second), window.evictExpiredTuples());
	}

	@Test
	public void windowedSumForgetsAValueFiveTicksAfterItCame() {
		Captured out = new Captured();
		// The Sum reads field a and emits its total as sum:a.
		WindowedBolt bolt = new WindowedBolt(new Sum("a", "sum:a"), new SlidingTimedWindow(5, 1));
		bolt.prepare(null, null, out.collector());
		bolt.execute(a(5));
		for (int i = 0; i < 6; i++) {
			bolt.execute(Captured.tick());
		}
		// The first five ticks each emit 5. By the sixth the value has left the window, so the sum
		// is 0, and that one tuple has been acked.
		assertEquals(Arrays.asList(new Values(5), new Values(5), new Values(5), new Values(5), new Values(5), new Values(0)), out.emitted);
		assertEquals(1, out.acked.size());
	}

	@Test
	public void occurencesCountEachValue() {
		SlidingTimedWindow window = new SlidingTimedWindow(5, 1);
		window.addTuple(a(1));
		window.addTuple(a(1));
		window.addTuple(a(2));
		Occurences occurences = new Occurences(window, "a");
		// Occurences tallies the window's tuples by their value of a: 1 twice, 2 once.
		assertEquals(Integer.valueOf(2), occurences.get(1));
		assertEquals(Integer.valueOf(1), occurences.get(2));
	}

	@Test
	public void statisticsBoltPassesTuplesThrough() {
		Captured out = new Captured();
		StatisticsBolt bolt = new StatisticsBolt(new Fields("a"));
		bolt.prepare(null, null, out.collector());
		Tuple seven = a(7);
		bolt.execute(seven);
		// Its window keeps a tuple four ticks (maxAge 8, tick size 2), then acks it.
		for (int i = 0; i < 4; i++) {
			bolt.execute(Captured.tick());
		}
		// The tuple is emitted once, unchanged, and the ticks add no emits.
		assertEquals(Arrays.asList(new Values(7)), out.emitted);
		assertTrue(out.acked.contains(seven));
	}

	@Test
	public void streamSpoutEmitsSentencesWithTheirValues() {
		final List<List<Object>> emitted = new ArrayList<List<Object>>();
		StreamSpout spout = new StreamSpout(new RandomSentenceStream());
		spout.open(null, null, new SpoutOutputCollector(new ISpoutOutputCollector() {
			@Override
			public List<Integer> emit(String streamId, List<Object> tuple, Object messageId) {
				emitted.add(tuple);
				return null;
			}

			@Override
			public void emitDirect(int taskId, String streamId, List<Object> tuple, Object messageId) {}

			@Override
			public void reportError(Throwable error) {}
		}));
		// Open gets no config or context. One nextTuple call emits one sentence together with a
		// second value.
		spout.nextTuple();
		List<String> sentences = Arrays.asList("the cow jumped over the moon", "an apple a day keeps the doctor away",
				"four score and seven years ago", "snow white and the seven dwarfs", "i am at two with nature");
		// The second value must be the sentence's position in the list, counted from 1: "four
		// score and seven years ago" must come with 3.
		assertEquals(sentences.indexOf(emitted.get(0).get(0)) + 1, emitted.get(0).get(1));
	}
}
