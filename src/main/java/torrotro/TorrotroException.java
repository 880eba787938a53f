package torrotro;

/**
 * An error the tool reports to the user.
 */
public class TorrotroException extends Exception {

	public TorrotroException(String message) {
		super(message);
	}

	public TorrotroException(String message, Throwable cause) {
		super(message, cause);
	}
}
