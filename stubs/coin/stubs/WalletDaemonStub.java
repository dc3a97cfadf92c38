/*
 * STAND-IN, not part of the library: a small replacement for a BTC or LTC wallet daemon of the
 * account era, for the tests and the example. It answers the JSON-RPC calls that
 * coin.core.wallet.WalletHelper makes, over HTTP with Basic auth, and keeps an encrypted wallet,
 * its key pool, addresses with their accounts, blocks and transactions in memory.
 *
 * Start by hand: java coin.stubs.WalletDaemonStub port rpcuser rpcpassword passphrase versionbyte openingbalance
 */
package coin.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WalletDaemonStub implements HttpHandler {

	/** keys in the pool after each keypoolrefill */
	public static final int KEYPOOL_SIZE = 3;

	private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	private static final BigInteger FIFTY_EIGHT = BigInteger.valueOf(58);

	private final HttpServer server;
	private final String authorization;
	private final String passphrase;
	private final int version;
	private final SecureRandom random = new SecureRandom();

	private long unlockedUntil = 0;
	private int keypool = KEYPOOL_SIZE;
	// address -> account
	private final Map<String, String> accounts = new LinkedHashMap<String, String>();
	// block hashes, the first block first
	private final List<String> blocks = new ArrayList<String>();
	private final List<JSONObject> transactions = new ArrayList<JSONObject>();

	public WalletDaemonStub(int port, String rpcuser, String rpcpassword, String passphrase, int version,
			BigDecimal openingBalance) throws IOException {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(
				(rpcuser + ":" + rpcpassword).getBytes(StandardCharsets.UTF_8));
		this.passphrase = passphrase;
		this.version = version;
		String address = newAddress("");
		addBlock(transaction("generate", openingBalance, address, "", randomHex()));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public static void main(String[] args) throws IOException {
		new WalletDaemonStub(Integer.parseInt(args[0]), args[1], args[2], args[3], Integer.parseInt(args[4]),
				new BigDecimal(args[5])).start();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"jsonrpc\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		JSONObject request = JSON.parseObject(body);
		JSONArray params = request.getJSONArray("params");
		JSONObject response = new JSONObject(true);
		int status = 200;
		try {
			response.put("result", call(request.getString("method"), params == null ? new JSONArray() : params));
			response.put("error", null);
		} catch (RpcError e) {
			JSONObject error = new JSONObject(true);
			error.put("code", e.code);
			error.put("message", e.getMessage());
			response.put("result", null);
			response.put("error", error);
			// Every error, Method not found included, gets status 500 here, whereas the daemon
			// answers an unknown method with 404.
			status = 500;
		}
		response.put("id", request.get("id"));
		byte[] answer = JSON.toJSONString(response, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private synchronized Object call(String method, JSONArray params) {
		switch (method) {
		case "getbalance":
			return balance();
		case "validateaddress":
			return validateAddress(params.getString(0));
		case "getnewaddress":
			// The pool runs out after three addresses even when the wallet is unlocked. The daemon
			// tops the pool up by itself while unlocked, but this stub keeps giving -12 until
			// keypoolrefill is called.
			if (keypool == 0) {
				throw new RpcError(-12, "Error: Keypool ran out, please call keypoolrefill first");
			}
			keypool--;
			return newAddress(params.isEmpty() ? "" : params.getString(0));
		case "getbestblockhash":
			return blocks.get(blocks.size() - 1);
		case "getblock":
			return getBlock(params.getString(0));
		case "listsinceblock":
			return listSinceBlock(params.isEmpty() ? "" : params.getString(0));
		case "getreceivedbyaddress":
			if (!isValid(params.getString(0))) {
				throw new RpcError(-5, "Invalid address");
			}
			return received(params.getString(0), params.size() > 1 ? params.getLongValue(1) : 1).get("amount");
		case "listreceivedbyaddress":
			return listReceivedByAddress(params.size() > 0 ? params.getLongValue(0) : 1, params.size() > 1 && params.getBooleanValue(1));
		case "sendtoaddress":
			return sendToAddress(params.getString(0), params.getBigDecimal(1),
					params.size() > 2 ? params.getString(2) : null, params.size() > 3 ? params.getString(3) : null);
		case "keypoolrefill":
			checkUnlocked();
			// Always refills to three keys and ignores any size argument, whereas the daemon takes
			// a new size and its default pool is far larger.
			keypool = KEYPOOL_SIZE;
			return null;
		case "walletpassphrase":
			if (!passphrase.equals(params.getString(0))) {
				throw new RpcError(-14, "Error: The wallet passphrase entered was incorrect.");
			}
			unlockedUntil = System.currentTimeMillis() + params.getLongValue(1) * 1000;
			return null;
		case "walletlock":
			unlockedUntil = 0;
			return null;
		default:
			throw new RpcError(-32601, "Method not found");
		}
	}

	/**
	 * Adds up every transaction, with sends counted as negative amounts. getbalance passes no
	 * arguments, so any account or minconf is ignored, and no fee is ever taken, unlike the
	 * daemon, whose sends also pay a fee.
	 */
	private BigDecimal balance() {
		BigDecimal balance = BigDecimal.ZERO;
		for (JSONObject tx : transactions) {
			balance = balance.add(tx.getBigDecimal("amount"));
		}
		return balance;
	}

	private JSONObject validateAddress(String address) {
		JSONObject result = new JSONObject(true);
		boolean isvalid = isValid(address);
		result.put("isvalid", isvalid);
		if (isvalid) {
			result.put("address", address);
			result.put("ismine", accounts.containsKey(address));
			if (accounts.containsKey(address)) {
				result.put("account", accounts.get(address));
			}
		}
		return result;
	}

	private JSONObject getBlock(String hash) {
		int height = blocks.indexOf(hash);
		if (height < 0) {
			throw new RpcError(-5, "Block not found");
		}
		JSONObject block = new JSONObject(true);
		block.put("hash", hash);
		block.put("confirmations", blocks.size() - height);
		block.put("height", height);
		JSONArray txids = new JSONArray();
		for (JSONObject tx : transactions) {
			if (hash.equals(tx.getString("blockhash")) && !txids.contains(tx.getString("txid"))) {
				txids.add(tx.getString("txid"));
			}
		}
		block.put("tx", txids);
		if (height > 0) {
			block.put("previousblockhash", blocks.get(height - 1));
		}
		return block;
	}

	private JSONObject listSinceBlock(String hash) {
		int height = "".equals(hash) ? -1 : blocks.indexOf(hash);
		if (height < 0 && !"".equals(hash)) {
			throw new RpcError(-5, "Block not found");
		}
		JSONArray list = new JSONArray();
		for (JSONObject tx : transactions) {
			if (blocks.indexOf(tx.getString("blockhash")) > height) {
				list.add(withConfirmations(tx));
			}
		}
		JSONObject result = new JSONObject(true);
		result.put("transactions", list);
		result.put("lastblock", blocks.get(blocks.size() - 1));
		return result;
	}

	private JSONArray listReceivedByAddress(long minconf, boolean includeEmpty) {
		JSONArray list = new JSONArray();
		for (String address : accounts.keySet()) {
			JSONObject info = received(address, minconf);
			// a receive has at least one confirmation, so 0 means none was received
			if (includeEmpty || info.getLongValue("confirmations") > 0) {
				list.add(info);
			}
		}
		return list;
	}

	/** @return the address, its account, the amount it received and the confirmations of its newest receive (0 for none) */
	private JSONObject received(String address, long minconf) {
		BigDecimal amount = BigDecimal.ZERO;
		long confirmations = 0;
		for (JSONObject tx : transactions) {
			long txConfirmations = confirmations(tx);
			if ("receive".equals(tx.getString("category")) && address.equals(tx.getString("address"))
					&& txConfirmations >= minconf) {
				amount = amount.add(tx.getBigDecimal("amount"));
				confirmations = confirmations == 0 ? txConfirmations : Math.min(confirmations, txConfirmations);
			}
		}
		JSONObject info = new JSONObject(true);
		info.put("address", address);
		info.put("account", accounts.get(address));
		info.put("amount", amount);
		info.put("confirmations", confirmations);
		return info;
	}

	/**
	 * Has no check that the amount is positive, which the daemon refuses as an invalid amount, and
	 * charges no fee.
	 */
	private String sendToAddress(String address, BigDecimal amount, String comment, String commentTo) {
		if (!isValid(address)) {
			throw new RpcError(-5, "Invalid address");
		}
		checkUnlocked();
		if (amount.compareTo(balance()) > 0) {
			throw new RpcError(-4, "Insufficient funds");
		}
		String txid = randomHex();
		JSONObject send = transaction("send", amount.negate(), address, "", txid);
		if (comment != null) {
			send.put("comment", comment);
		}
		if (commentTo != null) {
			send.put("to", commentTo);
		}
		if (accounts.containsKey(address)) {
			// Each send is mined into a new block at once, so it has one confirmation right away,
			// whereas the daemon keeps it unconfirmed until a block is mined.
			addBlock(send, transaction("receive", amount, address, accounts.get(address), txid));
		} else {
			addBlock(send);
		}
		return txid;
	}

	private void checkUnlocked() {
		if (System.currentTimeMillis() >= unlockedUntil) {
			throw new RpcError(-13, "Error: Please enter the wallet passphrase with walletpassphrase first.");
		}
	}

	private JSONObject transaction(String category, BigDecimal amount, String address, String account, String txid) {
		JSONObject tx = new JSONObject(true);
		tx.put("account", account);
		tx.put("address", address);
		tx.put("category", category);
		tx.put("amount", amount);
		tx.put("txid", txid);
		tx.put("time", System.currentTimeMillis() / 1000);
		return tx;
	}

	private JSONObject withConfirmations(JSONObject tx) {
		JSONObject copy = (JSONObject) tx.clone();
		copy.put("confirmations", confirmations(tx));
		return copy;
	}

	private long confirmations(JSONObject tx) {
		return blocks.size() - blocks.indexOf(tx.getString("blockhash"));
	}

	private void addBlock(JSONObject... blockTransactions) {
		String previous = blocks.isEmpty() ? "" : blocks.get(blocks.size() - 1);
		String hash = toHex(sha256((previous + blockTransactions[0].getString("txid")).getBytes(StandardCharsets.UTF_8)));
		for (JSONObject tx : blockTransactions) {
			tx.put("blockhash", hash);
			transactions.add(tx);
		}
		blocks.add(hash);
	}

	private String newAddress(String account) {
		byte[] payload = new byte[21];
		random.nextBytes(payload);
		payload[0] = (byte) version;
		String address = encodeAddress(payload);
		accounts.put(address, account);
		return address;
	}

	/** Base58Check: the version byte and 20 bytes, then the first 4 bytes of their double SHA-256 */
	private static String encodeAddress(byte[] payload) {
		byte[] bytes = Arrays.copyOf(payload, 25);
		System.arraycopy(sha256(sha256(payload)), 0, bytes, 21, 4);
		StringBuilder text = new StringBuilder();
		for (BigInteger value = new BigInteger(1, bytes); value.signum() > 0; value = value.divide(FIFTY_EIGHT)) {
			text.append(BASE58.charAt(value.mod(FIFTY_EIGHT).intValue()));
		}
		for (int i = 0; i < bytes.length && bytes[i] == 0; i++) {
			text.append('1');
		}
		return text.reverse().toString();
	}

	private boolean isValid(String address) {
		if (address == null) {
			return false;
		}
		BigInteger value = BigInteger.ZERO;
		for (char c : address.toCharArray()) {
			int digit = BASE58.indexOf(c);
			if (digit < 0) {
				return false;
			}
			value = value.multiply(FIFTY_EIGHT).add(BigInteger.valueOf(digit));
		}
		if (value.bitLength() > 200) {
			return false;
		}
		byte[] raw = value.toByteArray();
		byte[] bytes = new byte[25];
		int length = Math.min(raw.length, 25);
		System.arraycopy(raw, raw.length - length, bytes, 25 - length, length);
		// encoding the payload again proves the checksum and the leading ones
		return (bytes[0] & 0xff) == version && address.equals(encodeAddress(Arrays.copyOf(bytes, 21)));
	}

	private String randomHex() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return toHex(bytes);
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		return String.format("%064x", new BigInteger(1, bytes));
	}

	private static class RpcError extends RuntimeException {

		private final int code;

		RpcError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

}
