package coin.core.exception;

/**
 * Signals that a coin client problem has occurred.
 * <br>
 * The {@code getCode()} method should be used to retrieve the exception error code.
 * 
 */
public class CoinClientException extends RuntimeException {

	public static final String COINCLIENT_EXCEPTION_INVALID_ADDRESS = "COINCLIENT_EXCEPTION_INVALID_ADDRESS";
	public static final String COINCLIENT_EXCEPTION_INSUFFICIENT_FUNDS = "COINCLIENT_EXCEPTION_INSUFFICIENT_FUNDS";
	public static final String COINCLIENT_EXCEPTION_UNLOCK_WALLET = "COINCLIENT_EXCEPTION_UNLOCK_WALLET";
	public static final String COINCLIENT_EXCEPTION_LOCK_WALLET = "COINCLIENT_EXCEPTION_LOCK_WALLET";
	public static final String COINCLIENT_EXCEPTION_KEYPOOL_RANOUT = "COINCLIENT_EXCEPTION_KEYPOOL_RANOUT";
	
	private String code;

	/**
	 * Construct a new CoinClientException with the specified details.
	 * @param message the detail message
	 * @param code the error code
	 */
	public CoinClientException(String message, String code) {
		super(message);
		this.code = code;
	}

	/**
	 * Construct a new CoinClientException with the specified details.
	 * @param message the detail message
	 * @param code the error code
	 * @param exception exception cause
	 */
	public CoinClientException(String message, String code, Throwable exception) {
		super(message, exception);
		this.code = code;
	}

	public CoinClientException(String message) {
		super(message);
	}

	public CoinClientException(String message, Throwable ex) {
		super(message, ex);
	}
	
	/**
	 * Returns the error code.
	 * @return the error code
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	
}
