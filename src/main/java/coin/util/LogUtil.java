package coin.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the library's log through the JDK logging.
 */
public class LogUtil {

	private static final Logger logger = Logger.getLogger("coin");

	public static void error(String message, Throwable exception) {
		logger.log(Level.SEVERE, message, exception);
	}

}
