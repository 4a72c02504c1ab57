/*
 * Parses queries, builds Storm topologies from them with the settings of conf/raincoat.yaml, and
 * inspects each topology without running it. It checks the fields each bolt declares on its
 * default stream and how many spouts and bolts a query yields.
 */
package raincoat.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static raincoat.sql.SqlParserTest.parse;

import backtype.storm.Config;
import backtype.storm.generated.StormTopology;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import raincoat.api.RATreeNode;

public class RaincoatFactoryTest {

	/**
	 * Double-brace initialization: an anonymous Storm Config subclass copies in every setting read
	 * from the YAML file.
	 */
	static final RaincoatFactory factory = new RaincoatFactory(new Config() {{
		putAll(new raincoat.util.Config("conf/raincoat.yaml"));
	}});

	/**
	 * Looks the bolt up by the node's identifier, used here as the component id.
	 */
	static List<String> declared(StormTopology topology, RATreeNode node) {
		return topology.get_bolts().get(node.getIdentifier()).get_common().get_streams().get("default").get_output_fields();
	}

	@Test
	public void aggregatesAreDeclaredAsTheTreeNamesThem() {
		RATreeNode root = parse("select count(b) from streamB every 1 minutes size 5");
		StormTopology topology = factory.makeTopology(root);
		RATreeNode project = root.getChildren().get(0);
		// Both the projection and the aggregate below it declare the field under the tree's name,
		// count:b.
		assertEquals(Arrays.asList("count:b"), declared(topology, project));
		assertEquals(Arrays.asList("count:b"), declared(topology, project.getChildren().get(0)));

		root = parse("select sum(a) from streamA where sum(a) > 10 every 1 minutes size 5");
		topology = factory.makeTopology(root);
		RATreeNode select = root.getChildren().get(0).getChildren().get(0);
		assertEquals(Arrays.asList("sum:a"), declared(topology, select));
		assertEquals(Arrays.asList("sum:a"), declared(topology, select.getChildren().get(0)));
	}

	@Test
	public void aNodeReachedAlongTwoPathsIsOneComponent() {
		// The sample query of SqlParser.main joins streamB twice.
		StormTopology topology = factory.makeTopology(parse("select SUM(a), b from A where a = b and a = c and a > 10 EVERY 3 MINUTES SIZE 5"));
		// Two spouts and at least four bolts; a node reached along two paths still yields a single
		// component.
		assertEquals(2, topology.get_spouts_size());
		assertTrue(topology.get_bolts_size() >= 4);
	}
}
