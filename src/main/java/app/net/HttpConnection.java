/*
 * Interface over an HTTP connection so that network code can depend on it instead of a concrete
 * class; DefaultNetworkClient supplies an HttpURLConnection-based implementation. Callers
 * configure the request with the setters, then read the response code, headers and streams, and
 * call disconnect when done.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HttpConnection接口
 * 
 */
public interface HttpConnection {

	/**
	 * Header names for response compression and for the encodings a client accepts, shared by
	 * implementations and callers.
	 */
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

	public void connect(String url, int connTime, int respTime)
			throws IOException;

	public void disconnect();

	public InputStream getErrortream();

	public String getHeaderField(String key);

	public int getHeaderFieldInt(String key, int defaultValue);

	public InputStream getInputStream() throws IOException;

	/**
	 * The meaning of append is left to implementations; the default one does not use it.
	 */
	public OutputStream getOutputStream(boolean append) throws IOException;

	public int getResponseCode() throws IOException;

	public void setChunkedStreamingMode(int chunklen);

	public void setConnectTimeout(int timeoutMillis);

	public void setDefaultUseCaches(boolean newValue);

	public void setDoInput(boolean newValue);

	public void setDoOutput(boolean newValue);

	public void setFixedLengthStreamingMode(int contentLength);

	public void setReadTimeout(int timeoutMillis);

	public void setRequestMethod(String method);

	public void setRequestProperty(String field, String newValue);
}
