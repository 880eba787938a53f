/*
 * Checked exception carrying the extractor and URL involved in a failed value extraction.
 */
package torrotro.libraries.runtimevalues.valueextraction;

import java.util.Objects;

@SuppressWarnings("serial")
public class RuntimeValueExtractionException extends Exception {

	private final RuntimeValueExtractor extractor;
	private final String url;

	public RuntimeValueExtractionException(RuntimeValueExtractor extractor, String url, String message) {
        super(message);
		this.extractor = extractor;
		this.url = url;
	}

	public RuntimeValueExtractionException(RuntimeValueExtractor extractor, String url, String message, Throwable cause) {
        super(message, cause);
		this.extractor = extractor;
		this.url = url;
	}


	public RuntimeValueExtractor getExtractor() {
		return extractor;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Hashes only the URL; this agrees with equals, which also requires equal URLs, while message
	 * and cause play no part in either.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 83 * hash + Objects.hashCode(this.url);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RuntimeValueExtractionException other = (RuntimeValueExtractionException) obj;
		if (!Objects.equals(this.url, other.url)) {
			return false;
		}
		return Objects.equals(this.extractor, other.extractor);
	}

	@Override
	public String toString() {
		// For message timeout and url x this gives ValueExtractionException: timeout (url:x).
		return "ValueExtractionException: " + getMessage() + " (url:" + url + ")";
	}
}
