/*
 * Estimates the cost of running an algebra tree over a sample of Storm tuples. costOf recurses
 * bottom-up, adding each subtree's cost to the node's own operation cost and a network cost; the
 * node's input size comes from tuplesOutputted on its children. Output sizes are estimated from
 * the sample: sources count their tuples, selects scale by the share of tuples meeting their
 * conditions, and joins scale by the share of matching pairs.
 */
package raincoat.ratree;

import backtype.storm.tuple.Tuple;

import java.util.List;

import raincoat.api.CostModel;
import raincoat.api.RATreeNode;
import raincoat.sql.Condition;
import raincoat.storm.Tuples;

public class RATreeCostModel implements CostModel {
    private Tuples _tuples;
    private double _networkCostConstant;

    public RATreeCostModel(Tuples tuples, double networkCostConstant) {
        _tuples = tuples;
        _networkCostConstant = networkCostConstant;
    }

    @Override
    public Double costOf(RATreeNode rootNode){
        Double predecessorCost = new Double(0.0);
        Integer numTuples = new Integer(0);
        for (RATreeNode child: rootNode.getChildren()) {
            predecessorCost += costOf(child);
            numTuples += tuplesOutputted(child);
        }
        // Operation cost for the summed child output is split across the parallelism hint. The
        // network term grows with fan-in and parallelism, e.g. constant 0.5, two children and hint
        // 1 give 1.0.
        Double operationCost = rootNode.getCost(numTuples) / rootNode.getParallelismHint();
        Double networkCost = _networkCostConstant*rootNode.getChildren().size()*rootNode.getParallelismHint();
        return predecessorCost + operationCost + networkCost;
    }

    private Integer tuplesOutputted(RATreeNode childNode) {
        if(childNode instanceof SourceNode){
            // A source's output is the number of sample tuples whose source component equals the
            // source's identifier.
            return filterTuples(childNode.getIdentifier(), _tuples).size();
        } else if(childNode instanceof  SelectNode){
            // The select's pass rate is multiplied by that of each direct child, where non-select
            // children give 1.0. The product scales the count of "source1" tuples, e.g. 0.5 of 40
            // tuples gives 20.
            Double passingProbability = passingProbability(filterTuples("source1", _tuples), childNode); //calculate the probability of source 1
            for(RATreeNode childOfChild: childNode.getChildren()){
                tuplesOutputted(childOfChild);
                passingProbability = passingProbability * passingProbability(filterTuples("source1", _tuples), childOfChild);
            }
            return (int) (passingProbability * filterTuples("source1", _tuples).size()); //calculate the number of tuples that passed from source1
        } else if(childNode instanceof JoinNode){ //only output the expected number of rows
            return expectedNumOfTuples((JoinNode) childNode);
        } else {
            // Any other node type, such as a project or window, is estimated as producing no
            // tuples.
            return 0;
        }
    }

    public Double passingProbability(Tuples tuples, RATreeNode node){
        Double passed = 0.0;
        if(!(node instanceof SelectNode)){
            // Only a select filters; a source, join or any other node passes what reaches it.
            return 1.0;
        } else {
            // A tuple passes when it meets all the select's conditions. With no tuples the result
            // is 0/0, which is NaN.
            List<Condition> conditions = ((SelectNode) node).getConditions();
            for(Tuple t: tuples){
                boolean passes = true;
                for(Condition cond: conditions){
                    passes = passes && cond.compare(t);
                }
                if (passes){
                    passed++;
                }
            }
        }
        return passed/tuples.size();
    }

    public Double joinProbability(Tuples source1, Tuples source2, RATreeNode node){
        Condition joinCondition = ((JoinNode) node).getCondition();
        int joinCount = 0;
        for(Tuple t: source1){
            for(Tuple s: source2){
                if(joinCondition.compare(t, s)) {
                    joinCount++;
                }
            }
        }
        // This is the share of all pairs from the two samples that meet the join condition, e.g. 4
        // matches among 4×4 pairs gives 0.25. Empty samples give 0.0/0, which is NaN.
        return (double) joinCount/(source1.size()*source2.size());
    }

    public Integer expectedNumOfTuples(JoinNode node){
        Tuples source1 = filterTuples("source1", _tuples);
        Tuples source2 = filterTuples("source2", _tuples);
        double joinProbability = joinProbability(source1, source2, node);
        int windowSize = node.getWindowSize();
        // The match rate is scaled by the fixed window size and the combined sample size, then
        // rounded up: window 10, rate 0.25 and 4+4 tuples give ceil(20.0) = 20.
        return (int) Math.ceil(windowSize*joinProbability*(source1.size()+source2.size()));
    }

    public Tuples filterTuples(String source, Tuples tuples){
        Tuples filtered = new Tuples();
        // Keeps, in order, the held sample's tuples whose source component matches the name
        // exactly.
        for(Tuple t: _tuples){
            if(t.getSourceComponent().equals(source)){
                filtered.add(t);
            }
        }
        return filtered;
    }
}
