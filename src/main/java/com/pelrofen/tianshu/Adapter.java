/*
 * Declares the operations an implementation must supply: opening connections and streams by URL,
 * logging, a ping test over a Vector of addresses, and social-network login that returns an
 * SnsAccessInfo.
 */
package com.pelrofen.tianshu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public interface Adapter {
	public Connection openConnection(String url, int timeout, int mode)throws IOException;
	public InputStream openInputStream(String url)throws IOException;
	public OutputStream openOutputStream(String url)throws IOException;
	public void log(int level, String tag, Throwable e);
	public int pingTest(Vector ips, int time);
	public SnsAccessInfo snsLogin(String username, String password, String sns);
}
