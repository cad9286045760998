/*
 * Implements com.pelrofen.tianshu's Adapter. It writes files through
 * ISEncryptFile.FileOutputStream, reads them with a plain FileInputStream and opens SEConnection
 * HTTP connections. It also runs a parallel ping to choose the fastest server, routes numbered log
 * levels into Log4A and performs a password-grant OAuth login against the Weibo token endpoint.
 */
package com.pelrofen.tsapp;

import android.util.Log;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.snslogin.HttpsUtil;
import com.pelrofen.tianshu.Adapter;
import com.pelrofen.tianshu.Connection;
import com.pelrofen.tianshu.SnsAccessInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SEAdapter implements Adapter
{
	Logger logger = Log4A.getLogger("SEAdapter");
	public SEAdapter() {
		// Turns off HTTP keep-alive process-wide as soon as an instance is built, so later
		// connections are not reused between requests.
		System.setProperty("http.keepAlive", "false");
	}
	public OutputStream openOutputStream(String path)throws IOException
	{
		return new ISEncryptFile.FileOutputStream(path);
	}
	public InputStream openInputStream(String path)throws IOException
	{
		return new FileInputStream(path);
	}
	
	@Override
	public Connection openConnection(String url,int sdk_version,int type) throws IOException {
		// The sdk_version argument reaches SEConnection.connect, where it becomes both the connect
		// and the read timeout.
		return new SEConnection(url,sdk_version,type);
	}
	@Override
	public int pingTest(Vector urls, int timeout) {
		
		return pingTests(urls, timeout);
		
	}
	/**
	 * Pings every URL, with "/ping" appended, on its own thread, waits for all of them and returns
	 * the index of the fastest HTTP 200 reply. Null or empty input returns -1. If no URL answers
	 * 200, every slot stays Integer.MAX_VALUE, none beats tm, and 0 is returned. Example: times
	 * {MAX, 120, 80} give index 2.
	 */
	public static int pingTests(List<String> urls, int timeout) {
		int tm = 2147482647;
		int min_index = -1;
		if (urls==null) {
			return min_index;
		}
		
		int size = urls.size();
		
		if (size<1) {
			return min_index;
		}
		int result[] = new int[size];
		Thread threads[] = new Thread[size];
		
		for (int i=0 ; i<size ; i++) {
			String url = urls.get(i)+ "/ping";
			final String _url=url;
			final int k=i;
			result[k]=Integer.MAX_VALUE;
			// The timeout is reused as both the connect and the read timeout, in milliseconds.
			final int sdk_version=timeout;

			Thread t=  new Thread(new Runnable() {
				public void run() {
					long start = System.currentTimeMillis();
					try {
						URL u = new URL(_url);
					
						HttpURLConnection con = (HttpURLConnection) u
								.openConnection();
						try {
						con.setReadTimeout(sdk_version);
						con.setConnectTimeout(sdk_version);
						// Only a 200 response records the elapsed milliseconds; other status codes
						// and exceptions leave the slot at Integer.MAX_VALUE.
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
							long end = System.currentTimeMillis();
							end -= start;
							result[k]=(int) end;
						}
						} finally {
						con.disconnect();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					CardUtils.error("SEAdapter","pingTest "+_url+"("+result[k]+")");

				}
			});
			t.start();
			threads[i] = t;
		
			// after the last ping thread is started, all ping threads are waited for
			if (i == size-1) {
				for (Thread pt : threads) {
				try {

					pt.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}
			}
		}
		for (int i=0 ; i<size ; i++) {
			if (result[i]<tm) {
				tm = result[i];
				min_index = i;
			}
		}
		CardUtils.debug("SEAdapter","pingTest "+min_index);
		return min_index < 0 ? 0 : min_index;
	}
	/**
	 * Levels 1, 2 and 3 map to debug, info and error; any other level is dropped.
	 */
	public void log(int level, String tag, Throwable err) {
		switch(level) {
		case 1:
			logger.debug("TianShuAPI", tag, err);
			break;
		case 2:
			logger.info("TianShuAPI", tag, err);
			break;
		case 3:
			logger.error("TianShuAPI", tag, err);
			break;
		}
	}
	/**
	 * Only "weibo.com" is handled; any other site, a non-200 status or any exception returns null.
	 * The expiry is the current time plus remind_in seconds, e.g. remind_in 3600 gives now +
	 * 3,600,000 ms.
	 */
	public SnsAccessInfo snsLogin(String site, String userName, String password) {
		if (site.equals("weibo.com")) {
			String APP_ID = "YOUR_APP_ID";
			String APP_KEY = "YOUR_APP_SECRET";
			String authorize_url = "https://api.weibo.com/oauth2/access_token";

			HttpClient httpclient = HttpsUtil.getNewHttpClient();
			HttpPost postMethod = new HttpPost(authorize_url);
			List <NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("client_id", APP_ID));
			params.add(new BasicNameValuePair("client_secret", APP_KEY));
			params.add(new BasicNameValuePair("grant_type", "password"));
			params.add(new BasicNameValuePair("username", userName));
			params.add(new BasicNameValuePair("password", password));

			try {
				postMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				HttpResponse httpResponse = httpclient.execute(postMethod);
				int code = httpResponse.getStatusLine().getStatusCode();
				Log.i("DEBUG", "result: " + code);
				if (code == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					JSONObject json = new JSONObject(strResult);
					String token = json.getString("access_token");
					String uid = json.getString("uid");
					long expiredTime = System.currentTimeMillis() + json.getLong("remind_in") * 1000L;
					return new SnsAccessInfo(token, uid, expiredTime);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return null;
	}
}
