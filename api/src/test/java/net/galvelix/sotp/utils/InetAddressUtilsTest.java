/*
 * Tests the cached name lookup in three ways. A preset ip.properties entry answers for a name that
 * cannot resolve, and a name that does resolve is written back to that file. A client whose host
 * cannot resolve reports noNetwork with its host and port.
 */
package net.galvelix.sotp.utils;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import net.galvelix.sotp.api.Client;
import net.galvelix.sotp.api.Events;

import org.junit.BeforeClass;
import org.junit.Test;

import com.entboost.CommonConfigure;

/**
 * InetAddressUtils loads ip.properties once, so the file is laid before any test here resolves a
 * name.
 */
public class InetAddressUtilsTest {
	private static final String FILE = CommonConfigure.getWorkPath() + "ip.properties";

	@BeforeClass
	public static void layCache() throws IOException {
		try (FileWriter writer = new FileWriter(FILE)) {
			writer.write("cached.sotp.invalid=127.0.0.1\n");
		}
	}

	@Test
	public void resolvedNameIsCachedAndCacheServesAnUnresolvableName() throws Exception {
		InetAddressUtils utils = InetAddressUtils.getInstance();
		assertEquals("127.0.0.1", utils.getInetAddress("cached.sotp.invalid").getHostAddress());
		// The expected value comes from the platform resolver rather than being fixed, since
		// localhost may map to an IPv4 or IPv6 address.
		String localhost = InetAddress.getByName("localhost").getHostAddress();
		assertEquals(localhost, utils.getInetAddress("localhost").getHostAddress());
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(FILE)) {
			saved.load(in);
		}
		assertEquals(localhost, saved.getProperty("localhost"));
	}

	@Test
	public void clientWhoseHostResolvesToNothingReachesNoNetwork() throws Exception {
		Events events = new Events();
		Client client = new Client("nohost.sotp.invalid", 9);
		client.registerCallback(events.callback());
		new Thread(client).start();
		client.send(SendDataUtils.openSession("app"));
		// noNetwork's first argument is the host and port joined by ':'.
		assertEquals("nohost.sotp.invalid:9", events.await("noNetwork"));
		client.close();
	}
}
