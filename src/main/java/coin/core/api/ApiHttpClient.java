/*
 * Sends GET and POST requests through one lazily built, shared Apache HttpClient and returns each
 * reply body parsed as a fastjson JSONObject. Each request method builds its own
 * HttpClientContext, which carries basic credentials when they are attached, and executes on the
 * client from getHttpClient. Any status other than 200 is rejected. I/O and JSON parse failures
 * are wrapped in HttpSessionException. The client is created on first use under the class lock and
 * reused by every later call, so its timeouts and pool limits apply to all requests.
 */
package coin.core.api;

import coin.core.exception.HttpSessionException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ApiHttpClient {
	private static final String JSON_CONTENT_TYPE = "application/json";
	private static final String POST_CONTENT_TYPE = "text/plain";
	public static final String HTTP_STATUS_ERROR = "ERROR";
	private static final int TIMEOUT_SECONDS = 20;
	/**
	 * Used for both the total pool and the per-route limit, so a single host may occupy all 20
	 * connections.
	 */
	private static final int POOL_SIZE = 20;

	/**
	 * Null until the first getHttpClient call, then reused for the life of the class; nothing here
	 * closes or replaces it.
	 */
	private static CloseableHttpClient httpClient = null;

	/**
	 * Turns paramsMap into a query string, for example {a=1} gives requestUrl + "?a=1", and sends
	 * the URL bare when the map is null or empty. Credentials are attached only when both username
	 * and password are non-null.
	 */
	protected static JSONObject getAndReceive(Map<String, String> paramsMap,String requestUrl,String username,String password) {

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		 if(paramsMap!=null && !paramsMap.isEmpty()){
			 for (String paramKey : paramsMap.keySet()) {
		            params.add(new BasicNameValuePair(paramKey, paramsMap.get(paramKey)));
		     }
		 }
		
		 //编码参数
		 String paramStr = URLEncodedUtils.format(params, "UTF-8");
		 // An empty parameter list formats to an empty string, so no lone "?" is appended.
		 paramStr = (paramStr == null || "".equals(paramStr)) ? "" : "?"+paramStr; 
		 HttpGet httpGet = new HttpGet(requestUrl+paramStr);
		try {
			httpGet.setHeader("Content-Type", POST_CONTENT_TYPE);

			HttpClientContext httpClientContext = HttpClientContext.create();
			if(username != null && password !=null){
				 	Credentials credentials = new UsernamePasswordCredentials(username, password);
					CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
					credentialsProvider.setCredentials(AuthScope.ANY, credentials);
					httpClientContext.setCredentialsProvider(credentialsProvider);
			}

			// The context is per call, so credentials stay scoped to this request even though the
			// client is shared.
			CloseableHttpResponse remoteResponse = getHttpClient().execute(httpGet, httpClientContext) ;

			int statusCode = remoteResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				// Consuming the error body before throwing lets the pooled connection be reused.
				EntityUtils.consume(remoteResponse.getEntity());
				throw new HttpSessionException("HTTP Status - " + " (" + statusCode + ")");
			}

			HttpEntity entity = remoteResponse.getEntity();

			// A null parse result is turned into HttpSessionException below. A body that is not a
			// JSON object raises JSONException, which is wrapped the same way.
			JSONObject response = JSON.parseObject(EntityUtils.toString(entity));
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
	
	/**
	 * Unlike the GET path, always builds credentials from username and password, and sends message
	 * as the request body.
	 */
	protected static JSONObject postAndReceive(JSONObject message, URI uri,String username,String password) {
		HttpPost httpPost = new HttpPost(uri.toString());
		try {
			httpPost.setHeader("Content-Type", POST_CONTENT_TYPE);

			HttpClientContext httpClientContext = HttpClientContext.create();
			
			Credentials credentials = new UsernamePasswordCredentials(username, password);
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, credentials);
			httpClientContext.setCredentialsProvider(credentialsProvider);

			// The entity encodes the message as UTF-8. Because Content-Type was already set as a
			// header above, the request carries that header rather than the entity's JSON type.
			httpPost.setEntity(new StringEntity(message.toString(), ContentType.create(ApiHttpClient.JSON_CONTENT_TYPE, "UTF-8")));  

			CloseableHttpResponse remoteResponse = getHttpClient().execute(httpPost, httpClientContext) ;

			int statusCode = remoteResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				EntityUtils.consume(remoteResponse.getEntity());
				throw new HttpSessionException("HTTP Status - " + " (" + statusCode + ")");
			}

			HttpEntity entity = remoteResponse.getEntity();

			JSONObject response = JSON.parseObject(EntityUtils.toString(entity));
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


	/**
	 * Synchronized so that concurrent first calls build only one client. Later calls take the lock
	 * only to return the cached instance.
	 */
	private static synchronized CloseableHttpClient getHttpClient(){
		if(httpClient == null){

			// uses the default trust managers of the JVM
		    SSLContext ctx = null;
			try {
				ctx = SSLContext.getInstance("SSL");
				// Null arguments select the JVM's default key managers and default SecureRandom as
				// well.
				ctx.init(null, null, null);
				
			} catch (Exception e) {
				// On failure ctx stays null and the builder below keeps its own default SSL socket
				// factory.
				e.printStackTrace();
			}

			// Converts seconds to milliseconds: 20 * 1000 = 20000 ms for both connect and socket
			// read.
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(TIMEOUT_SECONDS * 1000)
					.setConnectTimeout(TIMEOUT_SECONDS * 1000).build();

			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			httpClientBuilder.setMaxConnTotal(POOL_SIZE).setMaxConnPerRoute(POOL_SIZE)
					.setDefaultRequestConfig(requestConfig);
			
			if(ctx != null){
				SSLConnectionSocketFactory ssf = new SSLConnectionSocketFactory(ctx);
				httpClientBuilder.setSSLSocketFactory(ssf);
				httpClientBuilder.setHostnameVerifier(new AllowAllHostnameVerifier());
			}


			httpClient = httpClientBuilder.build();
		}
		return httpClient;
	}

}
