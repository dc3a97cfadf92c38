/*
 * Tests CryptoUtil's round trips with the fixed key and with the dynamic key, its null results on
 * failure, and its MD5 check code.
 */
package coin.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoUtilTest {

	private static final String TEXT = "draw 1.25 BTC to member 1001";

	@Test
	public void fixedKeyRoundTrip() {
		String cipherText = CryptoUtil.encrypt(TEXT);
		assertNotEquals(TEXT, cipherText);
		assertEquals(TEXT, CryptoUtil.decrypt(cipherText));
	}

	@Test
	public void dynamicKeyRoundTrip() {
		CryptoUtil.updateDynamicKeyIV("a dynamic key of 24 bytes", "12345678");
		String cipherText = CryptoUtil.encryptForHttpTrans(TEXT);
		assertNotEquals(TEXT, cipherText);
		// For the same text, the dynamic key gives a different cipher text than the fixed key.
		assertNotEquals(CryptoUtil.encrypt(TEXT), cipherText);
		assertEquals(TEXT, CryptoUtil.decryptForHttpTrans(cipherText));
	}

	@Test
	public void failureGivesNoText() {
		// Dropping the first character of the cipher text makes decrypt return null instead of
		// throwing.
		assertNull(CryptoUtil.decrypt(CryptoUtil.encrypt(TEXT).substring(1)));
		CryptoUtil.updateDynamicKeyIV("too short", "12345678");
		try {
			assertNull(CryptoUtil.encryptForHttpTrans(TEXT));
		} finally {
			// The dynamic key is static state shared by every test, so it is cleared even when the
			// assertion fails.
			CryptoUtil.updateDynamicKeyIV(null, null);
		}
	}

	@Test
	public void md5CheckCode() {
		String code = CryptoUtil.MD5("1700000000000");
		assertTrue(code.matches("[0-9a-f]{32}"));
		assertEquals(code, CryptoUtil.MD5("1700000000000"));
		assertNotEquals(code, CryptoUtil.MD5("1700000000001"));
	}

}
