/*
 * Leaf of the algebra tree that names an input stream. Besides the base node data it keeps a name,
 * a source type string and an options map, all fixed at construction. Both constructors set these
 * three through init; one takes an explicit identifier and the other gets a random one from the
 * base class.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import raincoat.sql.AlgebraOperator;

public class SourceNode extends Node {
	private String name;
	private Map<String, String> options;
	private String sourceType;

	public String getName() {
		return name;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public String getSourceType() {
		return sourceType;
	}

	public SourceNode(String identifier, Set<String> inputTuples,
			Set<String> outputTuples, String name, String sourceType,
			Map<String, String> options) {
		super(identifier, AlgebraOperator.SOURCE, inputTuples, outputTuples);
		init(name, options, sourceType);
	}
	
	public SourceNode(Set<String> inputTuples, Set<String> outputTuples,
			String name, String sourceType, Map<String, String> options) {
		super(AlgebraOperator.SOURCE, inputTuples, outputTuples);
		init(name, options, sourceType);
	}

	private void init(String name, Map<String, String> options,
			String sourceType) {
		this.name = name;
		this.options = options;
		this.sourceType = sourceType;
	}

	/**
	 * A source is its own source, so the list holds only this node's identifier.
	 */
	@Override
	public List<String> getSourceIdentifier() {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(this.getIdentifier());
		return ids;
	}
}
