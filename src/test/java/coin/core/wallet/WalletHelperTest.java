package coin.core.wallet;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class WalletHelperTest {

	@Test
	public void roundToTwoDecimals() {
		assertEquals(new BigDecimal("2.35"), WalletHelper.roundToTwoDecimals(new BigDecimal("2.345")));
		assertEquals(new BigDecimal("123.44"), WalletHelper.roundToTwoDecimals(new BigDecimal("123.436")));
		assertEquals(new BigDecimal("-2.34"), WalletHelper.roundToTwoDecimals(new BigDecimal("-2.345")));
	}

}
