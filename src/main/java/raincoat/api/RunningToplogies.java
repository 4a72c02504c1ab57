package raincoat.api;

import java.util.List;

/**
 * Each returned name also keys MetaQueryStorage lookups in the watcher.
 */
public interface RunningToplogies {

	/**
	 * Topologies are identified by String, and the names are used
	 * to identify the queries and by Storm to identify
	 * each running topology.
	 */
	public List<String> getRunningTopologies();
}
