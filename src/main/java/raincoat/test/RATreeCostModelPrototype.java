/*
 * Builds a small in-memory sample and a relational-algebra tree over it, then prints the cost
 * model's estimate for that tree to standard error. The sample holds ten tuples from "source1"
 * with fields A to D and five from "source2" with fields A2 and B2, all in one Tuples list. The
 * tree chains three selections over source1 and joins the result with source2. The cost model is
 * built from the sample and 3.2, then asked for the tree's cost.
 */
package raincoat.test;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import raincoat.api.RATreeNode;
import raincoat.builder.PipelineTuple;
import raincoat.ratree.JoinNode;
import raincoat.ratree.RATreeCostModel;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.storm.Tuples;

public class RATreeCostModelPrototype {

	/**
	 * Field schemas shared by the sample tuples and by the selection nodes' input and output field
	 * sets.
	 */
	static Fields tupleFieldsSource1 = new Fields("A", "B", "C", "D");
	static Fields tupleFieldsSource2 = new Fields("A2", "B2");

	public static void main(String[] args) {
		Tuples setOfTuples = new Tuples();
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(1, 13, "1337", 675)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(2, 23, "Alder", 61)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(3, 75, "Birch", 75)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(4, 3, "Cedar", 21)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(5, 654, "Maple", 0)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(6, 12, "Maple", 233)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(7, 45, "Alder & Rowan", 33)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(8, 78, "Forest", 12)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(9, 9, "Forest", 432)));
		setOfTuples.add(new PipelineTuple("source1", tupleFieldsSource1, new Values(10, 3, "Forest", 234)));

		setOfTuples.add(new PipelineTuple("source2", tupleFieldsSource2, new Values(1, 1)));
		setOfTuples.add(new PipelineTuple("source2", tupleFieldsSource2, new Values(2, 3)));
		setOfTuples.add(new PipelineTuple("source2", tupleFieldsSource2, new Values(3, 5)));
		setOfTuples.add(new PipelineTuple("source2", tupleFieldsSource2, new Values(4, 3)));
		setOfTuples.add(new PipelineTuple("source2", tupleFieldsSource2, new Values(5, 4)));
		// The model receives all fifteen tuples in one list, with both source names mixed
		// together.
		RATreeCostModel costModel = new RATreeCostModel(setOfTuples, 3.2);
		RATreeNode raTree = getRATree();
		Double cost = costModel.costOf(raTree);
		System.err.println(cost);
	}


	public static RATreeNode getRATree() {

		List<Condition> filter1Conditions = new ArrayList<Condition>();
		// Each Condition takes a left operand, a right operand and an operator; the FieldValue
		// flag is true on the literals 8, 0 and 13 and false on the field names A, D and B.
		filter1Conditions.add(new Condition(new FieldValue(8, true), new FieldValue("A", false), Condition.Operator.GREATER_THAN_EQUAL));

		List<Condition> filter2Conditions = new ArrayList<Condition>();
		filter2Conditions.add(new Condition(new FieldValue(0, true), new FieldValue("D", false), Condition.Operator.LESS_THAN));

		List<Condition> rootConditions = new ArrayList<Condition>();
		// Unlike the two filter conditions, this one puts the field name first and the literal
		// second.
		rootConditions.add(new Condition(new FieldValue("B", false), new FieldValue(13, true), Condition.Operator.GREATER_THAN_EQUAL));


		// Both sources declare the fields seq and integer; the remaining strings and nulls are
		// passed to SourceNode as given.
		RATreeNode source1 = new SourceNode("source1", null, fieldsToSet(new Fields("seq", "integer")), "source", "redis", null);
		RATreeNode source2 = new SourceNode("source2", null, fieldsToSet(new Fields("seq", "integer")), "source", "redis", null);

		// addChild's return value is kept, so each selection is built and linked in one
		// expression: filter1 reads source1, filter2 reads filter1, and filter3 reads filter2,
		// making filter3 the top of the chain.
		RATreeNode filter1 = new SelectNode(fieldsToSet(tupleFieldsSource1), fieldsToSet(tupleFieldsSource1), filter1Conditions).addChild(source1);
		RATreeNode filter2 = new SelectNode(fieldsToSet(tupleFieldsSource1), fieldsToSet(tupleFieldsSource1), filter2Conditions).addChild(filter1);
		RATreeNode filter3 = new SelectNode(fieldsToSet(tupleFieldsSource1), fieldsToSet(tupleFieldsSource1), rootConditions).addChild(filter2);
		// The join takes filter3 as its first child and source2 as its second; its condition has
		// null operands and a null operator.
		return new JoinNode(new Condition(null, null, null), fieldsToSet(new Fields("seq", "integer")), fieldsToSet(new Fields("intFromA", "intFromB"))).addChild(filter3).addChild(source2);
	}

	/**
	 * Converts a Fields schema into a set of names, since the tree nodes take field sets; order
	 * and duplicates are dropped.
	 */
	private static Set<String> fieldsToSet(Fields fields) {
		return new HashSet<String>(fields.toList());
	}
}
