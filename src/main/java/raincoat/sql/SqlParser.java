/*
 * Parses one query by recursive descent over a Tokenstream, reading the current token from tok and
 * sval and advancing with next. The accepted form is SELECT fields FROM names, an optional WHERE
 * with conditions joined by and or or, then EVERY n MINUTES or TUPLES SIZE m; the parts are read
 * in that order and handed to RATreeBuilder.buildTree. Each rule starts on its first token; most
 * leave the following token current, but field leaves its last token current for the caller to
 * skip. Errors are thrown as the stream's parse errors.
 */
package raincoat.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import raincoat.ratree.Node;
import raincoat.ratree.WindowNode;

public class SqlParser {
	private Tokenstream ts;
	public SqlParser(Tokenstream s) {
		ts = s;
	}
	/**
	 * The current token must already be the leading keyword, as SqlScan reads it on construction.
	 */
	public Node parse() { // recursive descent parse
		switch(ts.tok) {
		case Tokenstream.CREATE:
			ts.next();
			return create();
		case Tokenstream.SELECT:
			ts.next();
			return select();
		default:
			throw ts.parseerror("Expected select");
		}
	}
	private Node select() {
		Set<String> projection_fields = select_expr();
		List<String> join_fields =  from();
		List<Condition> conditions = where();
		WindowNode window = window();
		
		return RATreeBuilder.buildTree(projection_fields, join_fields, conditions, window);
	}
	
	/**
	 * E.g. EVERY 3 MINUTES SIZE 5 gives interval 3, type MINUTES and window size 5.
	 */
	private WindowNode window() {
		switch (ts.tok) {
		case Tokenstream.EVERY:
			ts.next();
			int interval = getInt(ts.sval);
			ts.next();
			WindowNode.WindowType type;
			switch(ts.tok) {
			case Tokenstream.MINUTES:
				type = WindowNode.WindowType.MINUTES;
			break;
			case Tokenstream.TUPLES:
				type = WindowNode.WindowType.TUPLES;
			break;
			default:
				throw ts.parseerror("Expected MINUTES or TUPLES");
			}
			ts.next();
			switch (ts.tok) {
			case Tokenstream.SIZE:
				ts.next();
				int windowSize = getInt(ts.sval);
				return new WindowNode(interval, type, windowSize);
			default:
				throw ts.parseerror("Expected WINDOW");
			}
		default:
			throw ts.parseerror("Expected EVERY");
		}
	}

	/**
	 * Turns a NumberFormatException into a parse error naming the current token.
	 */
	private int getInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch(NumberFormatException ex) {
			throw ts.parseerror("Expected integer value");
		}
	}
	
	private List<Condition> where() {
		List<Condition> conditions = new ArrayList<Condition>();
		switch(ts.tok) {
		case Tokenstream.WHERE:
			ts.next();
			conditions.add(condition());
			optional_conditions(conditions);
			return conditions;
		default:
			// nothing to parse
		}
		// Without WHERE the list is empty and no select nodes are built.
		return conditions;
	}

	private Condition condition() {
		FieldValue fieldA;
		switch(ts.tok) {
		case Tokenstream.AGGREGATOR:
			fieldA = field();
			ts.next();
			break;
		case Tokenstream.NAME:
			fieldA = field();
			ts.next();
			break;
		default:
			throw ts.parseerror("Expected name attribute");
		}
		switch(ts.tok) {
		case Tokenstream.OPERATOR:
			Condition.Operator operator = Condition.Operator.fromString(ts.sval);
			ts.next();
			switch(ts.tok) {
			// Numbers and quoted literals also arrive as NAME tokens, so a > 10 passes here and
			// FieldValue types 10 as Integer.
			case Tokenstream.NAME:
				FieldValue fieldB = field();
				ts.next();
				return new Condition(fieldA, fieldB, operator);
			default:
				throw ts.parseerror("Expected name attribute");
			}
		default:
			throw ts.parseerror("Expected operator");
		}
	}

	private void optional_conditions(List<Condition> conditions) {
		switch(ts.tok) {
		// Only the conditions are kept; which connective joined them is not recorded.
		case Tokenstream.OPERATION:
			ts.next();
			conditions.add(condition());
			optional_conditions(conditions);
			break;
		// A name straight after a condition means the connective is missing.
		case Tokenstream.NAME:
			throw ts.parseerror("Expected operation");
		default:
			// empty case 
		}
	}
	
	private FieldValue field() {
		String value = "";
		// The scanner splits at spaces, so a literal opened by a double quote spans tokens up to
		// one ending in a quote, which may be the opening token itself.
		if(ts.sval.charAt(0) == '\"') {
			value += ts.sval.substring(1);
			// A one-token literal such as "abc" ends here, yielding abc.
			if(ts.sval.length() > 1 && ts.sval.endsWith("\"")) {
				return new FieldValue(value.substring(0, value.length()-1), true);
			}
			ts.next();
			while(ts.sval.charAt(ts.sval.length()-1) != '\"') {
				// At the end of the query sval stays on the last token.
				if(ts.tok == Tokenstream.EOF) {
					throw ts.parseerror("Expected closing quote");
				}
				value += " " + ts.sval;
				ts.next();
			}
			// E.g. tokens "new and york" yield new york: the opening quote was dropped at the
			// start and the closing one is dropped here.
			value += " " + ts.sval.substring(0,ts.sval.length()-1);
			return new FieldValue(value, true);
		} if(ts.tok == Tokenstream.AGGREGATOR) {
			// An aggregate and its field, e.g. sum then a, become sum:a, the colon form
			// RATreeBuilder takes as an aggregate.
			String val = ts.sval;
			ts.next();
			val += ":" + ts.sval;
			return new FieldValue(val, false);
		}else {
			return new FieldValue(ts.sval, false);
		}
	}

	private Set<String> select_expr() {
		Set<String> list = new HashSet<String>();
		String projections = "";
		projections += attribute();
		projections = optional_attributes(projections);
		// The scanner drops parens and commas, so SUM(a), b yields tokens sum, a, b, joined into
		// sum:a,b and split into a set where duplicates collapse.
		Collections.addAll(list, projections.split(","));
		return list;
	}

	private String attribute() {
		switch(ts.tok) {
		case Tokenstream.AGGREGATOR:
			String val = ts.sval;
			ts.next();
			val += ":" + ts.sval;
			ts.next();
			return val;
		case Tokenstream.NAME:
			String val1 = ts.sval;
			ts.next();
			return val1;
		default:
			throw ts.parseerror("Expected name attribute or aggregator");
		} 
	}
	
	/**
	 * Stops at the first token that is neither name nor aggregator, such as FROM.
	 */
	private String optional_attributes(String attributes) {
		switch(ts.tok) {
		case Tokenstream.AGGREGATOR:
			String val1 = ts.sval;
			ts.next();
			val1 += ":" + ts.sval;
			ts.next();
			attributes += "," + val1;
			return optional_attributes(attributes);
		case Tokenstream.NAME:
			attributes += "," + ts.sval;
			ts.next();
			return optional_attributes(attributes);
		default:
			// empty case 
		}
		return attributes;
	}
	/**
	 * Stream names follow the same rules as projected attributes.
	 */
	private List<String> from() { // gets a list of streams
		ArrayList<String> list = new ArrayList<String>();

		switch(ts.tok) {
		case Tokenstream.FROM:
			ts.next();
			String attributes = attribute();
			attributes = optional_attributes(attributes);
			Collections.addAll(list, attributes.split(","));
			break;
		default:
			throw ts.parseerror("Expected FROM");
		}
		return list;
	} 
	private Node create() {
		return null;
	}
	
	public static void main(String [ ] s) {
		// Runs a sample query through the scanner, parser and tree builder.
		SqlParser sp = new SqlParser(new SqlScan("select SUM(a), b from A where a = b and a = c and a > 10 EVERY 3 MINUTES SIZE 5"));
		Node n = sp.parse();
		System.out.println(n.getOutputTuples());
	}
}
