package raincoat.api;

import raincoat.sql.AlgebraOperator;

/*
 * This class contains a static mapping of the costs of each 
 * operator
 */ 
public class OperationCost {

	/**
	 * With 100 tuples: SELECT 100, JOIN 10000, AGGREGATOR 200, SOURCE 0. A null count fails on
	 * unboxing except for SOURCE.
	 */
	public static Double getCost(AlgebraOperator operation, Integer numTuples) {
		switch(operation) {
			case SELECT: return new Double(numTuples);
			case PROJECT: return new Double(numTuples);
			case JOIN: return new Double(Math.pow(numTuples, 2));
			case SOURCE: return new Double(0.0);
			case AGGREGATOR: return new Double(2*numTuples);
			default: throw new IllegalArgumentException("The operation cost is not defined in class OperationCost");
		}
	}
}
