package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import raincoat.api.RATreeNode;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.Condition;

public class JoinNode extends Node {
	private Condition condition;

	public Condition getCondition() {
		return condition;
	}
	
	public JoinNode(String identifier, Condition condition, Set<String> inputTuples, Set<String> outputTuples) {
		super(identifier, AlgebraOperator.JOIN, inputTuples, outputTuples);
		this.condition = condition;
	}
	
	public JoinNode(Condition condition, Set<String> inputTuples, Set<String> outputTuples) {
		super(AlgebraOperator.JOIN, inputTuples, outputTuples);
		this.condition = condition;
	}

	/**
	 * The cost model multiplies by this in expectedNumOfTuples, so changing it scales every join
	 * estimate.
	 */
	public Integer getWindowSize() {
		// fixed window size
		return 10;
	}

	@Override
	public List<String> getSourceIdentifier() {
		// Sources are every SourceNode below this join, in no fixed order.
		Set<RATreeNode> sources = getSources();
		List<String> sourceIds = new ArrayList<String>();
		
		//for joins this is a bit more complicated since the condition can be between any 2 fields in 2 sources
		//e..g "select A.colA, B.colB from A join B on A.colA=B.colB"
		for (RATreeNode node : sources){
			//check field B
			if (node.containsField(condition.getFieldB().getValue().toString())){
				// Field B is checked before field A, so a source holding both fields is listed
				// twice and the list order follows this check.
				sourceIds.add(node.getIdentifier());
			}
			
			//check field A
			if (node.containsField(condition.getFieldA().getValue().toString())){
				sourceIds.add(node.getIdentifier());
			}
		}
		
		return sourceIds;
	}
}
