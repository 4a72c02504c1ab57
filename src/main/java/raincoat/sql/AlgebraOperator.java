/*
 * Enumerates six relational algebra operator kinds, selection through windowing.
 */
package raincoat.sql;

public enum AlgebraOperator {
	SELECT,
	PROJECT,
	JOIN,
	SOURCE,
	AGGREGATOR,
	WINDOW;
}
