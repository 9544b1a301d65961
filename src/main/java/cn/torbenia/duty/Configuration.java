package cn.torbenia.duty;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import cn.torbenia.exceptions.TAException;

/**
 * The settings of the library, read from a properties file:
 * <ul>
 * <li>hosts: the devices, as host:port, separated by commas; the first that answers is used</li>
 * <li>timeout: connect and read timeout in milliseconds (default 10000)</li>
 * <li>msgHead, msgTail: the text the device expects before and after each message (default
 * none)</li>
 * </ul>
 * A named set of settings (a comType or name) overrides any of them as &lt;name&gt;.&lt;key&gt;.
 */
public class Configuration {
	private final Properties properties = new Properties();

	public Configuration(String path) throws TAException {
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException e) {
			throw new TAException("Configuration <" + path + "> can't be read.", e);
		}
	}

	/** The named setting, else the plain one, else the default. */
	public String get(String name, String key, String def) {
		String value = (name == null) ? null : properties.getProperty(name + "." + key);
		return (value != null) ? value.trim() : properties.getProperty(key, def).trim();
	}
}
