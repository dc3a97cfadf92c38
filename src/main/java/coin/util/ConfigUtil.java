package coin.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings of config.properties on the classpath, once, when first used.
 */
public class ConfigUtil {

	private static final Properties properties = new Properties();

	static {
		try (InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			LogUtil.error("Exception when reading config.properties", e);
		}
	}

	/**
	 * @param key the name of the setting
	 * @return the value of the setting, null if it is not set
	 */
	public static String get(String key) {
		return properties.getProperty(key);
	}

}
