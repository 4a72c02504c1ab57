package raincoat.api;

/**
 * DB interface to store query information
 */
public interface MetaQueryStorage {

	/**
	 * Looks up a query by the same name Storm uses for its topology.
	 */
	public MetaQuery getMetaQuery(String topology);
}
