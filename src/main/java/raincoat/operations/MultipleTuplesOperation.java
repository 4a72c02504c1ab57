/*
 * Base for operations that take a whole Tuples batch per call; it fixes the input type so
 * subclasses supply only the rest.
 */
package raincoat.operations;

import raincoat.api.Operation;
import raincoat.api.OperationType;
import raincoat.storm.Tuples;

public abstract class MultipleTuplesOperation implements Operation<Tuples> {

	@Override
	public OperationType getInputType() {
		return OperationType.MultipleTuplesOperation;
	}

}
