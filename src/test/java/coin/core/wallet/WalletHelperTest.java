/*
 * Tests WalletHelper against two WalletDaemonStub servers, one for BTC and one for LTC, started
 * once for the whole class on the configured ports and credentials. The stubs keep their state
 * between tests, so addresses, blocks and sends pile up, and each test must hold in any order. A
 * send mines a block in the stub at once, which lets the tests count confirmations and walk the
 * chain.
 */
package coin.core.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coin.core.exception.CoinClientException;
import coin.core.exception.HttpSessionException;
import coin.stubs.WalletDaemonStub;
import coin.util.ConfigUtil;

import com.alibaba.fastjson.JSON;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WalletHelperTest {

	private static final String BTC = WalletHelper.COIN_ID_BTC;
	private static final String LTC = WalletHelper.COIN_ID_LTC;
	// the genesis block's address: well formed, not one of the wallet's
	private static final String OUTSIDE_ADDRESS = "1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa";

	private static WalletDaemonStub btcWallet;
	private static WalletDaemonStub ltcWallet;

	@BeforeClass
	public static void startWallets() throws Exception {
		btcWallet = startWallet("btc", 0, "50");
		// Version bytes 0 and 48 are those of BTC and LTC addresses, so each stub accepts only
		// addresses of its own coin.
		ltcWallet = startWallet("ltc", 48, "200");
	}

	private static WalletDaemonStub startWallet(String prefix, int version, String openingBalance) throws Exception {
		WalletDaemonStub wallet = new WalletDaemonStub(Integer.parseInt(ConfigUtil.get(prefix + "WalletServerPort")),
				ConfigUtil.get(prefix + "WalletRpcUsername"), ConfigUtil.get(prefix + "WalletRpcPassword"),
				"WALLET_PASSPHRASE", version, new BigDecimal(openingBalance));
		wallet.start();
		return wallet;
	}

	@AfterClass
	public static void stopWallets() {
		btcWallet.stop();
		ltcWallet.stop();
	}

	@Test
	public void roundToTwoDecimals() {
		assertEquals(new BigDecimal("2.35"), WalletHelper.roundToTwoDecimals(new BigDecimal("2.345")));
		assertEquals(new BigDecimal("123.44"), WalletHelper.roundToTwoDecimals(new BigDecimal("123.436")));
		// Ties round toward positive infinity: 2.345 goes up to 2.35, and -2.345 also goes up, to
		// -2.34.
		assertEquals(new BigDecimal("-2.34"), WalletHelper.roundToTwoDecimals(new BigDecimal("-2.345")));
	}

	@Test
	public void balanceOfEachCurrency() {
		// nothing is sent from the LTC wallet in these tests
		assertEquals(0, new BigDecimal("200").compareTo(WalletHelper.getBalance(LTC)));
		// Other tests may already have spent BTC, so only an upper bound can be asserted.
		assertTrue(new BigDecimal("50").compareTo(WalletHelper.getBalance(BTC)) >= 0);
	}

	@Test
	public void addressesOfMember() {
		String address = WalletHelper.getNewAddressForMember(BTC, "1001");
		assertTrue(WalletHelper.validateAddress(BTC, address));
		assertTrue(WalletHelper.isLocalWalletAddress(BTC, address));
		assertTrue(WalletHelper.validateAddress(BTC, OUTSIDE_ADDRESS));
		assertFalse(WalletHelper.isLocalWalletAddress(BTC, OUTSIDE_ADDRESS));
		// Changing one letter breaks the checksum, so the address is no longer well formed.
		assertFalse(WalletHelper.validateAddress(BTC, OUTSIDE_ADDRESS.replace('a', 'b')));
		assertFalse(WalletHelper.isLocalWalletAddress(BTC, ""));

		String ltcAddress = WalletHelper.getNewAddressForMember(LTC, "1001");
		assertTrue(WalletHelper.isLocalWalletAddress(LTC, ltcAddress));
		// The LTC address carries version byte 48, which the BTC wallet refuses.
		assertFalse(WalletHelper.validateAddress(BTC, ltcAddress));
	}

	@Test
	public void keypoolRanOutIsRefilledAndRetried() {
		// one address more than the pool holds: at least one call finds it empty
		for (int i = 0; i <= WalletDaemonStub.KEYPOOL_SIZE; i++) {
			assertTrue(WalletHelper.isLocalWalletAddress(BTC, WalletHelper.getNewAddressForMember(BTC, "1002")));
		}
	}

	@Test
	public void paymentToMemberIsReceived() {
		String before = WalletHelper.getWalletLatestBlockhash(BTC);
		String address = WalletHelper.getNewAddressForMember(BTC, "1003");
		String txid = WalletHelper.sendToAddress(BTC, address, new BigDecimal("1.504"), "deposit", "member 1003");
		WalletHelper.sendToAddress(BTC, WalletHelper.getNewAddressForMember(BTC, "1004"), new BigDecimal("2"), null, null);

		// two payments, likely in the same second: neither collapses into the other
		TreeSet<TransactionInfo> receives = WalletHelper.listsinceblockForReceive(BTC, before);
		assertEquals(2, receives.size());
		TransactionInfo payment = receives.stream().filter(t -> t.getAddress().equals(address)).findFirst().get();
		assertEquals(txid, payment.getTxId());
		assertEquals(address, payment.getAddress());
		assertEquals("1003", payment.getAccount());
		// 1.504 was sent and 1.5 arrived, because the amount is rounded to two decimals before it
		// reaches the wallet.
		assertEquals(new BigDecimal("1.5"), payment.getAmount());
		// The confirmations count the payment's own block plus the block of the second send, which
		// gives 2.
		assertEquals(2, payment.getConfirmations());
		// from the start: the receives only, not the opening transaction
		for (TransactionInfo info : WalletHelper.listsinceblockForReceive(BTC, null)) {
			assertEquals("receive", info.getCategory());
		}

		assertEquals(new BigDecimal("1.5"), WalletHelper.getReceivedByAddress(BTC, address, 1));
		// With only 2 confirmations, the payment does not count at minconf 3, so the total is
		// zero.
		assertEquals(BigDecimal.ZERO, WalletHelper.getReceivedByAddress(BTC, address, 3));
		List<AddressInfo> received = WalletHelper.listReceivedByAddress(BTC, 1, false);
		AddressInfo info = received.stream().filter(a -> a.getAddress().equals(address)).findFirst().get();
		assertEquals("1003", info.getAccount());
		assertEquals(new BigDecimal("1.5"), info.getAmount());
	}

	@Test
	public void sendToOutsideAddsBlock() {
		BigDecimal balance = WalletHelper.getBalance(BTC);
		String before = WalletHelper.getWalletLatestBlockhash(BTC);
		WalletHelper.sendToAddress(BTC, OUTSIDE_ADDRESS, new BigDecimal("0.25"), null, null);
		// The stub charges no fee, so the balance drops by exactly 0.25.
		assertEquals(balance.subtract(new BigDecimal("0.25")), WalletHelper.getBalance(BTC));

		String latest = WalletHelper.getWalletLatestBlockhash(BTC);
		assertNotEquals(before, latest);
		assertEquals(before, WalletHelper.getPreviousBlockhash(BTC, latest));
		String block = latest;
		// Walks back at most 100 blocks, stopping at the first block, for which WalletHelper
		// returns the block's own hash as its previous hash.
		for (int i = 0; i < 100 && !block.equals(WalletHelper.getPreviousBlockhash(BTC, block)); i++) {
			block = WalletHelper.getPreviousBlockhash(BTC, block);
		}
		assertEquals(block, WalletHelper.getPreviousBlockhash(BTC, block));
	}

	@Test
	public void amountOutOfRangeIsRefusedBeforeTheWallet() {
		// an invalid address too: had the wallet been called, its code would be INVALID_ADDRESS
		for (String amount : new String[] { "0.009", "210000.01" }) {
			try {
				WalletHelper.sendToAddress(BTC, "invalid", new BigDecimal(amount), null, null);
				fail();
			} catch (CoinClientException e) {
				assertNull(e.getCode());
			}
		}
	}

	@Test
	public void sendErrorsKeepTheirCodes() {
		assertSendFails("invalid", "1", CoinClientException.COINCLIENT_EXCEPTION_INVALID_ADDRESS);
		// 200000 is inside the allowed range but above the stub's balance, so the wallet itself
		// answers with insufficient funds.
		assertSendFails(OUTSIDE_ADDRESS, "200000", CoinClientException.COINCLIENT_EXCEPTION_INSUFFICIENT_FUNDS);
	}

	@Test(timeout = 20000)
	public void refusedCallsReleaseTheirConnections() throws Exception {
		// a server that serves nothing answers 404
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		try {
			// more calls than the client's pool holds connections
			for (int i = 0; i < 21; i++) {
				try {
					WalletHttpClient.sendAndReceive(JSON.parseObject("{\"method\":\"getbalance\"}"),
							new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/"), "testuser", "testpassword");
					fail();
				} catch (HttpSessionException e) {
					// The exception message carries the HTTP status of the answer.
					assertTrue(e.getMessage().contains("404"));
				}
			}
		} finally {
			server.stop(0);
		}
	}

	private static void assertSendFails(String address, String amount, String code) {
		try {
			WalletHelper.sendToAddress(BTC, address, new BigDecimal(amount), null, null);
			fail();
		} catch (CoinClientException e) {
			assertEquals(code, e.getCode());
		}
	}

}
