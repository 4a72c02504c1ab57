package raincoat;

import backtype.storm.Config;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.AlreadyAliveException;
import backtype.storm.generated.AuthorizationException;
import backtype.storm.generated.InvalidTopologyException;
import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Tuple;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import raincoat.api.MetaQuery;
import raincoat.api.RaincoatInputInterface;
import raincoat.api.RaincoatTopologyTranslator;
import raincoat.api.Window;
import raincoat.builder.RaincoatFactory;
import raincoat.ratree.Node;
import raincoat.ratree.WindowNode;
import raincoat.sql.SqlParser;
import raincoat.sql.SqlScan;
import raincoat.sql.Tokenstream;
import raincoat.windows.SlidingTimedWindow;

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
			String query = input.getQuery();
			
			/* Parse the query */
			Node root;
			try {
				Tokenstream ts = new SqlScan(query);
				SqlParser sqlParser = new SqlParser(ts);
				root = sqlParser.parse();
			} catch (IllegalArgumentException e) {
				// A refused query is only printed, like a rejected submission.
				e.printStackTrace();
				continue;
			}
			MetaQuery metaQuery = metaQuery(root, "query" + (metaQueries.size() + 1) + "-" + RUN);
			
			/* Generate Topology */
			StormTopology topology = translator.createTopology(metaQuery.getRoot(), metaQuery.getWindow());
			
			/* Configuration */
			Config conf = new Config();
			// HashJoinBolt and WindowedBolt act on ticks: one every tick interval, in seconds.
			conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, ((WindowNode) root).getTickInterval());
			
			// A rejected submission is only printed, so one bad query does not stop the ones after
			// it.
			try {
				/* submit it to the cluster */
				StormSubmitter.submitTopology(metaQuery.getQueryName(), conf, topology);
				metaQueries.put(metaQuery.getQueryName(), metaQuery);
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
	
	static raincoat.util.Config settings = new raincoat.util.Config();

	/**
	 * The meta queries submitted in this run, under their query names, for the watcher.
	 */
	static Map<String, MetaQuery> metaQueries = new HashMap<String, MetaQuery>();

	/**
	 * Tells this run's query names from those of earlier runs.
	 */
	private static final long RUN = System.currentTimeMillis();

	/**
	 * Accepts one client on raincoat.api.host and raincoat.api.port; each line it sends is a query.
	 */
	static RaincoatInputInterface input = new RaincoatInputInterface() {
		private BufferedReader reader;
		private String query;
		
		@Override
		public boolean listen() {
			try {
				ServerSocket server = new ServerSocket(settings.getInt(raincoat.util.Config.CLIENT_API_PORT), 1,
						InetAddress.getByName(settings.getString(raincoat.util.Config.CLIENT_API_HOST)));
				reader = new BufferedReader(new InputStreamReader(server.accept().getInputStream()));
				server.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		public boolean hasNext() {
			try {
				query = reader == null ? null : reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				query = null;
			}
			return query != null;
		}
		
		@Override
		public String getQuery() {
			return query;
		}
	};
	
	/**
	 * Created with the settings, so that RedisStream sources find their server.
	 */
	static RaincoatTopologyTranslator translator = new RaincoatFactory(new Config() {{ putAll(settings); }});
	
	static MetaQuery metaQuery(final Node root, final String queryName) {
		return new MetaQuery() {
			
			@Override
			public Window<Tuple> getWindow() {
				WindowNode window = (WindowNode) root;
				return new SlidingTimedWindow(window.getWindowSize(), window.getTickInterval());
			}
			
			@Override
			public Node getRoot() {
				return root;
			}
			
			@Override
			public String getQueryName() {
				return queryName;
			}
		};
	}
}
