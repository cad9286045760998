/*
 * Wraps one HttpURLConnection per instance behind the Connection interface, and connect creates
 * and configures it. Connections of type 4 and type 1 are recorded in static lists, each guarded
 * by synchronizing on the list itself. disconnect removes an instance from both lists, and
 * disconnectAll(1) closes and clears every registered type-1 connection at once. Responses marked
 * gzip are unzipped on read, and request bodies can be gzipped on demand.
 */
package com.pelrofen.tsapp;

import android.os.Build;

import com.pelrofen.tianshu.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SEConnection implements Connection
{
	/**
	 * Only type 1 is handled; any other type does nothing. The list lock is held while each
	 * connection is closed.
	 */
	public static void disconnectAll(int type)
	{
		if (type == 1)
		{
			synchronized(sync_connections)
			{
				for(HttpURLConnection connection: sync_connections)
				{
					connection.disconnect();
				}
				sync_connections.clear();
			}
		}
	}
	
	/**
	 * Filled in connect for type 4; entries leave it only through disconnect.
	 */
	static ArrayList<HttpURLConnection> msg_connections = new ArrayList<HttpURLConnection>();
	static ArrayList<HttpURLConnection> sync_connections = new ArrayList<HttpURLConnection>();
	public SEConnection(String url, int type) throws IOException
	{
		// Uses a 60000 ms timeout when none is given.
		connect(url, 60000 ,type);
	}
	public SEConnection(String url , int content_length ,int type) throws IOException
	{
		connect(url, content_length ,type);
	}

	
	HttpURLConnection con;
	public static int HTTPS_HELL = 0;

	/**
	 * Every other method uses con, so this must run first. sdk_version is the connect and read
	 * timeout in milliseconds. setFollowRedirects is static, so redirects are turned off for every
	 * HttpURLConnection created afterwards in the process, not only this one.
	 */
	public void connect(String url , final int sdk_version ,int type)throws IOException
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
		         System.setProperty("Connection", "close");
		}else{
			System.setProperty("http.keepAlive", "false");
		}
		URL u = new URL(url);

			HttpURLConnection.setFollowRedirects(false);

	
			con = (HttpURLConnection) u.openConnection();
			
			con.setConnectTimeout(sdk_version);
			con.setReadTimeout(sdk_version);

		// Because gzip is requested here, getInputStream has to check Content-Encoding.
		con.setRequestProperty("Accept-Encoding", "default,gzip");
		

		if (type==4)
		{
			synchronized (msg_connections)
			{
				msg_connections.add(con);
			}
			
		}
		else if (type==1)
		{
			synchronized (sync_connections)
			{
				sync_connections.add(con);
			}
		}
	}
	/**
	 * Builds a TLS context from the default TrustManagerFactory, initialized with a null KeyStore
	 * so that it uses the platform trust store. Its socket factory becomes the default for later
	 * HttpsURLConnections; any failure is only printed.
	 */
	public static void trustAllHosts() {
		// Install trust managers that validate certificate chains against the platform key store
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// checks host names with the platform's host name verifier
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		// Captured once when the class is initialized, so later changes to the default verifier
		// are not seen here.
		private final HostnameVerifier platformVerifier = HttpsURLConnection
				.getDefaultHostnameVerifier();

		public boolean verify(String hostname, SSLSession session) {
			return platformVerifier.verify(hostname, session);
		}
	};
	/**
	 * Removing from both lists has no effect when con is in neither, as with types other than 1
	 * and 4.
	 */
	public void disconnect() {
		con.disconnect();
		synchronized (msg_connections)
		{
			msg_connections.remove(con);
		}
		synchronized (sync_connections)
		{
			sync_connections.remove(con);
		}
	}
	public String getHeaderField(String key)
	{
		return con.getHeaderField(key);
	}
	public int getHeaderFieldInt(String field,int Default)
	{
		return con.getHeaderFieldInt(field, Default);
	}
	public InputStream getInputStream() throws IOException
	{
		String Content_Encoding=con.getHeaderField("Content-Encoding");
		// The match is exact and case-sensitive, so only the value "gzip" is unwrapped.
		if (Content_Encoding!=null && Content_Encoding.equals("gzip"))
		{
			return new GZIPInputStream(con.getInputStream());
		}
		else
		{
			return con.getInputStream();
		}
	}
	public OutputStream getOutputStream(boolean gzip) throws IOException
	{
		if (gzip)
		{
			// The caller must close the returned stream so that the gzip trailer is written.
			return new GZIPOutputStream(con.getOutputStream());
		}
		else
		{
			return con.getOutputStream();
		}
	}
	public int getResponseCode()throws IOException
	{
		return con.getResponseCode();
	}
	public void setRequestMethod(String method)
	{
		try {
			// A ProtocolException for an unsupported method is printed and swallowed, and the
			// connection keeps its previous method.
			con.setRequestMethod(method);
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
	}
	public void setFixedLengthStreamingMode(int len)
	{
		con.setFixedLengthStreamingMode(len);
	}
	public void setChunkedStreamingMode(int chunkLength)
	{
		con.setChunkedStreamingMode(chunkLength);
	}
	public void setDoOutput(boolean b)
	{
		con.setDoOutput(b);
	}
	public void setDoInput(boolean b)
	{
		con.setDoInput(b);
	}
	public void setConnectTimeout(int t)
	{
		con.setConnectTimeout(t);
		
	}
	public void setReadTimeout(int t)
	{
		con.setReadTimeout(t);
		
	}
	public void setRequestProperty(String key,String value)
	{
		con.setRequestProperty(key, value);
	}
	
	/**
	 * Returns null when there is no error body, as HttpURLConnection.getErrorStream does.
	 */
	public InputStream getErrortream()
	{
		return con.getErrorStream();
	}
	/**
	 * setDefaultUseCaches changes the default for connections created later, not only for this
	 * one.
	 */
	public void setDefaultUseCaches(boolean b) {
		con.setDefaultUseCaches(b);
	}
}
