package raincoat.api;

/**
 * Although Storm supports different types of groupings
 * for now the most sensible is to roam around all the
 * bolts using Shuflle grouping. 
 * Field grouping have to be set up every window so every
 * tuple is transfered to the right bolt. This information
 * is not present in the nodes.
 * 
 * TODO: Consider Field grouping
 */
public enum RaincoatGrouping {
	/**
	 * The only value, and the only one the builder accepts.
	 */
	SHUFFLE;
}
