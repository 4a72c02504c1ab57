package raincoat.sql;

import java.io.Serializable;

public class FieldValue implements Serializable {

	public static enum Type {
		TupleField, Integer, String
	};

	private Type type;
	private Object value;

	public Type getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Anything whose text parses as an int is typed Integer and holds that Integer, quoted or not;
	 * other strings are literals only when isString is set.
	 */
	public FieldValue(Object value, boolean isString) {
		this.value = value;
		boolean isInt;
		try {
			this.value = Integer.valueOf(value.toString());
			isInt = true;
		} catch (NumberFormatException ex) {
			isInt = false;
		}
		if (isInt) {
			type = Type.Integer;
		} else if (value instanceof String) {
			if (isString) {
				type = Type.String;
			} else {
				type = Type.TupleField;
			}
		}
	}
}
