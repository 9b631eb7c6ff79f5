package jni.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's SDK settings: rtc.properties at the root of the classpath (for example the app's
 * resources). With no file, or no key, the caller's default applies.
 */
public class PropertiesUtil {
	private static final String FILE = "rtc.properties";
	private static PropertiesUtil instance = null;
	private final Properties props = new Properties();

	private PropertiesUtil() {
		InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(FILE);
		// No file: props stays empty and every getValue returns the caller's default.
		if (in == null)
			return;
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			// A read failure is only logged; the missing keys fall back to the callers' defaults.
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that concurrent first callers read the file once and share one instance.
	 */
	public static synchronized PropertiesUtil getInstance() {
		if (instance == null) {
			instance = new PropertiesUtil();
		}
		return instance;
	}

	public String getValue(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
}
