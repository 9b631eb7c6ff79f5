/*
 * Sends JSON REST requests (POST, GET and DELETE) to a server whose base URL is built from
 * RtcConst fields or configuration, and returns the response body as a string. Each request method
 * takes a base URL from getRootURL or getServerAddr and appends the caller's suffix. It then sets
 * an RTCAUTH authorization header, either in the AppClient realm (static account ID and token) or
 * in the AppServer realm (application ID and key). Each call creates a fresh client, executes once
 * and shuts the client down in a finally block. Only status 200 yields a body, and encoding,
 * URL-parsing, protocol and I/O failures all surface as RTCException with code E_HTTP.
 */
package jni.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import jni.util.PropertiesUtil;
import jni.util.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import rtc.sdk.common.RtcConst;

/**
 *httpclient客户端
 * 
 * 
 */

@SuppressWarnings("deprecation")
public class RtcHttpClient {
	private String LOGTAG = "RtcHttpClient";

	
	/**
	 * Version path segment placed between the host and the application segment. It is read per
	 * instance, with the second argument passed to getValue as the default.
	 */
	private String RestapiVersion = PropertiesUtil.getInstance().getValue("RestapiVersion", "RTC/ws/1.0");

	/**
	 * The literal text of this field goes into the URL path, not the APPLICATIONID value.
	 */
	private String appliactionid = "ApplicationID";
	
	/**
	 * Static values read once at class load. RestHttpGet's AppServer branch sends APPLICATIONID
	 * and APP_Key in its header.
	 */
	public static String APPLICATIONID =  PropertiesUtil.getInstance().getValue("APPLICATIONID", "123");
	
	/**
	 * These are shared by all instances. The AppClient-realm header in the two-argument
	 * RestHttpPost, in RestHttpGet(false) and in RestHttpDelete is built from them at call time,
	 * so they must be assigned before those calls.
	 */
	public static String accoutId = "";
	public static String capabailityToken = "";
	
	public static String APP_Key =   PropertiesUtil.getInstance().getValue("APP_Key", "123456");
	
	public static String grantedCapabiltyID = PropertiesUtil.getInstance().getValue("grantedCapabiltyID", "100<200<300<301<302<303<400");
	
	/**
	 * Value in seconds. It is multiplied by 1000 for the socket and connect timeouts, so 10 gives
	 * 10000 ms. These timeouts are applied only to plain-http clients; the client from
	 * DefaultHttpsClient.create is not given them here.
	 */
	private int timeout = 10;

	public RtcHttpClient() {
	}

	private String getRootURL() {
		
		String Resthostname = "";
		
		if(RtcConst.bNewVersion && RtcConst.SvrAddr_REST != null)
		{
			Resthostname = RtcConst.SvrAddr_REST[0];
		}
		else
		{
			Resthostname = RtcConst.SvrAddr_rest;
		}
		
		String url = Resthostname + "/" + RestapiVersion + "/" + appliactionid + "/";

		return url;
	}
	
	/**
	 * 添加地址配置，获取RESTful地址
	 * */
	private String getServerAddr() {
		// The RtcConst.getServerDomain value is used only when both bAddressCfg and bNewVersion
		// are true. A null or empty domain, or either flag being false, falls back to the
		// Resthostname property. The path after the host is built the same way as in getRootURL.
		String addr = "";
		
		if(RtcConst.bAddressCfg && RtcConst.bNewVersion)
		{
			addr = RtcConst.getServerDomain;
			//若没获取到，就用配置里面的
			if(addr == null || addr.isEmpty())
			{
				addr = 	PropertiesUtil.getInstance().getValue("Resthostname", "https://access.rtc.example:443");
			}
		}
		else
		{
			addr = PropertiesUtil.getInstance().getValue("Resthostname", "https://access.rtc.example:443");
		}
		
		Utils.PrintLog(5, LOGTAG, "getServerAddr: addr:" + addr);
		
		String url = addr + "/" + RestapiVersion + "/" + appliactionid + "/";
		return url;
	}

	/*
	 * 以AppClient身份POST JSON参数，响应码为200时返回响应内容，否则返回null
	 */
	public String RestHttpPost(final String posturl, final String params) throws RTCException {
		
		Utils.PrintLog(1, LOGTAG, "接口上行参数："+params);
		
		// The AppClient-realm POST goes to the root URL, with posturl appended verbatim.
		String url = getRootURL() + posturl;

		Utils.PrintLog(5, LOGTAG, "RestHttpPost URL:" + url);
		HttpPost httpPost = new HttpPost(url);

		httpPost.setHeader(HTTP.CONTENT_TYPE, "application/json");
		// The header embeds the static account ID and token as they are at this moment. The log
		// line below records only the account ID.
		String header = "RTCAUTH,realm=AppClient,AppAccountID=" + accoutId + ",Token=" + capabailityToken;
		
		httpPost.setHeader("authorization", header);
		Utils.PrintLog(5, LOGTAG, "RestHttpPost: header:RTCAUTH,realm=AppClient,AppAccountID=" + accoutId);

		HttpResponse httpResponse = null;
		String responseStr = "";
		String resultString = null;
		
		HttpClient httpClient = null;
		try {
			Utils.PrintLog(5, LOGTAG, "RestHttpPost  setEntity--0");
			// The body is sent as UTF-8. An unsupported encoding becomes RTCException E_HTTP
			// before any client is created.
			httpPost.setEntity(new StringEntity(params, "UTF-8"));
			
			Utils.PrintLog(5, LOGTAG, "RestHttpPost  setEntity--1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			throw new RTCException("httppost error",RTCException.E_HTTP);
		}

		
		try {
			// The URL is parsed only to choose the client. An https URL gets
			// DefaultHttpsClient.create with the URL's port, where getPort returns -1 if no port
			// is written. Any other protocol gets a DefaultHttpClient with the timeouts above.
			URL tempurl = new URL(url);
			if (tempurl.getProtocol().equals("https") ) { // https的
				httpClient = DefaultHttpsClient.create(tempurl.getPort(), null);
				// When bWapNetSupport is set, any default proxy on the https client is replaced by
				// ConnRouteParams.NO_HOST, which HttpClient treats as "use no default proxy".
				if(RtcConst.bWapNetSupport)
				{
					if (httpClient.getParams().getParameter(ConnRouteParams.DEFAULT_PROXY) != null) {
						httpClient.getParams().removeParameter(ConnRouteParams.DEFAULT_PROXY);
					}
					
					httpClient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, ConnRouteParams.NO_HOST);
				}
				
			}
			else
			{
				httpClient = new DefaultHttpClient();
				//参数需要从配置修改
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, timeout * 1000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
						timeout * 1000);
			}
		} catch (MalformedURLException e2) {
			throw new RTCException("httppost error",RTCException.E_HTTP);
		}
		
		try {
			// Each call has its own client, so no connection is reused between calls.
			httpResponse = httpClient.execute(httpPost);
			
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			Utils.PrintLog(1, LOGTAG, "ResponseCode:" + responseCode);
				
			// Only HTTP 200 sets the result. Any other status leaves resultString null, while a
			// 200 response with no entity returns an empty string.
			if (responseCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					responseStr = EntityUtils.toString(entity, "utf-8");
				}
				Utils.PrintLog(1, LOGTAG, "下行大小："+ responseStr.length());
				resultString = responseStr;
			}
		} catch (ClientProtocolException e) { // http协议异常
			e.printStackTrace();
			throw new RTCException("ClientProtocolException error",
					RTCException.E_HTTP);
		} catch (IOException e) { // IOException
			e.printStackTrace();
			throw new RTCException("IOException error", RTCException.E_HTTP);
		} finally {
			// This runs on success and on failure. Aborting the request and shutting down the
			// connection manager releases the connection, so the client is finished after this
			// point.
			httpPost.abort();
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
		Utils.PrintLog(1, LOGTAG, "["+posturl+"]接口返回的初始值：");
		Utils.PrintLog(1, LOGTAG, "->"+resultString);
		
		return resultString;
	}
	
	/*
	 * 以AppServer身份（appid、appkey）POST JSON参数，响应码为200时返回响应内容，否则返回null
	 */
	public String RestHttpPost(final String posturl, final String params,final String appid ,final String appkey) throws RTCException {
		Utils.PrintLog(1, LOGTAG, "["+posturl+"]接口上行参数：");
		Utils.PrintLog(1, LOGTAG, params);
		// URL, body, client choice and status handling match the AppClient overload. Only the
		// header differs: it takes the application ID and key from the arguments instead of the
		// static fields.
		String url = getRootURL() + posturl;

		Utils.PrintLog(1, LOGTAG, "RestHttpPost URL:" + url);
		HttpPost httpPost = new HttpPost(url);

		httpPost.setHeader(HTTP.CONTENT_TYPE, "application/json");
		String header = "RTCAUTH,realm=AppServer,ApplicationId=" + appid + ",APP_Key=" + appkey;
		
		httpPost.setHeader("authorization", header);
		// The key goes only into the header; this log line shows just the application ID.
		Utils.PrintLog(5, LOGTAG, "RestHttpPost: header:RTCAUTH,realm=AppServer,ApplicationId=" + appid);

		HttpResponse httpResponse = null;
		String responseStr = "";
		String resultString = null;
		
		HttpClient httpClient = null;
		try {
			Utils.PrintLog(5, LOGTAG, "RestHttpPost  setEntity--0");
			httpPost.setEntity(new StringEntity(params, "UTF-8"));
			
			Utils.PrintLog(5, LOGTAG, "RestHttpPost  setEntity--1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			throw new RTCException("httppost error",RTCException.E_HTTP);
		}
		
		try {
			URL tempurl = new URL(url);
			if (tempurl.getProtocol().equals("https") ) { // https的
				httpClient = DefaultHttpsClient.create(tempurl.getPort(), null);
				
				if(RtcConst.bWapNetSupport)
				{
					if (httpClient.getParams().getParameter(ConnRouteParams.DEFAULT_PROXY) != null) {
						
						httpClient.getParams().removeParameter(ConnRouteParams.DEFAULT_PROXY);
					}
					
					httpClient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, ConnRouteParams.NO_HOST);
				}

			}
			else
			{
				httpClient = new DefaultHttpClient();
				//参数需要从配置修改
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, timeout * 1000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
						timeout * 1000);
			}
		} catch (MalformedURLException e2) {
			throw new RTCException("httppost error",RTCException.E_HTTP);
		}
		
		try {
			httpResponse = httpClient.execute(httpPost);
			
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			Utils.PrintLog(1, LOGTAG, "ResponseCode:" + responseCode);
				
			// Same outcome rule as the other POST: null for any non-200 status, and an empty
			// string for a 200 response with no entity.
			if (responseCode == HttpStatus.SC_OK) {
				
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					responseStr = EntityUtils.toString(entity, "utf-8");
				}
				Utils.PrintLog(1, LOGTAG, "下行大小："+ responseStr.length());
				resultString = responseStr;
			}
		} catch (ClientProtocolException e) { // http协议异常
			e.printStackTrace();
			throw new RTCException("ClientProtocolException error",
					RTCException.E_HTTP);
		} catch (IOException e) { // IOException
			e.printStackTrace();
			throw new RTCException("IOException error", RTCException.E_HTTP);
		} finally {
			
			httpPost.abort();
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
		
		Utils.PrintLog(1, LOGTAG, "["+posturl+"]接口返回的初始值：");
		Utils.PrintLog(1, LOGTAG, "->"+resultString);
		
		return resultString;
	}

	/*
	 * 发送GET请求；bgetServerFlag为true时向服务地址以AppServer身份请求，否则向REST地址以AppClient身份请求
	 */
	public String RestHttpGet(final String geturl, boolean bgetServerFlag) throws RTCException {
		
		Utils.PrintLog(1, LOGTAG, "RestHttpGet ["+geturl+"]接口上行参数：");
		
		String url = "";
		
		String header = "";
		// The flag selects both the base address and the realm. False uses getRootURL with the
		// static account ID and token. True uses getServerAddr with the static APPLICATIONID and
		// APP_Key.
		if(bgetServerFlag == false)
		{
			url = getRootURL() + geturl;
		}
		else
		{
			url = getServerAddr() + geturl;
		}
	
		Utils.PrintLog(5, LOGTAG, "RestHttpGet URL:" + url);
		HttpGet httpGet = new HttpGet(url);

		if(bgetServerFlag == false)
		{
			header = "RTCAUTH,realm=AppClient,AppAccountID=" + accoutId + ",Token=" + capabailityToken;
		}
		else
		{
			header = "RTCAUTH,realm=AppServer,ApplicationId=" + APPLICATIONID + ",APP_Key=" + APP_Key;
		}

		// Only the authorization header is set, since this GET sends no entity.
		httpGet.setHeader("authorization", header);

		HttpClient httpClient = null;
		try {
			URL tempurl = new URL(url);
			Utils.PrintLog(1, LOGTAG, "RestHttpGet tempurl  Protocol:" + tempurl.getProtocol());
			if (tempurl.getProtocol().equals("https")) { // https的
				// The client choice, proxy override and plain-http timeouts are the same as in the
				// POST methods.
				httpClient = DefaultHttpsClient.create(tempurl.getPort(), null);
				if(RtcConst.bWapNetSupport)
				{
					if (httpClient.getParams().getParameter(ConnRouteParams.DEFAULT_PROXY) != null) {
						httpClient.getParams().removeParameter(ConnRouteParams.DEFAULT_PROXY);
					}
					
					httpClient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, ConnRouteParams.NO_HOST);
				}
			}
			else
			{
				httpClient = new DefaultHttpClient();
				//参数需要从配置修改
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, timeout * 1000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
						timeout * 1000);
			}
		} catch (MalformedURLException e2) {
			throw new RTCException("httppost error",RTCException.E_HTTP);
		}
		
		HttpResponse httpResponse = null;
		// Unlike the POST methods, the result starts as an empty string and is returned unchanged
		// for a non-200 status. A failed status and an empty 200 body therefore both return "".
		String responseStr = "";
		try {
			httpResponse = httpClient.execute(httpGet);

			int responseCode = httpResponse.getStatusLine().getStatusCode();
			Utils.PrintLog(1, LOGTAG, "RestHttpGet ResponseCode:" + responseCode);

			if (responseCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					responseStr = EntityUtils.toString(entity, "utf-8");
				}
				Utils.PrintLog(1, LOGTAG, "RestHttpGet 下行大小："+ responseStr.length());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new RTCException("protocol error", RTCException.E_HTTP);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RTCException("io error", RTCException.E_HTTP);
		} finally {
			// The request is aborted and the connection manager shut down whether the call
			// succeeded or threw.
			httpGet.abort();
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}

		Utils.PrintLog(1, LOGTAG, "["+geturl+"]接口返回的初始值：");
		Utils.PrintLog(1, LOGTAG, "->"+responseStr);
		
		return responseStr;
	}

	public String RestHttpDelete(final String deleteurl, final String params) throws RTCException {
		
		Utils.PrintLog(1, LOGTAG, "["+deleteurl+"]");
		// Always uses the root URL and the AppClient realm, with the static account ID and token.
		String url = getRootURL() + deleteurl;

		Utils.PrintLog(1, LOGTAG, "URL:" + url);
		HttpDelete httpDelete = new HttpDelete(url);

		httpDelete.setHeader(HTTP.CONTENT_TYPE, "application/json");
		String header = "RTCAUTH,realm=AppClient,AppAccountID=" + accoutId + ",Token=" + capabailityToken;
		
		httpDelete.setHeader("authorization", header);
		Utils.PrintLog(5, LOGTAG, "RestHttpPost: header:RTCAUTH,realm=AppClient,AppAccountID=" + accoutId);

		HttpResponse httpResponse = null;
		HttpClient httpClient = null;
		
		// This stays at -1 unless a response arrives; it is read only for logging.
		int responseCode = -1;
		String responseStr = "";
		String resultString = null;
		
		try {
			URL tempurl = new URL(url);
			Utils.PrintLog(5, LOGTAG,
					"tempurl:" + tempurl + "tempurl.getProtocol():"
			    + tempurl.getProtocol());
			if (tempurl.getProtocol().equals("https") ) { // https的

				// Same client setup as the other methods: an https client with the optional proxy
				// override, or a plain client with the 10-second timeouts.
				httpClient = DefaultHttpsClient.create(tempurl.getPort(), null);
				if(RtcConst.bWapNetSupport)
				{
					if (httpClient.getParams().getParameter(ConnRouteParams.DEFAULT_PROXY) != null) {
						
						httpClient.getParams().removeParameter(ConnRouteParams.DEFAULT_PROXY);
					}
					
					httpClient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, ConnRouteParams.NO_HOST);
				}
				
			}
			else
			{
				httpClient = new DefaultHttpClient();
				//参数需要从配置修改
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, timeout * 1000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
						timeout * 1000);
			}
		} catch (MalformedURLException e2) {
			throw new RTCException("httppost error",RTCException.E_HTTP);
		}

		try {
			httpResponse = httpClient.execute(httpDelete);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			Utils.PrintLog(1, LOGTAG, "ResponseCode:" + responseCode);

			// resultString is set only when the status is 200 and an entity exists. A 200 without
			// a body and any other status both return null, and non-200 codes are only logged.
			if (responseCode == HttpStatus.SC_OK) {
				Utils.PrintLog(5, LOGTAG, "delete ok :" + url);
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					responseStr = EntityUtils.toString(entity, "utf-8");
					resultString = responseStr;
					Utils.PrintLog(1, LOGTAG, "下行大小：" + responseStr.length());
				}
				Utils.PrintLog(1, LOGTAG, "ResponseCode:" + responseCode);
			} else {
				Utils.PrintLog(1, LOGTAG, "[" + deleteurl + "]接口返回的初始值："+ responseCode);
			}
		} catch (ClientProtocolException e) { // http协议异常
			e.printStackTrace();
			resultString = e.getMessage();
			throw new RTCException("protocol error", RTCException.E_HTTP);

		} catch (IOException e) {
			e.printStackTrace();
			throw new RTCException("io error", RTCException.E_HTTP);
		} finally {
			
			// Runs after success or failure, closing this call's connection manager so nothing is
			// left open.
			httpDelete.abort();
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
		Utils.PrintLog(1, LOGTAG, "[" + deleteurl+ "]接口返回的初始值：");
		Utils.PrintLog(1, LOGTAG, "->" + responseStr);
		
		return resultString;
	}
}
