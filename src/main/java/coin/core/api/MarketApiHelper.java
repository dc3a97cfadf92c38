/*
 * Fetches the latest trade price for a currency by calling ApiHttpClient.getAndReceive on a ticker
 * URL read from configuration, then reading "last" inside the "ticker" object of the reply.
 */
package coin.core.api;

import coin.core.wallet.WalletHelper;
import coin.util.ConfigUtil;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

public class MarketApiHelper {


	/**
	 * 获得OKCoin比特币(或currency为LTC时莱特币)的最新成交价格
	 * @return 最新成交价格, 获取失败时为0
	 */
	public static BigDecimal getWeightedAveragePrice(String currency) {
		
		//okcoin
		String okCoinBTC = ConfigUtil.get("okCoinTickerUrl");
		//okcoin_ltc   
		String okCoinLTC = ConfigUtil.get("okCoinLtcTickerUrl");
		//huobi 
		String huobiBTC = "http://market.huobi.com/staticmarket/ticker_btc_json.js";
		
		String huobiLTC = "http://market.huobi.com/staticmarket/ticker_ltc_json.js";
		
		String priceStr = null;
		try{
			// Only the LTC id selects the LTC URL. Any other value, including null, uses the BTC
			// URL.
			JSONObject response = ApiHttpClient.getAndReceive(null,WalletHelper.COIN_ID_LTC.equals(currency) ? okCoinLTC : okCoinBTC ,null,null);
			priceStr = response.getJSONObject("ticker").getString("last");
			
		}catch(Exception e){
			e.printStackTrace();
		}

 		// Any failure inside the try leaves priceStr null and yields ZERO. A non-numeric "last"
 		// value throws NumberFormatException here, outside the try.
 		return (priceStr != null) ? new BigDecimal(priceStr):BigDecimal.ZERO;
	}

}
