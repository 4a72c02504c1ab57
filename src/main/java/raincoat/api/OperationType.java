package raincoat.api;

/**
 * Based on these enums, our topology builder will construct the 
 * edge between each bolt (i.e. field grouping, shuffle grouping)
 *
 */
public enum OperationType {
	/** The operation output tuples do not depend on any other input tuple */
	SingleTupleOperation,
	/** The operation output tuples depend on previous and next tuples */
	MultipleTuplesOperation,
	/** The operation may or may not return a tuple */
	ConditionalOperation,
	/**
	 * Has no documented contract; like the others, it decides how the builder wires the edge.
	 */
	PersistingOperation
}
