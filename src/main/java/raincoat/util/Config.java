/*
 * Settings map filled from a YAML file, by default $HOME/.raincoat/raincoat.yaml. A nested section
 * is read through get, which wraps the submap in a new Config so the typed getters work at every
 * level. As main shows, a source's server value is used as the key of an entry under the external
 * resources section.
 */
package raincoat.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("serial")
public class Config extends HashMap<String, Object> {

	private Yaml yaml;
	public static String CLIENT_API_HOST = "raincoat.api.host";
	public static String CLIENT_API_PORT = "raincoat.api.port";
	public static String RESOURCES = "raincoat.external.resources";
	public static String SOURCES = "raincoat.sources";
	
	public Config(String filename) {
		yaml = new Yaml();
		File file = new File(filename);
		FileInputStream fileStream;
		try {
			fileStream = new FileInputStream(file);
			// A missing or unreadable file raises an IOException, which is printed and leaves the
			// map empty. A YAML parse error is not caught and propagates.
			putAll((Map<String, Object>) yaml.load(fileStream));
			fileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Config() {
		this(System.getenv().get("HOME") + "/.raincoat/raincoat.yaml");
	}
	
	public Config(Map<String, Object> map) {
		super();
		putAll(map);
	}
	
	public int getInt(String key) {
		// An absent key fails with a NullPointerException when unboxed, and a non-integer value
		// fails with a ClassCastException.
		return (Integer)super.get(key);
	}
	
	public String getString(String key) {
		return (String)super.get(key);
	}
	
	public Config get(String key) {
		// Calls with a String key pick this overload over HashMap.get(Object). An absent section
		// makes putAll fail on null, and a non-map value fails the cast.
		return new Config((Map<String, Object>)super.get(key));
	}
	
	public List<?> getList(String key) {
		return (List<?>) super.get(key);
	}
	
	public static void main(String[] args) {
		Config config = new Config();
		Config sources = config.get(SOURCES);
		Config resources = config.get(RESOURCES);
		Config source = sources.get("names");
		// The source's server string selects which resource entry holds the host and port.
		Config resource = resources.get(source.getString("server"));
		System.out.println(resource.getString("host"));
		System.out.println(resource.getInt("port"));
		System.out.println(source.get("options").getString("channel"));
		System.out.println(source.getList("output").get(0));
	}
}
