package raincoat.api;

import java.util.List;

/*
 * Provides the runtime statistics of the operators of a topology
 */
public interface TopologyStatistics {

	/**
	 * One entry per operator of the topology.
	 */
	public List<OperatorRuntimeStatistics> getRuntimeStatistics();
}
