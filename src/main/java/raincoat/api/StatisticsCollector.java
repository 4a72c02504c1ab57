package raincoat.api;

/**
 * Called once per poll for each running query, before the optimizer.
 */
public interface StatisticsCollector {

	/**
	 * Collect the runtime statistics of the given meta-query
	 * (e.g. from Storm and Storm's Zookeeper).
	 * 
	 * @param meta
	 */
	public void collectStatistics(MetaQuery meta);
}
