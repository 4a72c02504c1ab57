package raincoat;

import backtype.storm.Config;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.AlreadyAliveException;
import backtype.storm.generated.AuthorizationException;
import backtype.storm.generated.InvalidTopologyException;
import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Tuple;

import raincoat.api.MetaQuery;
import raincoat.api.RaincoatInputInterface;
import raincoat.api.RaincoatTopologyTranslator;
import raincoat.api.Window;
import raincoat.ratree.Node;
import raincoat.sql.SqlParser;
import raincoat.sql.SqlScan;
import raincoat.sql.Tokenstream;

/**
 * Entry point: turns each incoming query into a Storm topology, then hands control to the watcher.
 */
public class Raincoat {
	/**
	 * The watcher starts only after the query loop ends, and its loop never returns.
	 */
	public static void main(String[] args) {
		/* Listen to incoming queries */
		input.listen();
		// One topology is submitted per query; the loop ends only when the input reports no more
		// queries.
		while (input.hasNext()) {
			input.getQuery();
			
			/* Parse the query */
			Tokenstream ts = new SqlScan("sql.zo");
			SqlParser sqlParser = new SqlParser(ts);
			sqlParser.parse();
			
			/* Generate Topology */
			StormTopology topology = translator.createTopology(metaQuery.getRoot(), metaQuery.getWindow());
			
			/* Configuration */
			Config conf = new Config();
			
			// A rejected submission is only printed, so one bad query does not stop the ones after
			// it.
			try {
				/* submit it to the cluster */
				StormSubmitter.submitTopology(metaQuery.getQueryName(), conf, topology);
			} catch (AlreadyAliveException e) {
				// Thrown when a topology with this query name is already running, so query names
				// must be unique.
				e.printStackTrace();
			} catch (InvalidTopologyException e) {
				e.printStackTrace();
			} catch (AuthorizationException e) {
				e.printStackTrace();
			}
			
		}
	
		/* Start watching cluster */
		TopologyWatcher.run();
	}
	
	static RaincoatInputInterface input = new RaincoatInputInterface() {
		
		@Override
		public boolean listen() {
			return false;
		}
		
		@Override
		public boolean hasNext() {
			return false;
		}
		
		@Override
		public String getQuery() {
			return null;
		}
	};
	
	static RaincoatTopologyTranslator translator = new RaincoatTopologyTranslator() {
		
		@Override
		public StormTopology createTopology(Node root, Window<Tuple> window) {
			return null;
		}
	};
	
	static MetaQuery metaQuery = new MetaQuery() {
		
		@Override
		public Window<Tuple> getWindow() {
			return null;
		}
		
		@Override
		public Node getRoot() {
			return null;
		}
		
		@Override
		public String getQueryName() {
			return null;
		}
	};
}
