package coin.core.wallet;

import coin.core.exception.CoinClientException;
import coin.util.ConfigUtil;
import coin.util.LogUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Provides the basic wallet function (a wrapper for the native bitcoin API),
 * For now , the BTC and LTC are supported, if need more coin , 
 * can add them on demand
 */
public class WalletHelper {
	
	/**
	 * The currency is matched by equals against these ids, so the case must match exactly.
	 */
	public final static String COIN_ID_BTC="BTC";
	public final static String COIN_ID_LTC="LTC";
	
	/**
	 * Get the balance of your wallet
	 * @param currency ,indicate the specific coin wallet (BTC,LTC,etc)
	 * @return
	 */
	public static BigDecimal getBalance(String currency) { 
		// Only a JSONException is wrapped here. A missing or non-numeric result fails inside the
		// BigDecimal constructor and propagates unchanged.
		try {
			JSONArray parameters = new JSONArray();
			
			//create json request message
			JSONObject request = createRequest("getbalance", parameters);
		
			//send to remote wallet server and wait for response
			JSONObject response = sendAndReceive(currency,request);
		
			//convert to BigDecimal from string
			return getBigDecimal(response, "result");
		} catch (JSONException e) {
			throw new CoinClientException("Exception when getting balance", e);
		}
	}
	
	/**
	 * Check if the given bitcoin address is a wallet address on the local wallet server
	 * @param currency
	 * @param address
	 * @return true if the address is valid and belongs to an account of the wallet, else false
	 */
	public static boolean isLocalWalletAddress(String currency , String address){
		
		//if address is null or empty , then return false
		if(address==null||"".equals(address)){
			// An empty or null address returns false without contacting the wallet server.
			return false;
		}
		
		try {
			
			JSONArray parameters = new JSONArray(); 
			parameters.add(address);
			//create json request message
			JSONObject request = createRequest("validateaddress", parameters);
		
			//send to remote wallet server and wait for response
			JSONObject response = sendAndReceive(currency, request);
			
			boolean isvalid = response.getJSONObject("result").getBooleanValue("isvalid");
			String account=response.getJSONObject("result").getString("account");
			// return true , when is valid address && account is not null
			if(!isvalid || null==account) return false;
			
			// An empty-string account still counts as local; only a null account does not.
			return true;
			
		} catch (JSONException e) {
			throw new CoinClientException("Exception when validate address", e);
		}
		
	}
	
	/**
	 * Check if the given bitcoin address is a correct coin address
	 * @param currency
	 * @param address
	 * @return true if the address is valid, else false
	 */
	public static boolean validateAddress(String currency , String address){
		
		// Unlike isLocalWalletAddress, a null or empty address is sent to the server as is. Only
		// isvalid is checked, so addresses with no account here also pass.
		try {
			
			JSONArray parameters = new JSONArray(); 
			parameters.add(address);
			//create json request message
			JSONObject request = createRequest("validateaddress", parameters);
		
			//send to remote wallet server and wait for response
			JSONObject response = sendAndReceive(currency, request);
			
			boolean isvalid = response.getJSONObject("result").getBooleanValue("isvalid");

			if(!isvalid) return false;
			
			return true;
			
		} catch (JSONException e) {
			throw new CoinClientException("Exception when validate address", e);
		}
		
	}
	
	/**
	 * Get the previous block hash for the given latestBlockhash
	 * @param currency
	 * @param blockhash
	 * @return
	 */
	public static String getPreviousBlockhash(String currency ,String blockhash){
		try {
			JSONArray parameters = new JSONArray(); 
			parameters.add(blockhash);
			//create json request message
			JSONObject request = createRequest("getblock", parameters);
		
			//send to remote wallet server and wait for response
			JSONObject response = sendAndReceive(currency, request);
			
			// When the block has no previous hash, the given hash is returned, so repeated calls
			// settle there instead of yielding null.
			String previousBlockhash = response.getJSONObject("result").getString("previousblockhash");
			//如果不存在预期的前一个blockhash,返回当前这个
			if(previousBlockhash==null || "".equals(previousBlockhash)){
				previousBlockhash = blockhash;
			}
			return previousBlockhash;
			
		} catch (JSONException e) {
			throw new CoinClientException("Exception when getting balance", e);
		}
	}
 	
	/**
	 * 获取自给定blockhash之后到当前时间点间钱包收取到的交易(category="receive")
	 * 类型可以是"receive",“send”,或者“immature”,(coinbase交易收入)
	 * 返回的交易集合 TransactionInfo 
	 * category : 类型可以是"receive",“send”,或者“immature”,(coinbase交易收入)
	 * txid :交易ID(钱包每条交易的唯一标识号)
	 * amount :金额
	 * address : 比特币地址(发送)或本地地址(接收)
	 * message :关于这条交易的注释
	 * confirmations :确认数
	 * time :交易时间
	 * 
	 * @param currency 币种
	 * @param blockhash 起始的区块(不包括此区块)的hash
	 * @return
	 */
	public static TreeSet<TransactionInfo> listsinceblockForReceive(String currency , String blockhash){
		
		//if blockhash is null ,set empty string as default
		if(blockhash == null) blockhash = "";
		
		try {
			
			JSONArray parameters = new JSONArray();
			parameters.add(blockhash);
			JSONObject request = createRequest("listsinceblock",parameters);
			
			//send to remote wallet server and wait for response
			JSONObject response = sendAndReceive(currency,request);
			
			// The result is a TreeSet, so order and de-duplication follow TransactionInfo's
			// compareTo. Entries that compare equal collapse into one.
			JSONArray result=  response.getJSONObject("result").getJSONArray("transactions");
			int size = result.size();
			TreeSet<TransactionInfo> txSet = new TreeSet<TransactionInfo>();
			
			for (int i = 0; i < size; i++) {
				JSONObject jObject = result.getJSONObject(i);
				TransactionInfo info = parseTransactionInfoFromJson(jObject);
				
				// The literal comes first because category is null when the server omits it. Send
				// and immature entries are dropped.
				if("receive".equals(info.getCategory())){
					txSet.add(info);
				}
			}
			
			return txSet;
			
		} catch (JSONException e) {
			throw new CoinClientException("Exception when listsinceblock for blockhash: " +blockhash, e);
		}
	}
	
	/**
	 * parse json to transaction
	 * @param jObject
	 * @return
	 * @throws JSONException
	 */
	private static TransactionInfo parseTransactionInfoFromJson(
			JSONObject jObject) throws JSONException {
		// amount, address and blockhash are always read. A missing amount fails while parsing,
		// while a missing address or blockhash is stored as null. The other fields are set only
		// when present, so TransactionInfo keeps its defaults.
		TransactionInfo info = new TransactionInfo();
		info.setAmount(getBigDecimal(jObject, "amount"));
		if (jObject.containsKey("category")) {
			info.setCategory(jObject.getString("category"));
		}
		if (jObject.containsKey("fee")) {
			info.setFee(getBigDecimal(jObject, "fee"));
		}
		if (jObject.containsKey("message")) {
			info.setMessage(jObject.getString("message"));
		}
		if (jObject.containsKey("to")) {
			info.setTo(jObject.getString("to"));
		}
		if (jObject.containsKey("confirmations")) {
			info.setConfirmations(jObject.getLong("confirmations"));
		}
		if (jObject.containsKey("txid")) {
			info.setTxId(jObject.getString("txid"));
		}
		if (jObject.containsKey("otheraccount")) {
			info.setOtherAccount(jObject.getString("otheraccount"));
		}
		if (jObject.containsKey("time")) {
			info.setTime(jObject.getLong("time"));
		}
		if (jObject.containsKey("account")) {
			info.setAccount(jObject.getString("account"));
		}
		info.setAddress(jObject.getString("address"));
		info.setBlockhash(jObject.getString("blockhash"));
		return info;
	}
	
 	/**
 	 * Get a bitcoin address for the given member(usually used for receive)
 	 * @param currency,indicate the coin (BTC or LTC)
 	 * @param memberId,the member's id
 	 * @return a bitcoin address
 	 */
 	public static String getNewAddressForMember(String currency,String memberId){
		
		String newAddress = null;
				
		// memberId is sent as the account label for the new address. When the key pool is
		// exhausted, the pool is refilled (which unlocks and relocks the wallet) and the call is
		// retried exactly once after a pause. Other CoinClientException codes are rethrown as they
		// are, and any other failure is wrapped.
		try {
			JSONArray parameters = new JSONArray(); 
			parameters.add(memberId);
			JSONObject request = createRequest("getnewaddress", parameters);
			JSONObject response = sendAndReceive(currency,request);
			newAddress = response.getString("result");
		} catch (CoinClientException cce){
			if(CoinClientException.COINCLIENT_EXCEPTION_KEYPOOL_RANOUT.equals(cce.getCode()))
			{
				keypoolrefill(currency);
				
				try { //sleep 1 seconds
					// An interrupt during the pause is ignored, and the retry runs at once.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// do nothing here
				}
				
				try {
					JSONArray parameters = new JSONArray(); 
					parameters.add(memberId);
					JSONObject request = createRequest("getnewaddress", parameters);
					JSONObject response = sendAndReceive(currency,request);
					newAddress = response.getString("result");
				} catch (Exception ie)
				{
					throw new CoinClientException("Exception when getnewaddress for member at second time", ie);
				}
			}
			else
			{
				throw cce;
			}
		} catch (Exception e) {
			throw new CoinClientException("Exception when getnewaddress for member", e);
		} 
		
		return newAddress;
	}
 	
	/**
	 * A CoinClientException is rethrown as is to keep its code, and any other failure is wrapped.
	 */
	public static String getWalletLatestBlockhash(String currency){
		
		try {
			JSONArray parameters = new JSONArray();
			
			JSONObject request = createRequest("getbestblockhash", parameters);
			JSONObject response = sendAndReceive(currency, request);
			return response.getString("result");
		} catch (CoinClientException cce)
		{
			throw cce;
		} 
		catch (Exception e) {
			throw new CoinClientException("Exception when getbestblockhash", e);
		}
	}
	
 	/**
	 * Get the total amount received by <bitcoinaddress> attached to it
	 * @param currency
	 * @param address
	 * @param minimumConfirmations
	 * @return
	 */
	public static BigDecimal getReceivedByAddress(String currency ,String address , long minimumConfirmations){
		
		try {
			JSONArray parameters = new JSONArray(); 
			parameters.add(address);
			parameters.add(minimumConfirmations);
			JSONObject request = createRequest("getreceivedbyaddress", parameters);
			JSONObject response = sendAndReceive(currency, request);

			return getBigDecimal(response, "result");
		} catch (Exception e) {
			throw new CoinClientException("Exception when getting the total amount received by bitcoinaddress", e);
		} 
	}
	
	  /**
	   * List of addresses and their associated balances. Specify the minimum number
	   * of confirmations and possibly limit the list to include only accounts that
	   * have had a recent transaction.
	   * @param currency
	   * @param minimumConfirmations - minimum confirmations
	   * @param includeEmpty - include addresses that have had no received payments
	   * @return
	   */
  	public static List<AddressInfo> listReceivedByAddress(String currency ,long minimumConfirmations , boolean includeEmpty){
		try {
			JSONArray parameters = new JSONArray(); 
			parameters.add(minimumConfirmations);
			parameters.add(includeEmpty);
			JSONObject request = createRequest("listreceivedbyaddress", parameters);
			JSONObject response = sendAndReceive(currency, request);

			JSONArray result=  response.getJSONArray("result");
			int size = result.size();
			
			List<AddressInfo> list = new ArrayList<AddressInfo>();
			for (int i = 0; i < size; i++) {
				
				AddressInfo info =new AddressInfo();
				
				JSONObject jObject = result.getJSONObject(i);
				
				info.setAddress(jObject.getString("address"));
				info.setAccount(jObject.getString("account"));
				info.setAmount(getBigDecimal(jObject, "amount"));
				info.setConfirmations(jObject.getLong("confirmations"));
				
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			throw new CoinClientException("Exception when getting info about all received transactions by address", e);
		} 
	}
  	
	/**
	 * Send some bitcoins to <bitcoinaddress>, and mark them as sent to <comment-to> on your wallet server.
	 * @param currency
	 * @param coinAddress
	 * @param amount
	 * @param comment
	 * @param commentTo
	 * @return
	 */
	public static String sendToAddress(String currency ,String coinAddress , BigDecimal amount , String comment , String commentTo){
		
		// The amount is validated and rounded before the wallet is unlocked, so an out-of-range
		// amount throws without touching the wallet.
		amount = checkAndRound(amount);
		
		try {
			
			JSONArray parameters = new JSONArray(); 
			parameters.add(coinAddress);
			parameters.add(amount);
			parameters.add(comment);
			parameters.add(commentTo);
			
			JSONObject request = createRequest("sendtoaddress", parameters);
			
			// The wallet is unlocked just before the send. The finally block always relocks it,
			// even when the unlock or the send failed. A lock failure is only logged, so it never
			// replaces the txid or the original exception.
			unlockWallet(currency);
			JSONObject response = sendAndReceive(currency,request);
			return response.getString("result");
			
		} catch (CoinClientException cce) {
			throw cce;
		}catch (Exception e) {
			throw new CoinClientException("Exception when sending bitcoins", e);
		} finally {
			try {
				lockWallet(currency);
			} catch (Exception e) {
				LogUtil.error("lockWallet failed.", e);
			}
		}
		
	}
	
	/**
	 * Returns the result of a "keypoolrefill" call on the wallet server
	 * @param currency
	 * @return
	 */
	public static String keypoolrefill(String currency){
		try {
			
			JSONArray parameters = new JSONArray(); 
			JSONObject request = createRequest("keypoolrefill", parameters);
			//first unlocked the wallet
			unlockWallet(currency);
			JSONObject response = sendAndReceive(currency,request);
			
			return response.getString("result");
		} catch (CoinClientException cce) {
			throw cce;
		} catch (Exception e) {
			throw new CoinClientException("Exception when keypoolrefill", e);
		} finally {
			try {
				lockWallet(currency);
			} catch (Exception e) {
				LogUtil.error("lockWallet failed.", e);
			}
		}
		
	}
	
	/**
	 * Store the wallet decryption key in memory. After <timeout> seconds, the key will be overwritten and the wallet again encrypted.(实现带超时时间的加解锁)
	 * 密码也应该由服务器配置
	 * @param currency
	 */
	private static void unlockWallet(String currency){
		
		try {
			final String passphrase ;
			if (COIN_ID_BTC.equals(currency))
			{
				passphrase = "WALLET_PASSPHRASE";
			} 
			else if (COIN_ID_LTC.equals(currency))
			{
				passphrase = "WALLET_PASSPHRASE";
			} 
			else
			{
				// if you need add more coin , just do it here
				passphrase = "WALLET_PASSPHRASE";
			}
		
			// The wallet relocks itself after 60 seconds even if walletlock is never reached.
			// Callers still relock explicitly in finally.
			int timeout = 60; //解锁的超时时间(秒)
			
			JSONArray parameters = new JSONArray(); 
			parameters.add(passphrase);
			parameters.add(timeout);
			
			JSONObject request = createRequest("walletpassphrase", parameters);
			//返回结果为null，如果成功
			sendAndReceive(currency,request);
			
		} catch (Exception e) {
			// The distinct code lets callers tell an unlock failure apart from a failure of the
			// call that follows it.
			throw new CoinClientException("Exception when unlock the wallet",CoinClientException.COINCLIENT_EXCEPTION_UNLOCK_WALLET, e);
		}
	}
	
	private static void lockWallet(String currency){
		try {
			JSONArray parameters = new JSONArray(); 
		
			JSONObject request = createRequest("walletlock", parameters);
			//返回结果为null，如果成功
			sendAndReceive(currency,request);
		} catch (Exception e) {
			throw new CoinClientException("Exception when lock the wallet",CoinClientException.COINCLIENT_EXCEPTION_LOCK_WALLET, e);
		}
	}
	
 	/**
 	 * The BTC settings are loaded first and replaced only for LTC, so any other currency,
 	 * including null, goes to the BTC wallet. A missing or non-numeric port throws before the try
 	 * and is not wrapped.
 	 */
 	private static JSONObject sendAndReceive(String currency,JSONObject request) {
 		
 		String host = ConfigUtil.get("btcWalletServer");
 		String rpcusername=ConfigUtil.get("btcWalletRpcUsername");
 		String rpcpassword=ConfigUtil.get("btcWalletRpcPassword");
 		int port = Integer.valueOf(ConfigUtil.get("btcWalletServerPort")); 
	 	
	 	if(COIN_ID_LTC.equals(currency)){
	 		host = ConfigUtil.get("ltcWalletServer");
	 		rpcusername=ConfigUtil.get("ltcWalletRpcUsername");
	 		rpcpassword=ConfigUtil.get("ltcWalletRpcPassword");
	 		port =  Integer.valueOf(ConfigUtil.get("ltcWalletServerPort")); 
	 	}
	 	
		URI uri =null;
		try {
			// The URI has only a host and a port, so every call posts to the server root over
			// http.
			uri = new URI("http",null, host, port, null, null, null);
			return WalletHttpClient.sendAndReceive(request, uri, rpcusername,rpcpassword);
		} catch (CoinClientException cce) {
			throw cce;
		}catch (Exception e) {
			throw new CoinClientException("Call wallet failed", e);
		}	
	}
	
 	
 	/**
 	 * Create a JSONObject instance for calling the wallet request
 	 * Sample:
 	 *<pre>
 	 * { "jsonrpc": "2.0",
 	 *   "id":"curltest",
 	 *   "method":"methodname",
 	 *   "params":["param1","param2"]
 	 *  }
 	 * </pre>
 	 * @param functionName
 	 * @param parameters
 	 * @return
 	 * @throws JSONException
 	 */
	private static JSONObject createRequest(String functionName,JSONArray parameters) throws JSONException{
		JSONObject request = new JSONObject();
		request.put("jsonrpc", "2.0");
		// A fresh random id is used per call.
		request.put("id",UUID.randomUUID().toString()); //id can be anything we want
		request.put("method", functionName);
		if (parameters != null){
			request.put("params", parameters);
		}
		else {
			// A null parameter list becomes an empty-string params value. Every caller here passes
			// an array, even an empty one.
			request.put("params", "");
		}
		return request;
	}
	
	//将json中 key=amount ,value=2.0 转换为 BigDecimal对象
	private static BigDecimal getBigDecimal(JSONObject jsonObject,
			String key) throws JSONException {
		// The value is converted through its string form. A missing key gives null, which the
		// BigDecimal constructor rejects.
		return new BigDecimal(jsonObject.getString(key));
	}
	
	/**
	 * Check whether the given amount is possibly to process, if it is ,
	 * then round the value to it 2 digits accuracy , such as: 
	 *<pre>
	 * 	0.0132 -> 0.01
	 *  23.26 -> 23.26
	 *  123.436 -> 123.44
	 *  2.345 -> 2.35
	 *</pre> 
	 * @param amount
	 * @return
	 */
	private static BigDecimal checkAndRound(BigDecimal amount) {
		// The bounds are checked on the raw amount, before rounding, and both ends are inclusive.
		// So 0.009 is rejected, while 0.0132 passes and is then sent as 0.01.
		if (amount.compareTo(new BigDecimal("0.01")) < 0)
		{
			throw new CoinClientException("The current machinery doesn't support " +
										"transactions of less than 0.01 coins");
		}
		
		if (amount.compareTo(new BigDecimal("210000")) > 0 )
		{
			throw new CoinClientException("Sorry dude, can't transfer that many coins");
		}
		
		return roundToTwoDecimals(amount);
	}

	public static BigDecimal roundToTwoDecimals(BigDecimal amount) {
		
		// Rounds half up by adding 0.5 and truncating with intValue. For example, 2.345 → 234.5 +
		// 0.5 = 235.0 → 235 → 2.35, and 123.436 → 12344.1 → 12344 → 123.44. Truncation is toward
		// zero, so a negative input goes the other way: -2.345 → -234.0 → -2.34. The upper bound
		// in checkAndRound keeps the scaled value inside int range: 210000 × 100 + 0.5 =
		// 21000000.5.
		BigDecimal amountTimes100 = amount.multiply(new BigDecimal(100)).add(new BigDecimal("0.5"));
		BigDecimal roundedAmountTimes100 = new BigDecimal(amountTimes100.intValue());
		// Dividing by 100 always terminates, so this exact divide cannot throw. The result takes
		// the smallest scale that holds the quotient: 12344 → 123.44, 2300 → 23.
		BigDecimal roundedAmount = roundedAmountTimes100.divide(new BigDecimal(100.00));
		
		return roundedAmount;
	}
}
