/*
 * Splits a query string into parser tokens with a StreamTokenizer. Letters, digits, the symbols <
 * = > ! * and both quote marks form words, while parens, commas, spaces, tabs and line breaks only
 * separate them, so >= and 10 each arrive as one word. Each word is lowercased and classified as a
 * keyword, comparison, connective, aggregate function or NAME.
 */
package raincoat.sql;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

public class SqlScan extends Tokenstream {
	private StreamTokenizer strtok;

	public SqlScan(String s) {
		strtok = new StreamTokenizer(new StringReader(s));
		setup();
		// Reads the first token so the parser can inspect tok at once.
		next();
	}

	private void setup() {
		strtok.resetSyntax();
		strtok.wordChars('a','z');
		strtok.wordChars('A','Z');
		strtok.wordChars('0', '9');
		// The range covers <, = and >.
		strtok.wordChars('<', '>');
		strtok.wordChars('!','!');
		strtok.wordChars('\'', '\'');
		strtok.wordChars('\"', '\"');
		strtok.wordChars('*', '*');

		strtok.whitespaceChars('(', ')');
		strtok.whitespaceChars(' ', ' ');
		strtok.whitespaceChars(',',',');
		strtok.whitespaceChars('\t', '\t');
		strtok.whitespaceChars('\n', '\n');
		strtok.whitespaceChars('\r', '\r');
	}

	public void next() {
		// Once EOF is reached no more is read, and sval keeps the last word's text.
		if (tok != EOF) try {
			tok = strtok.nextToken();
			switch(tok) {
			case StreamTokenizer.TT_WORD:
				// Lowercasing makes keywords case-insensitive and also lowercases names and quoted
				// literals.
				sval = strtok.sval.trim().toLowerCase();
				if(sval.equals("select")) {
					tok = SELECT; 
				} else if (sval.equals("from")) {
					tok = FROM;
				} else if (sval.equals("where")) {
					tok = WHERE;
				} else if (sval.equals("every")) {
					tok = EVERY;
				} else if (sval.equals("select")) {
					tok = CREATE;
				} else if (sval.equals(">") || sval.equals(">=") || sval.equals("=") ||
						sval.equals("<=") || sval.equals("!=") || sval.equals("<")) {
					tok = OPERATOR;
				} else if (sval.equals("and") || sval.equals("or")) {
					tok = OPERATION;
				} else if (sval.equals("minutes")) {
					tok = MINUTES;
				} else if (sval.equals("tuples")) {
					tok = TUPLES;
				} else if (sval.equals("size")) {
					tok = SIZE;
				} else if (sval.equals("sum") || sval.equals("average") ||sval.equals("count") ||
						sval.equals("min") || sval.equals("max")) {
					tok = AGGREGATOR;
				} else {
					tok = NAME;
				}
				break;
			case StreamTokenizer.TT_EOF:
				tok = EOF;
				break;
			default: // quoted string
				if ((char)strtok.ttype == '\'' || (char)strtok.ttype == '\"') {
					tok = NAME;
				} else {
					// Characters left ordinary by setup, such as a period or semicolon, reach here
					// and fail.
					throw new Tokenerror("Illegal token " + this);
				}
			}
		} catch (IOException e) {
			throw new Tokenerror(e.getMessage());
		}
	}

	public String toString() {
		return sval;
	}

	class Tokenerror extends IllegalArgumentException {
		private static final long serialVersionUID = -3356424496048285471L;
		public Tokenerror(String s) { super(s); }
	}
}
