package torrotro.libraries.runtimevalues.valueextraction;

/**
 * Resolves a URL to a value and reports failures as an exception that carries the extractor and
 * the URL.
 */
public interface RuntimeValueExtractor {

	/**
	 * @return A short unique name for this extractor.
	 */
	public String getName();

	/**
	 * Extracts the runtime value for a given URL.
	 */
	public Object extract(String url) throws RuntimeValueExtractionException;
}
