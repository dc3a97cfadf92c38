package coin.core.api;

import static org.junit.Assert.assertEquals;

import coin.stubs.TickerStub;
import coin.util.ConfigUtil;

import java.math.BigDecimal;
import java.net.URI;

import org.junit.Test;

public class MarketApiHelperTest {

	@Test
	public void priceOfNewestTrade() throws Exception {
		int port = URI.create(ConfigUtil.get("okCoinTickerUrl")).getPort();
		TickerStub ticker = new TickerStub(port, "1700000000:4210.5", "1700000120:4230.1", "1700000060:4199.9");
		ticker.start();
		try {
			assertEquals(new BigDecimal("4230.1"), MarketApiHelper.getWeightedAveragePrice("BTC"));
		} finally {
			ticker.stop();
		}
	}

	@Test
	public void zeroWhenNothingAnswers() {
		assertEquals(BigDecimal.ZERO, MarketApiHelper.getWeightedAveragePrice("BTC"));
	}

}
