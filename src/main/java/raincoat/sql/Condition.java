/*
 * Represents one comparison from a WHERE clause and evaluates it against stream tuples. Each
 * operand is either a tuple field name, resolved through Tuple.getValueByField, or a literal used
 * as is. compare(Tuple) resolves both operands in one tuple, while compare(Tuple, Tuple) takes the
 * left operand from the first tuple and the right from the second, as a join needs. A condition
 * counts as a join only when both operands name tuple fields.
 */
package raincoat.sql;

import backtype.storm.tuple.Tuple;

import java.io.Serializable;
import java.util.Objects;

public class Condition  implements Serializable{
	private static final long serialVersionUID = -874970469029324358L;
	private FieldValue fieldA;
	private FieldValue fieldB;
	private Operator operator;
	
	public FieldValue getFieldA() {
		return fieldA;
	}
	
	public FieldValue getFieldB() {
		return fieldB;
	}
	
	public Operator getOperator() {
		return operator;
	}
	public Condition(FieldValue fieldA, FieldValue fieldB, Operator operator) {
		super();
		this.fieldA = fieldA;
		this.fieldB = fieldB;
		this.operator = operator;
	}
	
	/**
	 * Example: a = b is a join; a > 10 is not, since 10 is typed Integer.
	 */
	public boolean isJoin() {
		if(getFieldA().getType() == FieldValue.Type.TupleField && 
				getFieldB().getType() == FieldValue.Type.TupleField) {
			return true;
		} else
		return false;
	}
	
	/**
	 * Ordering operators cast both values to Integer, so any other type throws ClassCastException;
	 * equality uses Objects.equals, so Integer 10 and String "10" differ.
	 */
	private boolean compare(Object obj1, Object obj2) {
		switch(operator) {
		case GREATER_THAN:
			if((Integer)obj1 > (Integer)obj2)
				return true;
			else
				return false;
		case GREATER_THAN_EQUAL:
			if((Integer)obj1 >= (Integer)obj2)
				return true;
			else
				return false;
		case EQUAL: 
			if(Objects.equals(obj1, obj2))
				return true;
			else
				return false;
		case LESS_THAN:
			if((Integer)obj1 < (Integer)obj2)
				return true;
			else
				return false;
		case LESS_THAN_EQUAL:
			if((Integer)obj1 <= (Integer)obj2)
				return true;
			else
				return false;
		case NOT_EQUAL:
			if(!Objects.equals(obj1, obj2))
				return true;
			else
				return false;
		}
		return false;
	}

	public String toString() {
		return fieldA.getValue().toString() + " " + operator.toString() + " " + fieldB.getValue().toString();
	}
	
	public boolean compare(Tuple tuple) {
		Object objA = valueForFieldValue(fieldA, tuple);
		Object objB = valueForFieldValue(fieldB, tuple);

		return compare(objA, objB);
	}
	
	public boolean compare(Tuple a, Tuple b) {
		Object objA = valueForFieldValue(fieldA, a);
		Object objB = valueForFieldValue(fieldB, b);
		return compare(objA, objB);
	}
	
	/**
	 * For a tuple field the stored value is the field name; a literal returns its stored value.
	 */
	private Object valueForFieldValue(FieldValue fv, Tuple t) {
		Object o = fv.getValue();
		if(fv.getType() == FieldValue.Type.TupleField) {
			String field = (String)fv.getValue();
			o = t.getValueByField(field);
		} 
		return o;
	}
	
	public enum Operator {
		GREATER_THAN,
		GREATER_THAN_EQUAL,
		EQUAL,
		LESS_THAN,
		LESS_THAN_EQUAL,
		NOT_EQUAL;
		
		/**
		 * Any text other than the six symbols throws IllegalArgumentException.
		 */
		public static Operator fromString(String sval) {
			if(sval.equals(">")) {
				return GREATER_THAN;
			} else if (sval.equals(">=")) {
				return GREATER_THAN_EQUAL;
			} else if (sval.equals("=")) {
				return EQUAL;
			} else if (sval.equals("<")) {
				return LESS_THAN;
			} else if (sval.equals("<=")) {
				return LESS_THAN_EQUAL;
			} else if (sval.equals("!=")) {
				return NOT_EQUAL;
			} 
			throw new IllegalArgumentException("Operator not supported");
		}
	}
}
