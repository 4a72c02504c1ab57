/*
 * Parses query strings with SqlParser over a SqlScan and checks the tree it builds, from the
 * window at the root down through projection, aggregates, filters and joins to the sources. It
 * also checks the output fields each node names. Further tests check that each parse is
 * independent of the one before and that quoted literals keep their spaces. Malformed queries must
 * raise an IllegalArgumentException whose message starts with the expected text.
 */
package raincoat.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import raincoat.api.RATreeNode;
import raincoat.ratree.AggregatorNode;
import raincoat.ratree.JoinNode;
import raincoat.ratree.Node;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;

public class SqlParserTest {

	/**
	 * Public and static so that other tests, such as RaincoatFactoryTest, build their trees the
	 * same way.
	 */
	public static Node parse(String query) {
		return new SqlParser(new SqlScan(query)).parse();
	}

	@Test
	public void buildsProjectionFilterJoinAggregateAndWindow() {
		WindowNode window = (WindowNode) parse("select sum(a), c from streamA, streamB where a = b and a > 10 every 3 minutes size 5");
		// "every 3 minutes" sets the tick interval to 3, and "size 5" sets the window size.
		assertEquals(3, window.getTickInterval());
		assertEquals(5, window.getWindowSize());
		RATreeNode project = window.getChildren().get(0);
		assertEquals(AlgebraOperator.PROJECT, project.getOperator());
		// An aggregate's field is named type:field, so sum(a) becomes sum:a alongside the plain c.
		assertEquals(new HashSet<String>(Arrays.asList("sum:a", "c")), project.getOutputTuples());

		// The project keeps its children in a hash set, so either may come first.
		AggregatorNode sum = project.getChildren().get(0) instanceof AggregatorNode
				? (AggregatorNode) project.getChildren().get(0) : (AggregatorNode) project.getChildren().get(1);
		assertEquals(AggregatorNode.AggregatorType.SUM, sum.getType());
		assertEquals(new HashSet<String>(Arrays.asList("sum:a")), sum.getOutputTuples());

		// Under the aggregate is the filter, whose first condition is a > 10, and under that is
		// the join.
		SelectNode select = (SelectNode) sum.getChildren().get(0);
		assertEquals("a GREATER_THAN 10", select.getConditions().get(0).toString());
		JoinNode join = (JoinNode) select.getChildren().get(0);
		// The join outputs a, b and c, the fields of both sources together.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), join.getOutputTuples());
		assertEquals("streamA", ((SourceNode) join.getChildren().get(0)).getName());
		assertEquals("streamB", ((SourceNode) join.getChildren().get(1)).getName());
	}

	@Test
	public void eachQueryStartsAFreshTree() {
		// This earlier parse runs first so that any state it left behind would show in the next
		// tree, whose aggregate must sit directly on streamB.
		parse("select a from streamA where a > 10 every 1 minutes size 5");
		RATreeNode count = parse("select count(b) from streamB every 1 minutes size 5").getChildren().get(0).getChildren().get(0);
		assertEquals(new HashSet<String>(Arrays.asList("count:b")), count.getOutputTuples());
		assertEquals("streamB", ((SourceNode) count.getChildren().get(0)).getName());
	}

	@Test(timeout = 10000)
	public void quotedLiteralsKeepTheirWords() {
		assertEquals("a EQUAL ada", filter("select a from streamA where a = \"ada\" every 1 minutes size 5"));
		// The quoted literal loses its quotes but keeps its inner spaces.
		assertEquals("a EQUAL ada byron lovelace", filter("select a from streamA where a = \"ada byron lovelace\" every 1 minutes size 5"));
	}

	static String filter(String query) {
		return ((SelectNode) parse(query).getChildren().get(0).getChildren().get(0)).getConditions().get(0).toString();
	}

	@Test(timeout = 10000)
	public void refusesMalformedQueries() {
		// Each message begins with what the parser expected; for the missing FROM it also names
		// the token it found instead.
		assertRefused("select a streamA every 1 minutes size 5", "Expected FROM but found every");
		assertRefused("select a from streamA", "Expected EVERY");
		// The scanner rejects a.b as a token.
		assertRefused("select a from streamA where a > 10 and a.b > 2 every 1 minutes size 5", "Illegal token");
		assertRefused("delete a", "Expected select");
		// An unclosed quote reaches the end of the query without finding its close.
		assertRefused("select a from streamA where a = \"ada every 1 minutes size 5", "Expected closing quote");
	}

	/**
	 * fail throws an AssertionError, which this catch does not take, so a query that parses makes
	 * the test fail.
	 */
	static void assertRefused(String query, String message) {
		try {
			parse(query);
			fail(query);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
