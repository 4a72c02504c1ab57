/*
 * Represents an aggregate (sum, average, count, min or max) over one field in the algebra tree.
 * The operator type and field are fixed at construction, and getSourceIdentifier maps the field
 * back to the source nodes below it.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import raincoat.api.RATreeNode;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.FieldValue;

public class AggregatorNode extends Node {
	public static enum AggregatorType {
		SUM, AVERAGE, COUNT, MIN, MAX
	};

	private AggregatorType type;
	private FieldValue field;
	
	public AggregatorType getType() {
		return type;
	}
	
	public FieldValue getField() {
		return field;
	}
	
	public AggregatorNode(Set<String> inputTuples, Set<String> outputTuples, AggregatorType type, FieldValue field) {
		super(AlgebraOperator.AGGREGATOR, inputTuples, outputTuples);
		this.type = type;
		this.field = field;
	}

	@Override
	public List<String> getSourceIdentifier() {
		List<String> sourceIds = new ArrayList<String>();
		
		//there should only be one source for a query like 
		//select sum(colA) from source1
        HashSet<RATreeNode> sources = getSources();
		for (RATreeNode node:sources){
			// The field's value text is matched case-insensitively against each descendant
			// source's output tuple names. A source reached by several paths appears once, because
			// getSources returns a set.
			if (node.containsField(field.getValue().toString())){
				sourceIds.add(node.getIdentifier());
			}
		}
		
		return sourceIds;
	}
}
