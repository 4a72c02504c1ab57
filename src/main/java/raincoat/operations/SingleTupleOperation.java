/*
 * Base for operations that take one Tuple per call; it fixes their input type so subclasses supply
 * only the rest.
 */
package raincoat.operations;

import backtype.storm.tuple.Tuple;

import raincoat.api.Operation;
import raincoat.api.OperationType;

public abstract class SingleTupleOperation implements Operation<Tuple> {

	@Override
	public OperationType getInputType() {
		return OperationType.SingleTupleOperation;
	}

}
