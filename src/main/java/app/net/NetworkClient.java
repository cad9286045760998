/*
 * Interface for the operations sync code needs from its environment: opening HTTP connections,
 * opening file streams by name, logging, ping tests and SNS login. DefaultNetworkClient implements
 * it.
 */
package app.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 连接管理
 * 
 */
public interface NetworkClient {

	int pingTest(Vector addrs, int port);

	/**
	 * The two int arguments are timing limits for the connection and the response.
	 */
	HttpConnection openConnection(String url, int timeout,
			int maxRespTime)
			throws IOException;

	InputStream openInputStream(String name) throws IOException;

	OutputStream openOutputStream(String name) throws FileNotFoundException;

	void log(int level, String category, Throwable exp);

	LoginResult snsLogin(String username, String pwd, String category);
}
