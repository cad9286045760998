/*
 * Default NetworkClient built on java.net. HTTP connections are HttpURLConnection wrappers, file
 * input goes through FileCryptUtil and file output is a plain FileOutputStream. pingTest returns 0
 * and snsLogin returns null. Each HttpConnectionImpl opens its URL connection in its constructor,
 * so callers can use the setters right after openConnection and before the request is sent. The
 * wrapper's setters do nothing when no connection object exists.
 */
package app.net;

import com.pelrofen.encryptfile.FileCryptUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * 默认的连接管理类
 * 
 */
public class DefaultNetworkClient implements NetworkClient {

	public DefaultNetworkClient() {
	}

	@Override
    public void log(int level, String category, Throwable exp) {
		// Prints the category followed by the exception message to standard output; level plays no
		// part.
		System.out.println(category + (exp != null ? exp.getMessage() : ""));

	}

	@Override
    public HttpConnection openConnection(String url, int connTime,
			int respTime) throws IOException {
		return new HttpConnectionImpl(url, connTime, respTime);
	}

	@Override
    public InputStream openInputStream(String name) throws IOException {
		return FileCryptUtil.getCorrectInputStream(name);
	}

	@Override
    public OutputStream openOutputStream(String name)
			throws FileNotFoundException {
		return new FileOutputStream(name);
	}

	@Override
    public int pingTest(Vector addrs, int port) {
		// Returns 0 whatever addresses and port are passed.
		return 0;
	}

	static class HttpConnectionImpl implements HttpConnection {

		HttpURLConnection c;

		public HttpConnectionImpl(String url, int connTime, int respTime)
				throws IOException {
			connect(url, connTime, respTime);
		}

		@Override
        public void connect(String url, int connTime, int respTime)
				throws IOException {
			// openConnection only creates the connection object, and HttpURLConnection sends
			// nothing until a stream or the response code is requested; request properties, method
			// and timeouts must be set before that.
			URL u = new URL(url);
			c = (HttpURLConnection) u.openConnection();
		}

		@Override
        public void disconnect() {

			if (c != null) {
				c.disconnect();
			}

		}

		@Override
        public InputStream getErrortream() {
			if (c != null) {
				return c.getErrorStream();
			}
			return null;
		}

		@Override
        public String getHeaderField(String key) {
			if (c != null) {
				return c.getHeaderField(key);
			}
			return null;
		}

		@Override
        public int getHeaderFieldInt(String key, int defaultValue) {
			if (c != null) {
				return c.getHeaderFieldInt(key, defaultValue);
			}
			// Returns 0 rather than defaultValue when no connection exists.
			return 0;
		}

		@Override
        public InputStream getInputStream() throws IOException {
			if (c != null) {
				return c.getInputStream();
			}
			return null;
		}

		@Override
        public OutputStream getOutputStream(boolean append) throws IOException {
			// The append argument is not used; HttpURLConnection needs setDoOutput(true) before it
			// hands out an output stream.
			if (c != null) {
				return c.getOutputStream();
			}
			return null;
		}

		@Override
        public int getResponseCode() throws IOException {
			if (c != null) {
				// Calling this sends the request if it has not been sent yet, and it blocks until
				// the status line arrives.
				return c.getResponseCode();
			}
			return 0;
		}

		@Override
        public void setChunkedStreamingMode(int chunklen) {
			if (c != null) {
				c.setChunkedStreamingMode(chunklen);
			}
		}

		@Override
        public void setConnectTimeout(int timeoutMillis) {
			if (c != null) {
				c.setConnectTimeout(timeoutMillis);
			}
		}

		@Override
        public void setDefaultUseCaches(boolean newValue) {
			if (c != null) {
				c.setDefaultUseCaches(newValue);
			}

		}

		@Override
        public void setDoInput(boolean newValue) {
			if (c != null) {
				c.setDoInput(newValue);
			}
		}

		@Override
        public void setDoOutput(boolean newValue) {
			if (c != null) {
				c.setDoOutput(newValue);
			}

		}

		@Override
        public void setFixedLengthStreamingMode(int contentLength) {
			if (c != null) {
				c.setFixedLengthStreamingMode(contentLength);
			}

		}

		@Override
        public void setReadTimeout(int timeoutMillis) {
			if (c != null) {
				c.setReadTimeout(timeoutMillis);
			}

		}

		@Override
        public void setRequestMethod(String method) {
			// HttpURLConnection throws ProtocolException for an unknown method or for one set
			// after connecting; that exception is printed and dropped, and the previous method
			// stays.
			try {
				if (c != null) {
					c.setRequestMethod(method);
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
		}

		@Override
        public void setRequestProperty(String field, String newValue) {
			if (c != null) {
				c.setRequestProperty(field, newValue);
			}
		}

	}

	@Override
    public LoginResult snsLogin(String uuid, String pid, String category) {
		// Returns null for any arguments.
		return null;
	}

}
