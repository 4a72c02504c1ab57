/*
 * Defines the token source the parser reads: tok holds the current token code, sval its text, and
 * next advances.
 */
package raincoat.sql;

public abstract class Tokenstream { 
	/**
	 * The codes are negative and clear of the values StreamTokenizer returns.
	 */
	static final int OPERATION = -95; // "and","or"
    static final int OPERATOR = -96; // ">",">=","=","<","<=","!="
    static final int DOUBLE = -97;
    static final int NAME = -98;
    static final int STRING = -99;
    static final int EOF = -100;
    static final int SELECT = -101;
    static final int WHERE = -102;
    static final int GROUP_BY = -103;
    static final int EVERY = -104;
    static final int SIZE = -107;
    static final int FROM = -105;
    static final int AGGREGATOR = -106;
    static final int CREATE = -110;
    static final int WITH_TUPLE = -111;
    
    static final int MINUTES = -112;
    static final int TUPLES = -113;
    
    
	public int tok; // token type
	public double nval;   // double value in case of double token.
	public String sval;   // string value in case of words or strings.
	public abstract void next();
	/**
	 * Returns the error rather than throwing it, so callers write throw ts.parseerror(...); the
	 * message ends with this stream's toString, which SqlScan makes the current token text.
	 */
	public IllegalArgumentException parseerror( String msg ) {
		return new Parseerror(msg + " but found " + this);
	}
	class Parseerror extends IllegalArgumentException {
		private static final long serialVersionUID = -6760739295316639004L;
		public Parseerror(String s) { super(s); }
	}
}
