package raincoat.api;

import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Tuple;

import raincoat.ratree.Node;

/**
 * Converts a RA tree into a StormTopology
 *
 */
public interface RaincoatTopologyTranslator {
	/**
	 * The window is passed separately from the root, as MetaQuery holds them.
	 */
	public StormTopology createTopology(Node root, Window<Tuple> window);
}
