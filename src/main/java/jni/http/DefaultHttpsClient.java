package jni.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient for the platform's https addresses.
 */
@SuppressWarnings("deprecation")
public class DefaultHttpsClient {
	/**
	 * Used for both the connect and the read timeout: a server silent for 10 s fails the call.
	 */
	private static final int TIMEOUT_MS = 10 * 1000;

	/**
	 * @param port the https port; -1 (a URL without a port) takes the scheme's default, 443
	 * @param factory the TLS socket factory; null takes the system's trusted certificates
	 */
	public static HttpClient create(int port, SSLSocketFactory factory) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", factory != null ? factory : SSLSocketFactory.getSocketFactory(),
				port == -1 ? 443 : port));
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		// SingleClientConnManager keeps one connection, so one client serves one request at a
		// time.
		return new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
	}
}
