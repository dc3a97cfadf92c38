/*
 * Tests the market price lookup, and the HTTP client under it, against local servers. These are a
 * TickerStub on the port of each configured ticker URL, no server at all, a path the stub does not
 * serve, and an HTTPS server with a self-signed certificate. Each test that starts a server stops
 * it in a finally block, which frees the port; zeroWhenNothingAnswers relies on that, since it
 * needs nothing listening on the ticker port.
 */
package coin.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import coin.core.exception.HttpSessionException;
import coin.stubs.TickerStub;
import coin.util.ConfigUtil;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

public class MarketApiHelperTest {

	@Test
	public void priceOfNewestTrade() throws Exception {
		// The stub has to listen where the library's configured URL points, so its port is read
		// from that same setting.
		int port = URI.create(ConfigUtil.get("okCoinTickerUrl")).getPort();
		// The trades are listed out of order. The newest, at 1700000120, has the price 4230.1, so
		// the expected price is that of the newest trade, not of the last one listed.
		TickerStub ticker = new TickerStub(port, "1700000000:4210.5", "1700000120:4230.1", "1700000060:4199.9");
		TickerStub ltcTicker = new TickerStub(URI.create(ConfigUtil.get("okCoinLtcTickerUrl")).getPort(), "1700000000:28.4");
		ticker.start();
		ltcTicker.start();
		try {
			assertEquals(new BigDecimal("4230.1"), MarketApiHelper.getWeightedAveragePrice("BTC"));
			assertEquals(new BigDecimal("28.4"), MarketApiHelper.getWeightedAveragePrice("LTC"));
		} finally {
			ticker.stop();
			ltcTicker.stop();
		}
	}

	@Test
	public void zeroWhenNothingAnswers() {
		assertEquals(BigDecimal.ZERO, MarketApiHelper.getWeightedAveragePrice("BTC"));
	}

	/**
	 * The timeout makes the test fail rather than hang if refused requests kept their connections
	 * and the pool ran dry.
	 */
	@Test(timeout = 20000)
	public void refusedRequestsReleaseTheirConnections() throws Exception {
		int port = URI.create(ConfigUtil.get("okCoinTickerUrl")).getPort();
		TickerStub ticker = new TickerStub(port);
		ticker.start();
		// a path the ticker does not serve
		String unserved = "http://127.0.0.1:" + port + "/api/none.do";
		try {
			// more requests than the client's pool holds connections
			for (int i = 0; i < 21; i++) {
				assertRefused(() -> ApiHttpClient.getAndReceive(null, unserved, null, null));
				assertRefused(() -> ApiHttpClient.postAndReceive(new JSONObject(), new URI(unserved), "user", "password"));
			}
		} finally {
			ticker.stop();
		}
	}

	@Test
	public void untrustedCertificateIsRefused() throws Exception {
		File keyStoreFile = new File("target/self-signed.p12");
		keyStoreFile.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "ticker",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", keyStoreFile.getPath(), "-storepass", "password").inheritIO().start().waitFor();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "password".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "password".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);

		// Port 0 lets the system choose a free port, which is read back from getAddress below.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/api/ticker.do", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		try {
			assertRefused(() -> ApiHttpClient.getAndReceive(null, "https://127.0.0.1:" + server.getAddress().getPort() + "/api/ticker.do", null, null));
		} finally {
			server.stop(0);
		}
	}

	private interface Request {
		JSONObject send() throws Exception;
	}

	/**
	 * Passes only on HttpSessionException. The AssertionError from fail() is not caught here, and
	 * any other exception propagates and fails the test.
	 */
	private static void assertRefused(Request request) throws Exception {
		try {
			request.send();
			fail();
		} catch (HttpSessionException e) {
			// refused
		}
	}

}
