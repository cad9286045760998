package com.pelrofen.tianshu.base;

import com.pelrofen.tianshu.TianShuAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

public abstract class BaseAPI {

	/**
	 * Default success response's status code is 200.
	 */
	public static final int CODE_OK_200 = 200;
	public static final int CODE_ERROR_406 = 406;

	public static final int CODE_ERROR_UNKNOW_406 = -111;

	public static final int CODE_ERROR_UNKNOWN_HOST = -112;

	public static final int CODE_ERROR_OPENCONN = -200;

	/** Header's error field which belongs to API's biz */
	private static final String HEADER_ERROR_CODE = "X-IS-Error-Code";
	/** Header's progress id field which belongs to API's biz */
	private static final String HEADER_PROGRESS_ID = "X-IS-Progress-ID";

	public String TAG = "BaseAPI";
	
	private static final int DEFAULT_TIMEOUT = 12000;

	/** Open a connection */
	private HttpURLConnection openConnection(String urlString, int timeout) throws IOException {

		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(timeout==0?DEFAULT_TIMEOUT:timeout);

		return connection;
	}

	public abstract String getAPI(int type);

	/** The token of the API's session; none by default. */
	public String getToken() {
		return null;
	}

	/**
	 * Invoked with the server's error code of a 406 response.
	 */
	public abstract void onFatalError(int code_406_type);

	public abstract static class Ope {

		/**
		 * After connection is open and before response is get.
		 * 
		 * @param connection
		 * @throws PostException
		 *             Any post error will throw the exp.
		 */
		public void post(HttpURLConnection connection) throws PostException {

		}

		/** Deal with a 200 response */
		public abstract void onResponseOk(HttpURLConnection connection, int code)
				throws BaseException;
	}

	/** The callback form RalreZa uses: an Ope whose post writes without a checked error. */
	public abstract static class HttpCallback extends Ope {
		@Override
		public void post(HttpURLConnection connection) {
		}
	}

	/** Reads the whole response body as UTF-8 text and closes the stream. */
	public static String readResponse(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public void operation(String args, Ope ope, int type, int timeout)
			throws BaseException {
		operation(args, ope, type, timeout, true);
	}
	
	public void operation(String args, Ope ope, int type, int timeout, boolean handler_error) throws BaseException {

		String base_url = getAPI(type);

		HttpURLConnection connection = null;

		try {
			connection = openConnection(base_url + args, timeout);

			// The query may carry tokens or password hashes, so it is not logged
			String path = args;
			if (path != null && path.indexOf('?') >= 0)
				path = path.substring(0, path.indexOf('?'));
			debug(TAG, "connect to:" + base_url + path);

			if (ope != null)
				ope.post(connection);

			int code = connection.getResponseCode();
			debug(TAG, "ResponseCode: " + code);

			if (code == CODE_OK_200) {
				if (ope != null)
					ope.onResponseOk(connection, code);

			} else if (code == CODE_ERROR_406) {

				int error_code = connection.getHeaderFieldInt(
						HEADER_ERROR_CODE, CODE_ERROR_UNKNOW_406);

				debug(TAG, "ResponseCode(406):" + error_code);
				if(handler_error)
					onFatalError(error_code);
				if (error_code == 290)
					throw new MobileLoginDeviceTooMuchException(error_code,
							connection.getHeaderFieldInt("X-IS-Device-Max-Online-Count", 0));
				throw new BaseException(error_code);
			} else
				throw new BaseException(code);

		} catch (UnknownHostException e) {
			throw new BaseException(CODE_ERROR_UNKNOWN_HOST, e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new BaseException(CODE_ERROR_OPENCONN, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	public void debug(String tag, String content) {
		TianShuAPI.logd(tag + " " + content);
	}

	public static String byteHEX(byte ib) {
		char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		char[] ob = new char[2];
		ob[0] = Digit[(ib >>> 4) & 0X0f];
		ob[1] = Digit[ib & 0X0F];
		String s = new String(ob);
		return s;
	}

	public static String toMD516(String contents) {
		String result = contents;
		try {
			MessageDigest md = MessageDigest
					.getInstance("MD5");
			md.update(contents.getBytes("utf-8"));
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 16; i++)
				sb.append(byteHEX(digest[i]));

			result = sb.toString();
			result = result.substring(0, 16);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
