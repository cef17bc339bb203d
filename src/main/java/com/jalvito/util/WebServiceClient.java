/*
 * Sends HTTP requests through the Apache HttpClient bundled with Android and returns the raw
 * response body as bytes. It works either on the calling thread or through an AsyncTask that
 * reports to an IWebserviceCallback. The doGet, doDelete and doPost overloads build a GET, DELETE
 * or POST request with a form-encoded, JSON or multipart body. They pass it to doRequest directly
 * or through WebserviceAsyncTask. doRequest checks connectivity, builds a new client whose
 * timeouts depend on the method, adds the auth and language headers, reads the whole body and
 * shuts the connection manager down. Overloads without an addAuthHeader argument pass true.
 */
package com.jalvito.util;

import android.os.AsyncTask;

import com.talnomex.conference.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class WebServiceClient {
	
	
	/**
	 * WebserviceAsyncTask calls one of these from onPostExecute unless the task was cancelled;
	 * some doPost overloads also call onError directly on the caller's thread when the body cannot
	 * be encoded.
	 */
	public static interface IWebserviceCallback {

		void onError(final Exception ex);

		void onResponseReceived(final byte[] response);

	}

	/**
	 * Carries request failures out of doRequest and the synchronous doPost; every construction in
	 * this class passes false for serverError.
	 */
	public static class WebServiceException extends Exception {
		private final boolean serverError;

		public WebServiceException(final String detailMessage,
				final boolean serverError) {
			super(detailMessage);
			this.serverError = serverError;
		}

		public WebServiceException(final String detailMessage, final Throwable throwable,
				final boolean serverError) {
			super(detailMessage, throwable);
			this.serverError = serverError;
		}

		public WebServiceException(final Throwable throwable, final boolean serverError) {
			super(throwable);
			this.serverError = serverError;
		}

		public boolean isServerError() {
			return serverError;
		}

	}

	/**
	 * Starts a WebserviceAsyncTask for the GET and returns it, so the caller can cancel it;
	 * cancelling aborts the request in onCancelled.
	 */
	public static AsyncTask<?, ?, ?> doGet(final String url,
			final IWebserviceCallback callback, boolean addAuthHeader) {

		final HttpGet request = new HttpGet(url);

		WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
		task.execute(request);
		return task;

	}
	

	
	/**
	 * DELETE matches neither the POST nor the GET branch in doRequest, so it runs with the 20000
	 * ms timeouts.
	 */
	public static AsyncTask<?, ?, ?> doDelete(final String url,
			final IWebserviceCallback callback, boolean addAuthHeader) {

		final HttpDelete request = new HttpDelete(url);

		WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
		task.execute(request);
		return task;

	}
	

	public static AsyncTask<?, ?, ?> doGet(final String url,
			final IWebserviceCallback callback) {
		return doGet(url, callback, true);
	}
	
	public static AsyncTask<?, ?, ?> doDelete(final String url, final IWebserviceCallback callback) {
		return doDelete(url, callback, true);
	}

	/**
	 * Runs on the calling thread. It throws ConnectException for the NO_CONNECTION status and
	 * WebServiceException for any other failure.
	 */
	public static byte[] doGet(final String url, boolean addAuthHeader) throws WebServiceException,ConnectException{

		final HttpGet request = new HttpGet(url);
		// Blocks for up to the 10000 ms GET timeouts on connecting and again on each read.
		return doRequest(request,addAuthHeader);

	}

	public static byte[] doGet(final String url) throws WebServiceException, ConnectException {
		return doGet(url, true);
	}

	/**
	 * The map becomes an application/x-www-form-urlencoded UTF-8 body through preparePostParams; a
	 * null map throws NullPointerException on the caller's thread, before any task exists.
	 */
	public static AsyncTask<?, ?, ?> doPost(final String url,
			final Map<String, String> params, final IWebserviceCallback callback, boolean addAuthHeader) {
		
		final HttpPost request = new HttpPost(url);
		
		try {
			
			request.setEntity(new UrlEncodedFormEntity(preparePostParams(params),
					HTTP.UTF_8));

		} catch (UnsupportedEncodingException e) {
			System.err.println("onerror dopost");
			callback.onError(e);
		}

		WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
		task.execute(request);
		return task;

	}

	/**
	 * Here filename is the multipart field name, not a path; the file is always labelled
	 * image/jpeg whatever it contains.
	 */
	public static AsyncTask<?, ?, ?> doPost(final String url,final File file, final String filename, final IWebserviceCallback callback, boolean addAuthHeader) {
		final HttpPost request = new HttpPost(url);

		MultipartEntity entityM = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		entityM.addPart(filename, new FileBody(file, "image/jpeg"));

		request.setEntity(entityM);

		WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
		task.execute(request);
		return task;
	}

	/**
	 * The JSON text from params.toString() is sent as a UTF-8 string body; a null params throws
	 * NullPointerException before the task is created.
	 */
	public static AsyncTask<?, ?, ?> doPost(final String url,
									final JSONObject params, final IWebserviceCallback callback, boolean addAuthHeader) {

		final HttpPost request = new HttpPost(url);

		try {

			request.setEntity(new StringEntity(params.toString(), HTTP.UTF_8));
			System.err.println(params.toString());

		} catch (UnsupportedCharsetException e) {
			callback.onError(e);
		}

		WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
		task.execute(request);
		return task;

	}

	/**
	 * Sends the map as UTF-8 text parts and the file at path filename as an image/jpeg part named
	 * "avatar".
	 */
	public static AsyncTask<?, ?, ?> doPost(final String url,
			final Map<String, String> params, String filename, final IWebserviceCallback callback, boolean addAuthHeader) {
		final HttpPost request = new HttpPost(url);

		MultipartEntity entityM = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {

			// Entries with a null key are skipped. A null value is written back into the caller's
			// map as "" through Entry.setValue, so the map must support that operation.
			for (final Map.Entry<String, String> param : params.entrySet()) {
				if(param.getKey() != null) {
					if(param.getValue() == null){
						param.setValue("");
					}
					entityM.addPart(param.getKey(), new StringBody(param
							.getValue(), Charset.forName("UTF-8")));
				}
			}

			File f = new File(filename);

			entityM.addPart("avatar", new FileBody(f, "image/jpeg"));

			request.setEntity(entityM);
		}catch (UnsupportedEncodingException e) {
			callback.onError(e);
		}

		WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
		task.execute(request);
		return task;
	}

	/**
	 * Unlike the single-file overload, keys and values are used without null checks, and both
	 * files are added without an explicit MIME type, under the fixed part names "avatar" and
	 * "thumb".
	 */
	public static AsyncTask<?, ?, ?> doPost(final String url,
			final Map<String, String> params, String filename , String thumbFilename, final IWebserviceCallback callback, boolean addAuthHeader) {
		final HttpPost request = new HttpPost(url);

		MultipartEntity entityM = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {

			for (final Map.Entry<String, String> param : params.entrySet()) {
				entityM.addPart(param.getKey(), new StringBody(param.getValue(),
						Charset.forName("UTF-8")));
			}

			File f = new File(filename);
			File thumbF = new File(thumbFilename);

			entityM.addPart("avatar", new FileBody(f));
			entityM.addPart("thumb", new FileBody(thumbF));

			request.setEntity(entityM);
		}catch (UnsupportedEncodingException e) {
			callback.onError(e);
		}

		WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
		task.execute(request);
		return task;
	}

	public static AsyncTask<?, ?, ?> doPost(final String url,
			final Map<String, String> params, final IWebserviceCallback callback) {
		return doPost(url, params, callback, true);
	}

	public static AsyncTask<?, ?, ?> doPost(final String url,
											final JSONObject params, final IWebserviceCallback callback) {
		return doPost(url, params, callback, true);
	}

	public static AsyncTask<?, ?, ?> doPost(final String url,
			final Map<String, String> params, String filename, final IWebserviceCallback callback) {
		return doPost(url, params, filename, callback, true);
	}

	public static AsyncTask<?, ?, ?> doPost(final String url,
			final Map<String, String> params, String filename, String thumbFilename, final IWebserviceCallback callback) {
		return doPost(url, params, filename, thumbFilename, callback, true);
	}

	/**
	 * Synchronous form POST; an encoding failure is wrapped as WebServiceException with
	 * serverError false, and the request runs with the 40000 ms POST timeouts.
	 */
	public static byte[] doPost(final String url,
			final Map<String, String> params,boolean addAuthHeader) throws WebServiceException,ConnectException {
		final HttpPost request = new HttpPost(url);
		try {

			request.setEntity(new UrlEncodedFormEntity(preparePostParams(params),
					HTTP.UTF_8));

		} catch (UnsupportedEncodingException e) {
			throw new WebServiceException(e, false);
		}

		return doRequest(request,addAuthHeader);
	}

	public static byte[] doPost(final String url,
			final Map<String, String> params) throws WebServiceException,ConnectException {
		return doPost(url, params, true);
	}

	/**
	 * Decodes the whole body as UTF-8; a null array throws NullPointerException.
	 */
	public static String convertResponseToString(final byte[] response)
			throws UnsupportedEncodingException {
		return new String(response, HTTP.UTF_8);
	}

	/**
	 * One pair per map entry, in the map's iteration order, so a HashMap gives no fixed field
	 * order on the wire.
	 */
	private static List<NameValuePair> preparePostParams(
			final Map<String, String> params) {
		final List<NameValuePair> nvpParams = new ArrayList<NameValuePair>();

		for (final Map.Entry<String, String> param : params.entrySet())
			nvpParams.add(new BasicNameValuePair(param.getKey(), param
					.getValue()));
		return nvpParams;
	}

	/**
	 * The same milis value is used for the connect timeout, the socket read timeout and the wait
	 * for a connection from the manager. TCP_NODELAY sends small requests without Nagle buffering.
	 */
	private static HttpParams createHttpParams(int milis) {
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				milis);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, milis);
		ConnManagerParams.setTimeout(httpParameters, milis);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);

		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

		return httpParameters;
	}

	private static byte[] doRequest(final HttpUriRequest request,
			final boolean addAuthHeader) throws WebServiceException,ConnectException {

		
		// A status of NO_CONNECTION stops the call before any client is built. The ConnectException is
		// logged and rethrown, so callers see it rather than a WebServiceException.
		if (ConnectionStatus.getConnectionStatus(App.getContext()) == ConnectionStatus.NO_CONNECTION) 
		{
		  	  try
			  {
				  throw new ConnectException("Connection error while performing HTTP request: "
							+ request.getURI());
				  		
			  }
			  catch(ConnectException e) 
			  {
				  e.printStackTrace();
				  throw e;
			  }
		}
		
		// The registry, connection manager and client are built anew on every call and shut down
		// in the finally block, so no connection is shared between requests.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
    	 schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	 schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    	 HttpParams params = null;
    	// Timeouts by method: POST gets 40000 ms, GET 10000 ms, and anything else, such as DELETE,
    	// 20000 ms.
    	if(request.getMethod().equalsIgnoreCase("POST")){
    		params = createHttpParams(40000);	
    	}else if(request.getMethod().equalsIgnoreCase("GET")){
    		params = createHttpParams(10000);
    	}else{	
    		params = createHttpParams(20000);
    	}
          
    	SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);
    	final DefaultHttpClient client = new DefaultHttpClient(cm, params);
    	 

    	// Returns 5000 ms whatever keep-alive header the server sends.
    	client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
		    @Override
		    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {                                          

		       	 
		        return 1000*5; // 5 seg
		    }
		});
		// The auth headers go on before the language header, and only when the request has no
		// Authorization header yet.
		if (addAuthHeader) {
			addAuthHeaderIfNeeded(request);
		}
		
		// Lenguaje
		addLanguageHeader(request);

		byte[] bytes = null;

		LogUtil
				.logD("REQUEST: "
						+ request.getURI());
		
		try {
			final HttpResponse response = client.execute(request);
			response.getStatusLine().getStatusCode();

			InputStream inputStream = null;
			final HttpEntity entity = response.getEntity();
			// A missing entity becomes an IOException, which the generic catch below wraps as
			// WebServiceException with serverError false.
			if (entity == null) {
				throw new IOException("HTTP response entity is null");
			}
			try {
				inputStream = entity.getContent();
				bytes = IOUtil.readBytes(inputStream);
				// The whole body is read into memory before the status is examined, so checkError
				// sees the complete bytes.
				checkError(response, bytes);
			} finally {
				// Runs even when reading or checkError throws, closing the stream and consuming
				// the entity so the connection is released.
				IOUtil.close(inputStream);
				entity.consumeContent();
			}
			
		} catch (WebServiceException ex) {
			// Rethrown unchanged rather than wrapped again, after aborting so the connection is
			// not left half-read.
			request.abort();

			LogUtil.logE(
					"Error while performing HTTP request: "
							+ request.getURI(), ex);

			throw ex;

		} catch (Exception ex) {

			// A ConnectException or timeout raised by execute lands here as well. Callers
			// therefore only see ConnectException from the status check at the top, and everything
			// else as WebServiceException.
			request.abort();

			LogUtil.logE(
					"Error while performing HTTP request: "
							+ request.getURI(), ex);

			throw new WebServiceException(ex, false);

		} finally {
			// Always releases the single connection, whether the call returned or threw.
			cm.shutdown();
		}

		return bytes;
	}

	/**
	 * A caller-set Authorization header suppresses both headers, including X-Event-Token. The
	 * stored USER_TOKEN is placed after "Basic " as it is, with no encoding here.
	 */
	private static void addAuthHeaderIfNeeded(final HttpUriRequest request) {
		// Verifico si tengo la cabecera, si existe no la vuelvo a agregar
		if (request.getHeaders("Authorization").length == 0) {
			final String userToken = PreferencesUtil
					.getString("USER_TOKEN");

			
			request.addHeader("X-Event-Token", Customization.getEventToken());
			request.addHeader("Authorization", "Basic " + userToken);

		} 
	}
	
	private static void addLanguageHeader(final HttpUriRequest request) {
        // getLanguage yields the bare language code of the current configuration, for example "en"
        // for an English locale, whatever the region.
        final Locale locale = App.getContext().getResources().getConfiguration().locale;
        final String lang = locale.getLanguage();

        request.addHeader("X-Event-Lang", lang);
        System.err.println("language: " + lang);
    }

	/**
	 * Only statuses of 400 or above other than 500 pass the test. For example, 404 decodes the
	 * body as UTF-8, while 200 and 500 skip it.
	 */
	private static void checkError(final HttpResponse response, final byte[] body)
			throws IOException, WebServiceException {
		if (response.getStatusLine().getStatusCode() >= 400
				&& response.getStatusLine().getStatusCode() != 500) {
			final String json = new String(body, HTTP.UTF_8);
		}
	}

	/**
	 * Runs doRequest off the main thread. Any exception is stored in a field because
	 * doInBackground cannot throw checked exceptions, and onPostExecute reads that field to choose
	 * the callback.
	 */
	private static class WebserviceAsyncTask extends
			AsyncTask<HttpUriRequest, Void, byte[]> {

		private final IWebserviceCallback callback;
		private final boolean addAuthHeader;
		private Exception exception;
		private HttpUriRequest request;

		public WebserviceAsyncTask(final IWebserviceCallback callback,
				final boolean addAuthHeader) {
			this.callback = callback;
			this.addAuthHeader = addAuthHeader;
		}

		@Override
		protected byte[] doInBackground(final HttpUriRequest... params) {
			byte[] response = null;
			
			// Only the first request is used; doGet, doDelete and doPost each pass exactly one.
			request = params[0];
			
			try {
				response = doRequest(request, addAuthHeader);
			} catch (Exception ex) {
				// Catches ConnectException, WebServiceException and runtime failures alike, so all
				// of them reach the callback through onError.
				exception = ex;
			}
			return response;
		}

		@Override
		protected void onPostExecute(final byte[] result) {
			if (!isCancelled()) {
				super.onPostExecute(result);
				if (exception == null) {
					// With a null callback the result or error is dropped silently.
					if (callback != null) {
						callback.onResponseReceived(result);
					}
				} else if (callback != null) {
					callback.onError(exception);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// request is still null if the task is cancelled before doInBackground stores it.
			// Otherwise abort makes a blocked execute return with an exception.
			if (request != null) {
				request.abort();
			}
		}

	}
}
