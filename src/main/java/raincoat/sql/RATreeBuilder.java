/*
 * Turns a parsed query into a relational algebra tree by appending nodes to a shared static list
 * in a fixed order: two built-in sources, one join per join condition, one select per other
 * condition, aggregators still missing for projected fields, one project, and finally the window.
 * Each new node is attached above the newest listed node that holds the field it needs, so later
 * nodes stack on earlier ones. All calls share the same static lists.
 */
package raincoat.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import raincoat.api.RATreeNode;
import raincoat.ratree.AggregatorNode;
import raincoat.ratree.JoinNode;
import raincoat.ratree.Node;
import raincoat.ratree.ProjectNode;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;

/**
 * Builds the relational algebra tree in static lists, emptied at each buildTree; the last node
 * appended is the current root.
 */
public class RATreeBuilder {
    private static List<Node> sources = new ArrayList<Node>();
    /**
     * Every node in creation order, sources first; findPredecessor searches it from the end.
     */
    private static List<Node> nodes = new ArrayList<Node>();

    /**
     * streamA carries field a and streamB fields b and c; their field sets serve as both inputs
     * and outputs.
     */
    private static void createSources() {
        Set<String> streamA_fields = new HashSet<String>();
        streamA_fields.add("a");
        Node streamA = new SourceNode(streamA_fields, streamA_fields, "streamA",
                "RedisStream", new HashMap<String, String>());
        sources.add(streamA);

        Set<String> streamB_fields = new HashSet<String>();
        streamB_fields.add("b");
        streamB_fields.add("c");
        Node streamB = new SourceNode(streamB_fields, streamB_fields, "streamB",
                "RedisStream", new HashMap<String, String>());
        sources.add(streamB);
    }

    /* not equal with */
    private static Node findPredecessor(String fieldname, Node except) {
        // Scanning backward returns the newest node other than except that holds the field, or
        // null if none; after a join of a with b, a lookup of a finds the join rather than
        // streamA.
        for (int i = nodes.size()-1; i >= 0; i--) {
            if (nodes.get(i).containsField(fieldname)) {
                if (except == null)
                    return nodes.get(i);
                else if (nodes.get(i) != except)
                    return nodes.get(i);
            }
        }
        return null;
    }

    private static Node findPredecessor(String fieldname) {
        return findPredecessor(fieldname, null);
    }

    /**
     * The steps must run in this order, since selects, aggregators and the project find their
     * children among the nodes added before them.
     */
    public static Node buildTree(Set<String> projection_fields, List<String> join_fields,
                                 List<Condition> conditions, WindowNode window) {
        sources.clear();
        nodes.clear();
        createSources();
        nodes.addAll(sources);

        buildJoinNodes(conditions);
        buildWhereNodes(conditions);
        buildAggregatorNodes(projection_fields);
        buildProjectNode(projection_fields);

        // The window adopts the project node and, once appended, becomes the returned root.
        window.addChild(getLastNode());
        nodes.add(window);

        printDebug(getLastNode());
        getLastNode().getSourceIdentifier();

        for (Node n : sources) {
            System.out.println(n.getIdentifier());
        }

        return getLastNode();
    }

    private static void buildProjectNode(Set<String> projection_fields) {
        // A set, so fields drawn from one node add it once; projecting a and b after a join of a
        // with b gives the join as the single child.
        HashSet<Node> childs = new HashSet<Node>();
        for (String attr : projection_fields) {
            childs.add(findPredecessor(attr));
        }

        ProjectNode project = new ProjectNode(getLastNode().getOutputTuples(), projection_fields);
        Set<String> inputTuples = new HashSet<String>();
        for (Node n : childs) {
            project.addChild(n);
            inputTuples.addAll(n.getOutputTuples());
        }
        // The inputs become the union of the children's outputs.
        project.setInputTuples(inputTuples);
        nodes.add(project);
    }

    private static void buildAggregatorNodes(Set<String> projection_fields) {
        for (String attr : projection_fields) {
            // An aggregate such as sum:a already built for a WHERE condition is found here and not
            // built again.
            if (isAggregator(attr) && findPredecessor(attr) == null) {
                nodes.add(createAggregator(attr));
            }
        }
    }

    private static void buildWhereNodes(List<Condition> conditions) {
        /*
        foreach conditions
          if it is join, continue
          field = select field name of field
          pre = findpredecesstor(field)
          if agg and !pre
             pre = createAgg
          select = createSelect(pre, condition)
         */
        for (Condition cond : conditions) {
            if (cond.isJoin())
                continue;

            ArrayList<Condition> c = new ArrayList<Condition>();
            c.add(cond);

            // get base field name
            String field = "";
            // The field operand is the left one unless that is a literal, so 10 < a filters on a.
            if (cond.getFieldA().getType() == FieldValue.Type.TupleField) {
                field = cond.getFieldA().getValue().toString();
            } else {
                field = cond.getFieldB().getValue().toString();
            }

            Node pre = findPredecessor(field);

            // A condition on an aggregate, e.g. sum:a > 10, needs the aggregator below the select,
            // so it is built and listed first.
            if (isAggregator(field) && pre == null) {
                pre = createAggregator(field);
                nodes.add(pre);
            }

            SelectNode sel = new SelectNode(pre.getInputTuples(), pre.getOutputTuples(), c);
            sel.addChild(pre);

            nodes.add(sel);
        }
    }

    private static void buildJoinNodes(List<Condition> conditions) {
        List<Condition> joins = getJoins(conditions);

        for (Condition cond : joins) {
            // b is searched excluding a, so the join always gets two distinct children; each field
            // must be held by some listed node.
            Node a = findPredecessor(cond.getFieldA().getValue().toString());
            Node b = findPredecessor(cond.getFieldB().getValue().toString(), a);
            Set<String> inFields = new HashSet<String>();
            // The join's input and output fields are both the union of its two children's outputs.
            inFields.addAll(a.getOutputTuples());
            inFields.addAll(b.getOutputTuples());
            JoinNode join = new JoinNode(cond, inFields, inFields);
            join.addChild(a);
            join.addChild(b);
            nodes.add(join);
        }
    }

    private static Node getLastNode() {
        return nodes.get(nodes.size()-1);
    }

    /**
     * attr has the form function:field, e.g. sum:a gives type SUM over field a; attr is the node's
     * only output, as its bolt emits the aggregate alone, and lets later lookups of sum:a find it.
     */
    private static Node createAggregator(String attr) {
        String[] s = attr.split(":");
        // The aggregator sits on the newest node holding the base field, here a; the function
        // name, uppercased, must name an AggregatorType or valueOf throws
        // IllegalArgumentException.
        Node pre = findPredecessor(s[1]);
        Set<String> outputTuples = new HashSet<String>();
        outputTuples.add(attr);

        AggregatorNode aggregator = new AggregatorNode(pre.getOutputTuples(), outputTuples, AggregatorNode.AggregatorType.valueOf(s[0].toUpperCase()),
                new FieldValue(s[1],false));
        aggregator.addChild(pre);
        return aggregator;
    }

    private static boolean isAggregator(String attr) {
        // sum:a splits into two parts and counts as an aggregate; a plain name gives one part.
        String[] s = attr.split(":");
        if (s.length > 1)
            return true;

        return false;
    }

    private static List<Condition> getJoins(List<Condition> conditions) {
        List<Condition> result = new ArrayList<Condition>();
        for (Condition cond : conditions) {
            if (cond.isJoin())
                result.add(cond);
        }
        return result;
    }

    public static void printDebug(RATreeNode root) {
        printDebug(root, 0);
    }

    /**
     * Prints depth first, each level indented by two more dashes.
     */
    private static void printDebug(RATreeNode root, int lvl) {
        System.out.println(StringUtils.repeat("-", lvl) + root + ",source: " + root.getSourceIdentifier());
        for (RATreeNode n : root.getChildren()) {
            printDebug(n, lvl + 2);
        }
    }
}
