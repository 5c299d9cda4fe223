/*
 * Sends one HTTP request per AsyncTask and hands the response text back on the UI thread.
 * Constructors store the URL, headers, files and form parts and register the task in a shared
 * list. doInBackground builds a fresh client, then either streams a multipart POST with upload
 * progress or sends a GET or url-encoded POST, optionally passing values through MeChatApp's
 * cookiess calls. parseData post-processes the body, and onPostExecute delivers it through
 * CallBackMsg and unregisters the task.
 */
package com.ixvidex.network;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The execute argument type is never read; results come only through the CallBack and CallBackMsg
 * listeners set before execute.
 */
public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String> {

	/**
	 * Static and shared by all tasks; it only feeds worker thread names.
	 */
	private static int iCount = 0;
	private int iType;
	private String url;
	private Object userObj;
	private String[] files;
	private FormBodyPart[] parts;
	private CallBackMsg mCallBackMsg;
	private CallBack mCallBack;

	private String encode = "UTF-8";
	private long totalSize;

	private String sFileNameType = "upload";
	/**
	 * Despite the one constructor's parameter name, every entry is sent as a request header, not
	 * as a form field.
	 */
	private HashMap<String, String> pHashMap;
	/**
	 * Every constructor adds its instance here, and onPostExecute removes it.
	 */
	public static ArrayList<HttpMultipartPost> lsPosTasks = new ArrayList<HttpMultipartPost>();
	/**
	 * Picks the request shape in doInBackground: true selects the GET or url-encoded POST path,
	 * false the multipart path. Only the first constructor sets it true.
	 */
	private boolean bNormal = false;
	
	int iTimeOunt = (20 * 1000); // 默认20s
	
	/**
	 * Form constructor: parts become name=value pairs, so each part's body must be a StringBody or
	 * the cast in doInBackground fails.
	 */
	public HttpMultipartPost(String url, Object userObj, HashMap<String, String> pHashMap, FormBodyPart... parts) {
		this.url = url;
		this.userObj = userObj;
		this.pHashMap = pHashMap;
		this.parts = parts;
		bNormal = true;
		lsPosTasks.add(this);
	}

	public Object getUserParam() {
		return userObj;
	}

	/**
	 * Upload constructor whose map supplies headers only; a null or empty fileEncode falls back to
	 * UTF-8 for the multipart charset.
	 */
	public HttpMultipartPost(String url, Object userObj, String[] files, String fileEncode, HashMap<String, String> parts) {
		this.url = url;
		this.files = files;
		this.pHashMap = parts;
		this.userObj = userObj;
		encode = TextUtils.isEmpty(fileEncode) ? "UTF-8" : fileEncode;
		bNormal = false;
		lsPosTasks.add(this);
	}

	/**
	 * Same as the plain upload constructor, with a longer timeout value when isLong is true.
	 */
	public HttpMultipartPost(String url, Object userObj, String[] files, String fileEncode, boolean isLong, FormBodyPart... parts) {
		this.url = url;
		this.files = files;
		this.parts = parts;
		this.userObj = userObj;
		encode = TextUtils.isEmpty(fileEncode) ? "UTF-8" : fileEncode;
		if(isLong)
			iTimeOunt = (60 * 3 * 1000); // 3分钟
		bNormal = false;
		lsPosTasks.add(this);
	}
	
	public HttpMultipartPost(String url, Object userObj, String[] files, String fileEncode, FormBodyPart... parts) {
		this.url = url;
		this.files = files;
		this.parts = parts;
		this.userObj = userObj;
		encode = TextUtils.isEmpty(fileEncode) ? "UTF-8" : fileEncode;
		bNormal = false;
		lsPosTasks.add(this);
	}

	/**
	 * Sets the part name under which every file is added; call it before execute, since
	 * doInBackground reads it.
	 */
	public void setFileNameType(String sType) {
		sFileNameType = sType;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the calling thread inside execute(), so a URL that is not http or https throws
		// there and no background work starts.
		if (!URLUtil.isNetworkUrl(url))
			throw new IllegalArgumentException("unvalid url for post!");
	}

	@Override
	protected String doInBackground(HttpResponse... arg0) {
		HttpResponse resp = null;
		// Names the worker thread after the running count, so the third task started becomes
		// "HttpMultipartPost3".
		iCount++;
		Thread.currentThread().setName("HttpMultipartPost" + String.valueOf(iCount));
		HttpClient httpClient = null;
		String sCookiess = null;
		try {
			httpClient = InitializeAcceptAll();
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
		// Any setup failure above leaves the client null, so the task ends with a null result
		// passed to CallBackMsg.
		if (httpClient == null)
			return null;
		// With cookiess disabled, every request takes the multipart path, including tasks built
		// with the form constructor.
		if(!MeChatApp.mInstance.bUseCookiess)
			bNormal = false;
		try {

			if (bNormal == false) {
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(url);

				CustomMultiPartEntity multiPartContent = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(encode), new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Percentage of bytes written so far against the length measured before
						// sending; 512 of 2048 bytes publishes 25.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});

				if (files != null) {
					for (String file : files) {
						// Each file's MIME type comes from its extension, so "photo.jpg" maps to
						// the platform's JPEG type and unknown extensions use
						// application/octet-stream.
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String ext = MimeTypeMap.getFileExtensionFromUrl(file);
						String mineType = mime.getMimeTypeFromExtension(ext);
						if (mineType == null || mineType.trim() == "") {
							mineType = "application/octet-stream";
						}
						multiPartContent.addPart(sFileNameType, new FileBody(new File(file), mineType));
					}
				}

				if (MeChatApp.mInstance.bUseCookiess){
					// The index read here must also be passed to jni_request_cookiess for every
					// part, so both calls refer to the same cookiess slot.
					int index = MeChatApp.mInstance.jni_get_cookiessIndex();
					String sPublicCookiess = MeChatApp.mInstance.jni_get_cookiess(index);
					sCookiess = sPublicCookiess;
					if (parts != null) {
						for (FormBodyPart part : parts) {
							ContentBody body = part.getBody();
							if (body instanceof StringBody) {
								String sName = part.getName();
								String sString = ((StringBody) body).getSrc();
								
								String sRespString = MeChatApp.mInstance.jni_request_cookiess(index, sString);
								// A null result drops that field from the request rather than
								// sending the original value.
								if (sRespString != null)
									multiPartContent.addPart(new FormBodyPart(sName, new StringBody(sRespString)));
							} else {
								multiPartContent.addPart(part);
							}
						}
					}
				} else {
					if (parts != null) {
						for (FormBodyPart part : parts) {
							multiPartContent.addPart(part);
						}
					}
				}

				if (pHashMap != null) {
					for (Map.Entry<String, String> item : pHashMap.entrySet()) {
						httpPost.setHeader(item.getKey(), item.getValue());
					}
				}

				// Must be measured before execute, because the progress listener divides by it
				// while the body is written.
				totalSize = multiPartContent.getContentLength();

				httpPost.setEntity(multiPartContent);

				// Set after the map headers, so a "User-Agent" entry in pHashMap is replaced here.
				httpPost.setHeader("User-Agent", "imes");
				if (sCookiess != null) {
					httpPost.setHeader("coookiess", sCookiess);
					// The header copies the value first, so it is released only after being
					// attached.
					MeChatApp.mInstance.jni_release_cookiess(sCookiess);
				}

				resp = httpClient.execute(httpPost, localContext);
				// Reads the cookiess header, which getCookiess returns only on a 200 response, so
				// other statuses reach parseData with a null key.
				sCookiess = getCookiess(resp);

				HttpEntity findata = resp.getEntity();
				if (findata == null) return null;
				String response = EntityUtils.toString(findata);

				resp.getEntity().consumeContent();
				return parseData(sCookiess, response);
			} else {
				String sUrl;
				String sParm;
				// Parts are joined in order, so parts a="1" and b="2" produce "a=1&b=2" against
				// the unchanged URL.
				if (parts != null) {
					sUrl = url;
					StringBuilder sbNew = new StringBuilder();
					boolean first = true;
					for (FormBodyPart part : parts) {
						StringBody body = (StringBody) part.getBody();
						String sName = part.getName();
						String sValue = body.getSrc();

						if (first == true)
							sbNew.append(sName).append("=").append(sValue);
						else
							sbNew.append("&").append(sName).append("=").append(sValue);

						first = false;
					}
					sParm = sbNew.toString();
				} else {
					int iIndex = url.indexOf("?");
					if (iIndex > -1) {
						sParm = url.substring(iIndex + 1);
						sUrl = url.substring(0, iIndex);
					} else {
						sParm = "";
						sUrl = url;
					}
				}
				
				// No parameters means a GET; any parameters go as a form-urlencoded POST body
				// instead.
				if(TextUtils.isEmpty(sParm)) {
					HttpRequestBase request = new HttpGet(sUrl);
					// Set before the map headers here, so a pHashMap "User-Agent" entry overrides
					// it on GET requests.
					request.setHeader("User-Agent", "imes");
					
					if (pHashMap != null) {
						for (Map.Entry<String, String> item : pHashMap.entrySet()) {
							request.setHeader(item.getKey(), item.getValue());
						}
					}
					resp = httpClient.execute(request);
					sCookiess = getCookiess(resp);
					HttpEntity findata = resp.getEntity();
					if (findata == null) return null;
					String response = EntityUtils.toString(findata);
					resp.getEntity().consumeContent();
					return parseData(sCookiess, response);
				} else {
					byte[] cParmBuf;
					if (MeChatApp.mInstance.bUseCookiess) {
						int index = MeChatApp.mInstance.jni_get_cookiessIndex();
						String sPublicCookiess = MeChatApp.mInstance.jni_get_cookiess(index);
						sCookiess = sPublicCookiess;
						String sRespString = MeChatApp.mInstance.jni_request_cookiess(index, sParm);
						// The body sent is the transformed string from jni_request_cookiess, not
						// the raw parameters.
						cParmBuf = sRespString.getBytes("utf8");
					} else {
						cParmBuf = sParm.getBytes("utf8");
					}
					
					HttpPost httpPost = new HttpPost(sUrl);
					if (pHashMap != null) {
						for (Map.Entry<String, String> item : pHashMap.entrySet()) {
							httpPost.setHeader(item.getKey(), item.getValue());
						}
					}
					httpPost.setHeader("User-Agent", "imes");
					AbstractHttpEntity entity = new ByteArrayEntity(cParmBuf);
					httpPost.setEntity(entity);
					entity.setContentType("application/x-www-form-urlencoded");
					if (sCookiess != null) {
						httpPost.setHeader("coookiess", sCookiess);
						MeChatApp.mInstance.jni_release_cookiess(sCookiess);
					}

					resp = httpClient.execute(httpPost);
					HttpEntity findata = resp.getEntity();
					if (findata == null) return null;
					String response = EntityUtils.toString(findata);
					sCookiess = getCookiess(resp);
					if (resp != null) {
						resp.getEntity().consumeContent();
					}

					return parseData(sCookiess, response);
				}
			}

		} catch (IOException e) {
			// Drains the response body, if a response arrived, before the connection manager is
			// shut down in finally.
			if (resp != null) {
				try {
					resp.getEntity().consumeContent();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		} finally {
			// Each task owns its client, so shutting down its connection manager here releases
			// every pooled connection after the single request.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Returns the first "coookiess" header value only for status 200; any other status, a missing
	 * header or a null response yields null.
	 */
	private String getCookiess(HttpResponse response) {
		if (response != null) {
			if (response.getStatusLine().getStatusCode() == 200) {
				Header[] mHeader = response.getHeaders("coookiess");
				if (mHeader != null && mHeader.length > 0)
					return mHeader[0].getValue();
			}
		}
		return null;
	}

	/**
	 * The body is replaced by jni_parse_cookiess output only when both key and body are non-empty
	 * and cookiess is enabled; otherwise it is returned unchanged. When both are empty, the log
	 * names the key.
	 */
	private String parseData(String sCoookiessKey, String sParam) {
		if (!TextUtils.isEmpty(sCoookiessKey) && !TextUtils.isEmpty(sParam)) {
			if (MeChatApp.mInstance.bUseCookiess) {
				String sNewData = MeChatApp.mInstance.jni_parse_cookiess(sCoookiessKey, sParam);
				if (TextUtils.isEmpty(sNewData))
					Common.LogEx("post parseData sNewData null null");
				else
					Common.LogEx("post parseData sNewData:" + sNewData);
				// The replacement is used even when empty, so an empty jni result makes the task's
				// result empty too.
				sParam = sNewData;
			}
		} else {
			if (TextUtils.isEmpty(sCoookiessKey))
				Common.LogEx("post parseData sCoookiessKey null null");
			else
				Common.LogEx("post parseData sParam null null");
		}
		return sParam;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread for each publishProgress call; only the first value is forwarded,
		// tagged with iType and userObj.
		if (mCallBack != null)
			mCallBack.update(iType, progress[0], userObj);
	}

	@Override
	protected void onPostExecute(String result) {
		if (mCallBackMsg != null)
			mCallBackMsg.msg(iType, result, userObj);
		// Unregisters after the callback, so the callback still sees this task in lsPosTasks.
		lsPosTasks.remove(this);
	}

	public void setType(int _iType) {
		iType = _iType;
	}

	public void setCallBack(CallBack _mCallBack) {
		mCallBack = _mCallBack;
	}

	public void setCallBackMsg(CallBackMsg _mCallBackMsg) {
		mCallBackMsg = _mCallBackMsg;
	}

	
	public static interface CallBack {
		void update(int iType, Integer progress, Object userObj);
	}

	public static interface CallBackMsg {
		void msg(int iType, String result, Object userObj);
	}

	private static final int maxConnectionToRoute = 10;

	/**
	 * Builds a pooled client with http on port 80 and https on 443 through the given factory, at
	 * most 10 connections per route.
	 */
	private DefaultHttpClient initializeShared(SSLSocketFactory _sslFctory) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", _sslFctory, 443));

		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
			@Override
			public int getMaxForRoute(HttpRoute route) {
				return maxConnectionToRoute;
			}
		});
		// Waits at most 100 ms for a free pooled connection before the request fails.
		ConnManagerParams.setTimeout(params, 100);
		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
		// Zero retries, and no resending of requests already sent, so each failure surfaces once
		// as an IOException.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		return httpClient;
	}

	public DefaultHttpClient InitializeAcceptAll() throws KeyManagementException, NoSuchAlgorithmException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// A null keystore makes the factory in NaiveTrustManager load the platform's default trust
		// store.
		TrustManager tm[] = { new NaiveTrustManager(null) };

		SSLContext context = SSLContext.getInstance("TLS");
		// An empty KeyManager array means no client certificate is offered during the TLS
		// handshake.
		context.init(new KeyManager[0], tm, new SecureRandom());
		// Wrap the JSSE socket factory in the Apache SSLSocketFactory via its constructor
		Constructor<SSLSocketFactory> sslCtor = SSLSocketFactory.class.getConstructor(javax.net.ssl.SSLSocketFactory.class);
		SSLSocketFactory ssl = sslCtor.newInstance(context.getSocketFactory());
		// The reflection exceptions declared above all come from that constructor lookup and call,
		// and doInBackground catches each one.
		return initializeShared(ssl);
	}

	private static class NaiveTrustManager implements X509TrustManager {
		private X509TrustManager standardTrustManager = null;

		/**
		 * Takes the first trust manager from the default-algorithm factory; if the factory throws,
		 * the error is only printed and standardTrustManager stays null.
		 */
		public NaiveTrustManager(KeyStore keystore) {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(keystore);
				TrustManager[] trustmanagers = factory.getTrustManagers();
				if (trustmanagers.length == 0)
					throw new NoSuchAlgorithmException("no trust manager found");
				this.standardTrustManager = (X509TrustManager) trustmanagers[0];
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			return;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			// Each check is passed unchanged to the trust manager chosen in the constructor, so
			// its verdict and exceptions apply directly.
			this.standardTrustManager.checkClientTrusted(certificates, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			this.standardTrustManager.checkServerTrusted(certificates, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returns whatever issuer list the chosen trust manager reports.
			return this.standardTrustManager.getAcceptedIssuers();
		}

	}
}
