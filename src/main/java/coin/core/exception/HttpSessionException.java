package coin.core.exception;

/**
 * Signals that a HTTP call to a remote server (wallet server or market api) has failed:
 * a bad HTTP status, an empty body, an IO or a JSON error.
 */
public class HttpSessionException extends RuntimeException {

	public HttpSessionException(String message) {
		super(message);
	}

	public HttpSessionException(Throwable exception) {
		super(exception);
	}

}
