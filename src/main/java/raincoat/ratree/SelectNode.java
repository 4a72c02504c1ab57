package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import raincoat.api.RATreeNode;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;

public class SelectNode extends Node {
	private List<Condition> conditions;

	/**
	 * A null list is replaced by an empty one on first call, so callers never get null here.
	 */
	public List<Condition> getConditions() {
		if (conditions == null) {
			conditions = new ArrayList<Condition>();
		}
		return conditions;
	}

	public SelectNode(Set<String> inputTuples, Set<String> outputTuples,
			List<Condition> conditions) {
		super(AlgebraOperator.SELECT, inputTuples, outputTuples);
		this.conditions = conditions;
	}
	
	public SelectNode(String identifier, Set<String> inputTuples, Set<String> outputTuples,
			List<Condition> conditions) {
		super(identifier, AlgebraOperator.SELECT, inputTuples, outputTuples);
		this.conditions = conditions;
	}

	/**
	 * The base form followed by the conditions, so printed trees tell filters apart.
	 */
	@Override
	public String toString() {
		return super.toString() + getConditions();
	}

	@Override
	public List<String> getSourceIdentifier() {
		Set<RATreeNode> sources = getSources();
		List<String> sourceIds = new ArrayList<String>();

		// check all conditions
		// for each field in the condition check if it matches the source node
		// e.g. select colA from source1 where colB==X and colC==Y
		// we have 1 select node but the conditions are attached to different
		// source nodes
		for (Condition condition : conditions) {
			// Uses field A when it is a tuple field, otherwise field B, so the other side of the
			// condition is taken to be the tuple field.
			String cond = condition.getFieldA().getType() == FieldValue.Type.TupleField ? condition
					.getFieldA().getValue().toString() : condition.getFieldB()
					.getValue().toString();

			// A source is added once per condition that names one of its fields, so the same id
			// can repeat.
			for (RATreeNode node : sources) {
				if (node.containsField(cond)) {
					sourceIds.add(node.getIdentifier());
				}
			}
		}

		return sourceIds;
	}
}
