package raincoat;

import java.util.List;

import raincoat.api.MetaQuery;
import raincoat.api.MetaQueryStorage;
import raincoat.api.RunningToplogies;
import raincoat.api.StatisticsCollector;
import raincoat.api.TreeOptimizer;
import raincoat.ratree.Node;

/**
 * Polls the running topologies and re-optimizes each one from fresh statistics.
 */
public class TopologyWatcher {

	public static void run() {
		// Poll interval in milliseconds: one pass per second.
		int pullEvery = 1000;
		
		// Never exits; an interrupt only cuts the current sleep short, and the next pass follows.
		while (true) {
			try {
				Thread.sleep(pullEvery);
				// Collaborators are built anew each pass; statistics are collected before optimize
				// so it sees this pass's numbers.
				RunningToplogies runningTopologies = new RunningToplogies() {
					
					@Override
					public List<String> getRunningTopologies() {
						return null;
					}
				};
				
				MetaQueryStorage metaQueryStorage = new MetaQueryStorage() {
					
					@Override
					public MetaQuery getMetaQuery(String name) {
						return null;
					}
				};
				
				/* Configure the statistics collector */
				StatisticsCollector statCollector = new StatisticsCollector() {
					
					@Override
					public void collectStatistics(MetaQuery meta) {
					}
				};
				
				/* Configure the basic treeOptimizer */
				TreeOptimizer treeOptimizer = new TreeOptimizer() {
					
					@Override
					public Node optimize(MetaQuery meta) {
						return null;
					}
				};
				
				/* Retrieve list of all running topologies */
				for (String topology: runningTopologies.getRunningTopologies()) {
					/* Retrieve the meta query from storage */
					MetaQuery meta = metaQueryStorage.getMetaQuery(topology);
					/* Retrieve statistics */
					statCollector.collectStatistics(meta);
					/* Optimize query if necessary */
					treeOptimizer.optimize(meta);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
