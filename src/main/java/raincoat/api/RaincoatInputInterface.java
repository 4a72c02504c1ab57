package raincoat.api;

/**
 * Source of incoming queries
 */
public interface RaincoatInputInterface {
	// TODO: Should be a parameter: OpenSocket(port)
	public boolean listen();
	/**
	 * The main loop calls getQuery once after each true hasNext.
	 */
	public boolean hasNext();
	public String getQuery();
}
