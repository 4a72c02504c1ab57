/*
 * Every second, this polls Nimbus for the names of the running topologies and looks each one up
 * among the meta queries that Raincoat.main submitted. For each one found, it collects statistics
 * and then passes the meta query to the selection-order optimizer. The collector and the optimizer
 * share one statistics container, which is rebuilt on each pass. The loop never returns, so
 * nothing placed after a call to run executes.
 */
package raincoat;

import backtype.storm.generated.Nimbus;
import backtype.storm.generated.TopologySummary;
import backtype.storm.utils.NimbusClient;
import backtype.storm.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift7.TException;

import raincoat.api.MetaQuery;
import raincoat.api.MetaQueryStorage;
import raincoat.api.RunningToplogies;
import raincoat.api.StatisticsCollector;
import raincoat.api.TreeOptimizer;
import raincoat.test.StatisticsHashContainer;

public class TopologyWatcher {

	public static void run() {
		// Pause between passes, in milliseconds, as Thread.sleep takes it.
		int pullEvery = 1000;
		// A single Nimbus client, built once from the Storm config, serves every pass and every
		// collector.
		final Nimbus.Client nimbus = NimbusClient.getConfiguredClient(Utils.readStormConfig()).getClient();
		
		while (true) {
			try {
				Thread.sleep(pullEvery);
				RunningToplogies runningTopologies = new RunningToplogies() {
					
					@Override
					public List<String> getRunningTopologies() {
						List<String> names = new ArrayList<String>();
						try {
							// If getClusterInfo throws, the exception is printed and the empty
							// list is returned, so that pass optimizes nothing.
							for (TopologySummary topology : nimbus.getClusterInfo().get_topologies()) {
								names.add(topology.get_name());
							}
						} catch (TException e) {
							e.printStackTrace();
						}
						return names;
					}
				};
				
				MetaQueryStorage metaQueryStorage = new MetaQueryStorage() {
					
					@Override
					public MetaQuery getMetaQuery(String name) {
						// Reads the map Raincoat.main filled; a name this run never submitted
						// gives null.
						return Raincoat.metaQueries.get(name);
					}
				};
				
				/* Configure the statistics collector */
				StatisticsHashContainer statistics = new StatisticsHashContainer();
				// The optimizer below reads this same container, so it sees only the statistics
				// gathered in this pass.
				StatisticsCollector statCollector = new NimbusStatisticsCollector(nimbus, statistics);
				
				/* Configure the basic treeOptimizer */
				TreeOptimizer treeOptimizer = new SelectionOrderOptimizer(statistics);
				
				/* Retrieve list of all running topologies */
				for (String topology: runningTopologies.getRunningTopologies()) {
					/* Retrieve the meta query from storage */
					MetaQuery meta = metaQueryStorage.getMetaQuery(topology);
					// A topology this run did not submit has no meta query.
					if (meta == null)
						continue;
					/* Retrieve statistics */
					statCollector.collectStatistics(meta);
					/* Optimize query if necessary */
					treeOptimizer.optimize(meta);
				}
			} catch (InterruptedException e) {
				// An interrupt is only printed; the loop carries on.
				e.printStackTrace();
			}
		}
	}
}
