/*
 * Interface that exposes one operator's measured selectivity as a Double.
 */
package raincoat.api;

public interface OperatorRuntimeStatistics {

	public Double getSelectivity();
}
