/*
 * Holds output cardinalities by identifier for cost estimates, filled from constructor arguments
 * given as value, then key.
 */
package raincoat.test;

import java.util.HashMap;

import raincoat.api.StatisticsContainer;

public class StatisticsHashContainer extends HashMap<String, Integer> implements StatisticsContainer {

	public StatisticsHashContainer(Object... valueKeyPairs) {
		super();
		// An odd count would leave a value without a key, so it is rejected; (5, "a", 7, "b") maps
		// a to 5 and b to 7, and a repeated key keeps the later value.
		if(valueKeyPairs.length % 2 != 0)
			throw new IllegalArgumentException("Must be equally many values as keys.");
		// Arguments alternate value, key.
		for(int i = 0; i < valueKeyPairs.length; i+=2) {
			String key = (String)valueKeyPairs[i + 1];
			Integer value = (Integer)valueKeyPairs[i];
			put(key, value);
		}
	}

	@Override
	public Integer getOutputCardinality(String identifier) {
		// An identifier that was never given returns null, as HashMap.get does.
		return get(identifier);
	}
}
