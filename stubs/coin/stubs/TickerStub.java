/*
 * STAND-IN, not part of the library: a small replacement for the market's ticker
 * (GET /api/ticker.do), for the tests and the example. It answers with the price of the newest of
 * the trades it is given when it starts.
 *
 * Start by hand: java coin.stubs.TickerStub port time:price [time:price ...]
 */
package coin.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TickerStub implements HttpHandler {

	private final HttpServer server;
	private String last = null;

	/**
	 * @param trades each as time:price, time in seconds
	 */
	public TickerStub(int port, String... trades) throws IOException {
		long newest = Long.MIN_VALUE;
		for (String trade : trades) {
			String[] timeAndPrice = trade.split(":");
			long time = Long.parseLong(timeAndPrice[0]);
			if (time >= newest) {
				newest = time;
				last = timeAndPrice[1];
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/ticker.do", this);
	}

	public static void main(String[] args) throws IOException {
		String[] trades = new String[args.length - 1];
		System.arraycopy(args, 1, trades, 0, trades.length);
		new TickerStub(Integer.parseInt(args[0]), trades).start();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		JSONObject ticker = new JSONObject();
		ticker.put("last", last);
		JSONObject response = new JSONObject();
		response.put("date", String.valueOf(System.currentTimeMillis() / 1000));
		response.put("ticker", ticker);
		byte[] answer = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

}
