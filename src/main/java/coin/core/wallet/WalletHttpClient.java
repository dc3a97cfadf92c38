package coin.core.wallet;

import coin.core.exception.CoinClientException;
import coin.core.exception.HttpSessionException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Send to remote btc wallet server and receive the response for
 * the json format message
 */
public class WalletHttpClient {
	
	private final static String JSON_CONTENT_TYPE = "application/json";
	private final static String POST_CONTENT_TYPE = "text/plain";
	// Status constants
	public final static String HTTP_STATUS_ERROR = "ERROR"; //发生异常
	
	//timeout = 20 seconds
	private final static int TIMEOUT_SECONDS = 20;
	private final static int POOL_SIZE = 20;
	
	/**
	 * One client is built on first use and shared by every call and both wallets. Its pool allows
	 * 20 connections in total and 20 per route.
	 */
	private static CloseableHttpClient httpClient = null;
	
	/**
	 * Get a http connection , and send the message to the http server(wallet server) ,
	 * then wait and get the response from the server.
	 * @param message from the client(here is bitcoin client)
	 * @param uri of the server (the specific json rpc api , such : http://127.0.0.1:8332/)
	 * @param username
	 * @param password
	 * @return response from the server
	 * @throws HttpSessionException if the operation can't proceed
	 */
	protected static JSONObject sendAndReceive(JSONObject message, URI uri, String username, String password) {
		 
		HttpPost httpPost = new HttpPost(uri.toString());
			
		try {
			
		//开始与HTTP服务器的remote 交互
			
			httpPost.setHeader("Content-Type", POST_CONTENT_TYPE);
			// The credentials live in a per-call context, so each wallet's username and password
			// apply only to its own request, even though the client is shared.
			HttpClientContext httpClientContext = HttpClientContext.create();
			Credentials credentials = new UsernamePasswordCredentials(username, password);
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, credentials);
			httpClientContext.setCredentialsProvider(credentialsProvider);
			
			// The explicit Content-Type header set above is not replaced by the entity's type. The
			// entity still fixes the body encoding as UTF-8.
			httpPost.setEntity(new StringEntity(message.toString(), ContentType.create(JSON_CONTENT_TYPE, "UTF-8")));
			
			
			CloseableHttpResponse remoteResponse = getHttpClient().execute(httpPost, httpClientContext);
			
			//开始获取服务器的返回
			int statusCode = remoteResponse.getStatusLine().getStatusCode();
			////////////////////////////////////////////////////////////////////////////////////////////////
			//If the status code was not 200 but we might have a response
			//We have to find out if it is valid JSON, because in any case there should an "error" returned
			////////////////////////////////////////////////////////////////////////////////////////////////
			if (statusCode != HttpStatus.SC_OK) {
	
				////////////////////////////////////////////////
				//如果返回code = 500,会包含HTTP的FULL返回结果
				//只通过 JSON.parse(body).get("error")来获取关键错误信息
				////////////////////////////////////////////////
				if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					HttpEntity entity = remoteResponse.getEntity();
					
					JSONObject response = JSON.parseObject(EntityUtils.toString(entity));
					JSONObject responseError = (response == null) ? null : response.getJSONObject("error");
					if (responseError == null) {
						throw new HttpSessionException("HTTP Status -  (" + statusCode + ")");
					}
					String errorMessage = responseError.getString("message");
					String errorCode = responseError.getString("code");
					
					// The mapped names are matched by string elsewhere, for example the keypool
					// retry in WalletHelper. Unmapped server codes pass through unchanged.
					if ("-4".equals(errorCode)) {
						errorCode = CoinClientException.COINCLIENT_EXCEPTION_INSUFFICIENT_FUNDS;
					}
					else if ("-5".equals(errorCode)) {
						errorCode = CoinClientException.COINCLIENT_EXCEPTION_INVALID_ADDRESS;
					}
					else if ("-12".equals(errorCode)) {
						errorCode = CoinClientException.COINCLIENT_EXCEPTION_KEYPOOL_RANOUT;
					}
					throw new CoinClientException("HTTP Status -  (" + statusCode + "):" + errorMessage, errorCode);
	
				} else {
					// Any status other than 200 or 500 fails; its body is read to the end and dropped.
					EntityUtils.consume(remoteResponse.getEntity());
					throw new HttpSessionException("HTTP Status -  (" + statusCode + ")");
				}
			}
				
			//返回200后，获取返回的数据，并转换成JSONObject
			HttpEntity entity = remoteResponse.getEntity(); 
			JSONObject response = JSON.parseObject(EntityUtils.toString(entity));

			// An empty body parses to null.
			if (response == null) {
				throw new HttpSessionException("Invalid response type");
			}
			
			return response;

		} catch (IOException e) {
			throw new HttpSessionException(e);
		} catch (JSONException e) { 
			throw new HttpSessionException(e);
		}
	}
	
	private static synchronized CloseableHttpClient getHttpClient(){
		if(httpClient==null){
			SSLContext ctx = null;
			// uses the default trust managers of the JVM
			try {
				ctx = SSLContext.getInstance("SSL");
				ctx.init(null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}  
			
			// The 20 seconds apply separately to connecting and to each socket read, not to the
			// whole call.
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(TIMEOUT_SECONDS * 1000)
					.setConnectTimeout(TIMEOUT_SECONDS * 1000).build();
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			
			httpClientBuilder.setMaxConnTotal(POOL_SIZE).setMaxConnPerRoute(POOL_SIZE)
			.setDefaultRequestConfig(requestConfig);
			
			// If the SSL context could not be created, the builder's default socket factory is
			// used.
			if(ctx!=null){
				SSLConnectionSocketFactory ssf = new SSLConnectionSocketFactory(ctx);
				httpClientBuilder.setSSLSocketFactory(ssf);
			}
			
			httpClient = httpClientBuilder.build();
		}
		return httpClient;
	}
	
}
