/*
 * Reads conf/raincoat.yaml, where a source names its server, which is looked up under resources
 * for host and port; the source's options and output fields sit on the source itself.
 */
package raincoat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void readsTheSettingsLayout() {
		Config config = new Config("conf/raincoat.yaml");
		Config source = config.get(Config.SOURCES).get("streamB");
		Config resource = config.get(Config.RESOURCES).get(source.getString("server"));
		assertEquals("127.0.0.1", resource.getString("host"));
		assertEquals(6379, resource.getInt("port"));
		assertEquals("streamB", source.get("options").getString("channel"));
		assertEquals(Arrays.asList("b", "c"), source.getList("output"));
		assertEquals(7070, config.getInt(Config.CLIENT_API_PORT));
	}

	@Test
	public void aMissingFileLeavesItEmpty() {
		// A missing file yields an empty config instead of an exception.
		assertTrue(new Config("conf/missing.yaml").isEmpty());
	}
}
