package com.ixvidex.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One shared DefaultHttpClient for the download jobs of HttpDeal. Execute runs each request on its
 * own thread and reports through the HttpInterface given to Initialize: a 2xx answer goes to
 * net_responsesuccess, whose handler streams the body with GetAsynchronously (which ends in
 * net_streamfinish); any other status or a failed request goes to net_responseerror.
 */
public class CostomHttpClient {
	private static final int MAX_CONNECTIONS = 2 * HttpDeal.MAX_DOWNLOAD_SZIE;
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int SOCKET_TIMEOUT = 60 * 1000;

	private DefaultHttpClient httpClient;
	private HttpInterface inf;

	public void Initialize(HttpInterface _inf) throws ClientProtocolException, IOException {
		inf = _inf;
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
	}

	public void Execute(HttpUriRequestWrapper req, int iTaskId) throws ClientProtocolException, IOException {
		start(req.build(), iTaskId);
	}

	/**
	 * Like Execute, with a Basic Authorization header built from the user name and password.
	 */
	public void ExecuteCredentials(HttpUriRequestWrapper req, int iTaskId, String sUsername,
			String sPassword) throws ClientProtocolException, IOException {
		HttpRequestBase request = req.build();
		request.addHeader(BasicScheme.authenticate(
				new UsernamePasswordCredentials(sUsername, sPassword), "UTF-8", false));
		start(request, iTaskId);
	}

	private void start(final HttpRequestBase request, final int iTaskId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResponeWrapper r = null;
				try {
					r = new HttpResponeWrapper(request, httpClient.execute(request));
				} catch (Exception e) {
					request.abort();
					inf.net_responseerror(null, String.valueOf(e.getMessage()), 0, iTaskId);
					return;
				}
				int iStatus = r.getStatusCode();
				if (iStatus >= 200 && iStatus < 300) {
					inf.net_responsesuccess(r, iTaskId);
					// A handler that failed before reading the body leaves the connection held.
					if (!r.bRead)
						request.abort();
				} else {
					inf.net_responseerror(r, r.response.getStatusLine().getReasonPhrase(),
							iStatus, iTaskId);
				}
			}
		}, "CostomHttpClient" + iTaskId);
		thread.start();
	}

	/**
	 * The request a job builds: its method and URL, headers and, for a POST, the body.
	 */
	public static class HttpUriRequestWrapper {
		private String sUrl;
		private byte[] cBody;
		private String sContentType;
		private boolean bPost;
		private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

		public void InitializeGet(String url) {
			sUrl = url;
			bPost = false;
			cBody = null;
			headers.clear();
		}

		public void InitializePost2(String url, byte[] body) {
			sUrl = url;
			bPost = true;
			cBody = body;
			headers.clear();
		}

		/** Replaces an earlier value of the same header. */
		public void SetHeader(String sName, String sValue) {
			headers.put(sName, sValue);
		}

		public void SetContentType(String sType) {
			sContentType = sType;
		}

		HttpRequestBase build() {
			HttpRequestBase request;
			if (bPost) {
				HttpPost post = new HttpPost(sUrl);
				ByteArrayEntity entity = new ByteArrayEntity(cBody != null ? cBody : new byte[0]);
				if (sContentType != null)
					entity.setContentType(sContentType);
				post.setEntity(entity);
				request = post;
			} else {
				request = new HttpGet(sUrl);
			}
			for (Map.Entry<String, String> item : headers.entrySet()) {
				request.setHeader(item.getKey(), item.getValue());
			}
			return request;
		}
	}

	/**
	 * A response whose body has not been read yet.
	 */
	public class HttpResponeWrapper {
		private final HttpRequestBase request;
		private final HttpResponse response;
		private boolean bRead = false;

		HttpResponeWrapper(HttpRequestBase request, HttpResponse response) {
			this.request = request;
			this.response = response;
		}

		public int getStatusCode() {
			return response.getStatusLine().getStatusCode();
		}

		/** The body length from the headers, -1 when the server did not say. */
		public long getContentLength() {
			HttpEntity entity = response.getEntity();
			return entity == null ? -1 : entity.getContentLength();
		}

		public Header[] getHeaders(String sName) {
			return response.getHeaders(sName);
		}

		/**
		 * Copies the body into out on the calling thread (the request's own thread), closes out
		 * when bClose is set, and then reports net_streamfinish with the body length from the
		 * headers. A failed copy (for example out closed by HttpDeal.stop) aborts the connection
		 * rather than reading the rest of the body, and reports false.
		 */
		public void GetAsynchronously(OutputStream out, boolean bClose, int iTaskId) throws IOException {
			bRead = true;
			boolean bRet = false;
			long contentLength = getContentLength();
			HttpEntity entity = response.getEntity();
			InputStream in = null;
			try {
				if (entity != null) {
					in = entity.getContent();
					byte[] buffer = new byte[8192];
					int iRead;
					while ((iRead = in.read(buffer)) != -1) {
						out.write(buffer, 0, iRead);
					}
				}
				out.flush();
				bRet = true;
			} catch (IOException e) {
				request.abort();
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bClose) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			inf.net_streamfinish(bRet, iTaskId, contentLength);
		}

		/** Drops the body so the connection goes back to the pool. */
		public void Release() throws IOException {
			bRead = true;
			HttpEntity entity = response.getEntity();
			if (entity != null)
				entity.consumeContent();
		}
	}
}
