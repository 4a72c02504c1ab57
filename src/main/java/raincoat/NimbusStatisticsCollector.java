package raincoat;

import backtype.storm.generated.ExecutorSummary;
import backtype.storm.generated.Nimbus;
import backtype.storm.generated.TopologySummary;

import java.util.Map;

import org.apache.thrift7.TException;

import raincoat.api.MetaQuery;
import raincoat.api.StatisticsCollector;
import raincoat.test.StatisticsHashContainer;

/**
 * Reads from nimbus each component's all-time emitted count on the default stream, summed over its
 * executors, as the output cardinality of the tree node whose identifier is the component id.
 */
public class NimbusStatisticsCollector implements StatisticsCollector {

	private Nimbus.Client _nimbus;
	private StatisticsHashContainer _statistics;

	public NimbusStatisticsCollector(Nimbus.Client nimbus, StatisticsHashContainer statistics) {
		_nimbus = nimbus;
		_statistics = statistics;
	}

	@Override
	public void collectStatistics(MetaQuery meta) {
		try {
			for (TopologySummary topology : _nimbus.getClusterInfo().get_topologies()) {
				if (!topology.get_name().equals(meta.getQueryName())) {
					continue;
				}
				for (ExecutorSummary executor : _nimbus.getTopologyInfo(topology.get_id()).get_executors()) {
					Map<String, Long> emitted = executor.get_stats() == null ? null : executor.get_stats().get_emitted().get(":all-time");
					if (emitted == null || emitted.get("default") == null) {
						continue;
					}
					Integer count = _statistics.get(executor.get_component_id());
					_statistics.put(executor.get_component_id(), (count == null ? 0 : count) + emitted.get("default").intValue());
				}
			}
		} catch (TException e) {
			e.printStackTrace();
		}
	}
}
