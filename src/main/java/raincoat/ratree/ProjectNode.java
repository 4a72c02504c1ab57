package raincoat.ratree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import raincoat.api.RATreeNode;
import raincoat.sql.AlgebraOperator;

/**
 * Source ids are found per output field, so a source is listed once for each output field it
 * holds.
 */
public class ProjectNode extends Node {
	public ProjectNode(Set<String> inputTuples, Set<String> outputTuples) {
		super(AlgebraOperator.PROJECT, inputTuples, outputTuples);
	}

	@Override
	public List<String> getSourceIdentifier() {
		List<String> sourceIds = new ArrayList<String>();
		
		//for every field that we output, find the node that contains that field and add its source to the list of node Ids
		//e.g. "select A.colA, B.colB from A, B", we output A.colA and B.colB
		//project node should contain 2 nodes, one for A.colA and one for B.colB
		HashSet<RATreeNode> sources = getSources();
		for (String field:getOutputTuples()){
			for (RATreeNode node:sources){
				if (node.containsField(getField(field))){
					sourceIds.add(node.getIdentifier());
				}
			}
		}
		
		return sourceIds;
	}
	
	/**
	 * Strips a prefix up to the first colon: "A:colA" gives "colA", "a:b:c" gives "b", and a name
	 * without a colon is kept whole.
	 */
	private String getField(String field){
		String[] split = field.split(":");
		if (split.length > 1){
			return split[1];
		}
		return field;
	}
}
