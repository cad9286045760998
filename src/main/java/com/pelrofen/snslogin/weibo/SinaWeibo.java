/*
 * Signs a user in to Weibo through the OAuth2 token flow shown in a WebView dialog, then calls the
 * Weibo REST API with the token it obtained. authorize builds the authorize URL, shows a spinner
 * and starts loading; WeiboClient shows the dialog once the login page finishes and catches the
 * redirect to redirect_url. onReceivedCallbackUrl turns that redirect's fragment into mAccessInfo
 * and reports to mCallback. Every API method except getProfile reads the token from the shared
 * mAccessInfo, so it depends on a completed login. Each request runs on the calling thread with a
 * new HttpClient.
 */
package com.pelrofen.snslogin.weibo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.pelrofen.snslogin.AccessInfo;
import com.pelrofen.snslogin.HttpsUtil;
import com.pelrofen.snslogin.Profile;
import com.pelrofen.snslogin.R;
import com.pelrofen.snslogin.SnsLogin;
import com.pelrofen.snslogin.Util;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The Class SinaWeibo.
 */
public class SinaWeibo extends SnsLogin{
	public static final String TAG="SinaWeibo";

	/**
	 * Sent as the client_id query parameter of the authorize URL; the two-argument constructor
	 * replaces it.
	 */
	private String client_id = "YOUR_WEIBO_CLIENT_ID";
	/**
	 * Used twice: URL-encoded inside the authorize URL, and raw as the prefix onPageStarted
	 * matches, so the two uses must stay identical.
	 */
	private String redirect_url = "http://www.login.example/index.php?option=member.action&command=login_oauth&type=sinaweibo_transit";

	/** The m callback. */
	SnsLogin.LoginCallback mCallback;
	/**
	 * Created anew on each authorize call and dismissed by the first onPageFinished, whatever page
	 * that is.
	 */
	private ProgressDialog mProgress;
	
	/**
	 * Makes onPageFinished show the dialog at most once per authorize call; authorize resets it.
	 */
	private boolean mAuthDialogShowed = false;
	/**
	 * Set once the redirect is seen; it then blocks further navigation in shouldOverrideUrlLoading
	 * and any second callback.
	 */
	private boolean mAuthCallbackReceived = false;
	
	/**
	 * parseToken only sets the keys present in a response, so a field missing from a later login
	 * keeps its earlier value here.
	 */
	AccessInfo mAccessInfo = new AccessInfo();
	
	/**
	 * Instantiates a new sina weibo.
	 */
	public SinaWeibo() {
	}
	
	/**
	 * Instantiates a new sina weibo.
	 *
	 * @param clientId the client id
	 * @param redirectUrl the redirect url
	 */
	public SinaWeibo(String clientId, String redirectUrl) {
		// The values are stored as given; a null redirectUrl would make URLEncoder.encode throw in
		// authorize.
		client_id = clientId;
		redirect_url = redirectUrl;
	}
		
	/* (non-Javadoc)
	 * @see com.pelrofen.snslogin.SnsLogin#authorize(android.app.Activity, java.lang.String[], int, com.pelrofen.snslogin.SnsLogin.LoginCallback)
	 */
	@Override
	public void authorize(Activity activity, String[] scope, int activityCode, final LoginCallback listener) {
		// A later authorize call replaces this listener, so only the newest caller hears the
		// result.
		mCallback = listener;
		// Both flags are reset so a second login on the same instance shows the dialog again and
		// accepts a new redirect.
		mAuthDialogShowed = false;
		mAuthCallbackReceived = false;
		// response_type=token asks for the token in the redirect's fragment rather than its query,
		// which is why onReceivedCallbackUrl reads after '#'.
		String authorize_url = "https://api.weibo.com/oauth2/authorize?"
			+"client_id="+client_id
			+"&response_type=token&redirect_uri="+URLEncoder.encode(redirect_url)
			+"&display=mobile";
		// The minimum heights keep the view and its frame from collapsing before any content has
		// loaded.
		final WebView webView = new WebView(activity);
        webView.setMinimumHeight(300);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(webView);
        frame.setMinimumHeight(400);
		
        // The spinner covers the wait before the login dialog is visible.
        mProgress = new ProgressDialog(activity);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(activity.getString(R.string.a_global_msg_loading));
		mProgress.setCancelable(true);
		mProgress.setCanceledOnTouchOutside(false);
		// Cancelling stops the load and detaches WeiboClient, so the dialog never shows and
		// mCallback is never called; the listener gets no result for that attempt.
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				webView.stopLoading();
				webView.setWebViewClient(null);
			}
		});
		mProgress.show();
		
		// Built but not shown here; WeiboClient shows it when the login page has finished. No
		// cancel listener is set, so backing out of it also calls no callback.
		final Dialog dlg = new Dialog(activity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCancelable(true);
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dlg.setContentView(frame);
		// WeiboClient keeps the dialog so the redirect handler can dismiss it.
		WeiboClient wc = new WeiboClient(dlg);
		webView.setWebViewClient(wc);
		// Loading is asynchronous: authorize returns at once and the result arrives later through
		// mCallback.
		webView.loadUrl(authorize_url);
	}

	/**
	 * On received Url Callback.
	 *
	 * @param dlg the dlg
	 * @param url the url
	 */
	private void onReceivedCallbackUrl(Dialog dlg, String url){
		Util.debug(TAG, "onReceivedCallbackUrl()");
		// Dismissed before parsing so the dialog closes on the error path and on the success path
		// alike.
		dlg.dismiss();
		// Keeps only what follows the last '#'. For example
		// "...#access_token=abc&expires_in=3600&uid=42" gives
		// "access_token=abc&expires_in=3600&uid=42"; with no '#' the index is -1 + 1 = 0 and the
		// whole URL is parsed.
		String params = url.substring(url.lastIndexOf('#') + 1);
		// A nonzero error_code goes to onError and no token is parsed; an error_code of 0 looks
		// the same as no error.
		int check = parseError(params);
		if (check != 0){
			if (mCallback!=null){
				mCallback.onError(check);
			}
			return;
		}
		parseToken(params);
		if (mCallback != null) {
			mCallback.onComplete(mAccessInfo);
		}			
	}
	
	/**
	 * Parses the error.
	 *
	 * @param url the url
	 * @return the int
	 */
	int parseError(String url){
		// Returns the first error_code value, or 0 if none is found. A non-numeric value throws
		// NumberFormatException, and an "error_code" key with no '=' throws
		// ArrayIndexOutOfBoundsException; both propagate to the caller.
		String[] kv = url.split("&");
		int errorCode = 0;
		for(String t:kv){
			String[] tp = t.split("=");
			if(tp[0].equals("error_code")){
				errorCode = Integer.parseInt(tp[1]);
				break;
			}
		}
		return errorCode;		
	}
	
	/**
	 * Parses the token.
	 *
	 * @param url the url
	 */
	void parseToken(String url){
		// Values are stored as they appear in the URL, without URL-decoding. There is no break, so
		// a repeated key keeps its last value.
		String[] kv = url.split("&");
		for(String t:kv){
			String[] tp = t.split("=");
			if(tp[0].equals("access_token")){
				mAccessInfo.setAccessToken(tp[1]);
			}else if(tp[0].equals("expires_in")) {
				// expires_in is in seconds and becomes an absolute time in milliseconds: for
				// expires_in=3600 read at time T, the expiry is T + 3,600,000.
				mAccessInfo.setExpiresTime(System.currentTimeMillis() + Long.parseLong(tp[1])*1000);
			}else if(tp[0].equals("uid")){
				mAccessInfo.setUid(tp[1]);
			}
		}		
	}
	
	/**
	 * The Class WeiboClient.
	 */
	class WeiboClient extends WebViewClient{
		Dialog dlg;

		/**
		 * Instantiates a new weibo client.
		 *
		 * @param dlg the dlg
		 */
		public WeiboClient(Dialog dlg){
			this.dlg = dlg;
		}
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			Util.debug(TAG, "onReceivedSslError()  :" +error);
			// Any SSL error cancels that load rather than proceeding with it.
			handler.cancel();
		}
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.debug(TAG, "shouldOverrideUrlLoading   url:"+url);
			// After the redirect has been handled, returning true stops the WebView from loading
			// any further URL.
			if(mAuthCallbackReceived){
				return true;
			}else{
				return super.shouldOverrideUrlLoading(view, url);
            }			
		}
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Util.debug(TAG, "onPageFinished   url:"+url);	
			// Guarded so that a failing dismiss cannot stop the dialog logic below.
			try {
				 if (mProgress.isShowing()) {
					 mProgress.dismiss();
				 }
			} catch(Exception e){
				e.printStackTrace();
			}
			// Only a page whose URL contains the oauth2 path shows the dialog, and only the first
			// time per authorize call.
			if(url.contains("api.weibo.com/oauth2")){
				if(!mAuthDialogShowed){
					mAuthDialogShowed = true;
					if(!dlg.isShowing()){
						dlg.show();
					}
				}				
			}
		}
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Util.debug(TAG, "onPageStarted   url:"+url);
			
			// The redirect is caught as soon as it starts loading, matched by prefix so any query
			// or fragment after redirect_url still counts. The flag makes it fire at most once per
			// authorize call.
			if (url.startsWith(redirect_url) && !mAuthCallbackReceived) {
				mAuthCallbackReceived = true;
				onReceivedCallbackUrl(dlg, url);
            }
			else {
				// Only non-redirect pages reach the default handling; the redirect page is
				// consumed above.
				super.onPageStarted(view, url, favicon);
			}			
		}
	}
		
	/* (non-Javadoc)
	 * @see com.pelrofen.snslogin.SnsLogin#postStatus(java.lang.String)
	 */
	@Override
	public boolean postStatus(String content) {
		// A null image makes post use the plain text update endpoint.
		return post(null,content);
	}
	
	/* (non-Javadoc)
	 * @see com.pelrofen.snslogin.SnsLogin#postStatus(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean postStatus(String imagePath, String content) {
		// Sends a multipart upload with the file as "pic", the token and the status. It returns
		// true only on HTTP 200; any exception, including a null or missing file, gives false.
		boolean ret = false;
		Util.debug(TAG, "uploadImage()");
		try{			
			HttpClient httpclient = HttpsUtil.getNewHttpClient();
			String imgRequestUrl = "https://api.weibo.com/2/statuses/upload.json";
			HttpPost httpPost = new HttpPost(imgRequestUrl);
			
            MultipartEntity entity = new MultipartEntity();    
            File f = new File(imagePath);
            FileBody bin = new FileBody(f);       
            
            entity.addPart("pic", bin);
            StringBody accessToken = new StringBody(mAccessInfo.getAccessToken());
            entity.addPart("access_token",accessToken);  
         
            // Only the status part is given an explicit UTF-8 charset, so non-ASCII text in it is
            // kept.
            StringBody status = new StringBody(content, Charset.forName(HTTP.UTF_8));
            entity.addPart("status",status);  
            httpPost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            String strResult = EntityUtils.toString(response.getEntity());
            Util.debug(TAG, "response:"+strResult);
            if(code == HttpStatus.SC_OK){
            	ret = true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.pelrofen.snslogin.SnsLogin#getProfile(com.pelrofen.snslogin.AccessInfo)
	 */
	@Override
	public Profile getProfile(AccessInfo accessInfo) {
		// Returns null for invalid access info before any network call is made.
		if (!accessInfo.isValid()) {
			return null;
		}
		final Profile profile = new Profile();

		// The token and uid travel in the query string of a GET request.
		final String postUrl = "https://api.weibo.com/2/users/show.json?access_token="
				+ accessInfo.getAccessToken()+"&uid="+ accessInfo.getUid();
		Util.debug(TAG, "getProfile uid=" + accessInfo.getUid());

		final HttpClient httpClient = HttpsUtil
				.getNewHttpClient(5000, 20000);
		final HttpGet postMethod = new HttpGet(postUrl);

		try {
			Util.debug(TAG,"hasAccessToken="+!TextUtils.isEmpty(accessInfo.getAccessToken()));
			final HttpResponse httpResponse = httpClient.execute(postMethod);
			final int code = httpResponse.getStatusLine().getStatusCode();
			Util.debug(TAG, "result: " + code);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Util.debug(TAG, "result Profile: " + strResult);
			if(code == HttpStatus.SC_OK){
				final JSONObject obj = new JSONObject(strResult);
				// getString throws if a field is missing; the catch below then makes the whole
				// call return null even on HTTP 200.
				final String url = obj.getString("profile_url");
				String pic_url = obj.getString("profile_image_url");
				// profile_url is appended to the fixed weibo.com prefix; for example "someone"
				// becomes that prefix followed by "someone".
				profile.setLink("http://www.weibo.com/"+url);
				// The user id comes from the accessInfo argument that was queried.
				profile.setUserId(accessInfo.getUid());
				if(!TextUtils.isEmpty(pic_url)){
					profile.setPicture(pic_url);
				}
			}else{
				// A non-200 reply with error_code gives null. One without error_code falls through
				// and returns the Profile with no fields set, and a body that is not JSON throws
				// and gives null.
				final JSONObject error = new JSONObject(strResult);
				if (error.has("error_code")) {
					return null;
				} 
			}			
		} catch (Exception e) {
			Util.error(TAG, "cocern failed", e);
			e.printStackTrace();
			return null;
		}
		return profile;
	}
	
	/**
	 * Post.
	 *
	 * @param image the image url, or null for a text-only status
	 * @param status the status
	 * @return true, if post
	 */
	boolean post(String image, String status) {
		Util.debug(TAG, "postStatus: " + status);
		// Without a valid token, no request is sent.
		if (!mAccessInfo.isValid()) {
			return false;
		}
		
		String follow_url = "";
		// With an image URL, the upload_url_text endpoint is used and the image travels as the
		// "url" form field added below.
		if(image != null){
			follow_url = "https://api.weibo.com/2/statuses/upload_url_text.json";
		}else{
			follow_url = "https://api.weibo.com/2/statuses/update.json";
		}
		
		Util.debug(TAG, "url " + follow_url);
		final HttpClient httpclient = HttpsUtil.getNewHttpClient(5000, 20000);
		final HttpPost postMethod = new HttpPost(follow_url);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", mAccessInfo.getAccessToken()));
		params.add(new BasicNameValuePair("status", status));
		if(image != null){
			params.add(new BasicNameValuePair("url", image));
		}
		try {
			// Form-encoded as UTF-8, so non-ASCII status text is sent intact.
			postMethod.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			final HttpResponse httpResponse = httpclient.execute(postMethod);
			final int code = httpResponse.getStatusLine().getStatusCode();
			Util.debug(TAG, "result: " + code);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Util.debug(TAG, "result: " + strResult);
			
			if(code == HttpStatus.SC_OK){
            	return true;
            }
			
			// A reply that is not JSON or has no error_code throws here, and the catch then yields
			// false.
			final JSONObject error=new JSONObject(strResult);
			//返回的error_code为20032时也认为成功
			if(error.getInt("error_code") == 20032){
				return true;
			}
		} catch (Exception e) {
			Util.error(TAG, "cocern failed", e);
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Post status with image Url.
	 *
	 * @param image the image
	 * @param content the content
	 * @return true, if post
	 */
	public boolean postStatusWithImageUrl(String image, String content){
		return post(image, content);
	}
	
	/**
	 * Works like the file-based upload but streams from the caller's InputStream, which is not
	 * closed here. Besides HTTP 200, an error_code of 20032 also counts as success.
	 */
	public boolean postStatus(InputStream is, String content) {
		boolean ret = false;
		Util.debug(TAG, "uploadImage()");
		try{			
			HttpClient httpclient = HttpsUtil.getNewHttpClient();
			String imgRequestUrl = "https://api.weibo.com/2/statuses/upload.json";
			HttpPost httpPost = new HttpPost(imgRequestUrl);
			
            MultipartEntity entity = new MultipartEntity();    
            // The part is always labelled image/jpeg with a fixed file name, whatever the stream
            // holds.
            InputStreamBody bin = new InputStreamBody(is, "image/jpeg", "camcard");
            
            entity.addPart("pic", bin);
            StringBody accessToken = new StringBody(mAccessInfo.getAccessToken());
            entity.addPart("access_token",accessToken);  
         
            StringBody status = new StringBody(content, Charset.forName(HTTP.UTF_8));
            entity.addPart("status",status);  
            httpPost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            String strResult = EntityUtils.toString(response.getEntity());
            Util.debug(TAG, "response:"+strResult);
            if(code == HttpStatus.SC_OK){
            	ret = true;
            }else {
				final JSONObject error=new JSONObject(strResult);
				if(error.getInt("error_code") == 20032){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return ret;
	}
	
	/**
	 * Reposts status id with the given text. It has no token validity check and no special error
	 * code, so only HTTP 200 gives true.
	 */
	public boolean forwardStatus(String id,String status) {
		Util.debug(TAG, "forwardStatus id="+id);
		String forward_url = "https://api.weibo.com/2/statuses/repost.json";
		final HttpClient httpClient = HttpsUtil.getNewHttpClient();
		final HttpPost postMethod = new HttpPost(forward_url);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", mAccessInfo.getAccessToken()));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("status", status));
		try {
			postMethod.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			final HttpResponse response = httpClient.execute(postMethod);
			int resCode = response.getStatusLine().getStatusCode();
			Util.debug(TAG, "result:" +resCode);
			String strResult = EntityUtils.toString(response.getEntity());
			Util.debug(TAG, "result:" +strResult);
			if(resCode == HttpStatus.SC_OK){
				return true;
			}
		} catch (Exception e) {
			Util.error(TAG, "forwardStatus", e);
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrofen.snslogin.SnsLogin#follow(java.lang.String)
	 */
	@Override
	public boolean follow(String uid){
		// Follows the given uid. HTTP 200 or a reply with error_code 20506 returns true; any other
		// reply or an exception returns false.
		String follow_url = "https://api.weibo.com/2/friendships/create.json";
		boolean ret = false;		
		final HttpClient httpclient = HttpsUtil.getNewHttpClient();
		final HttpPost httpPost = new HttpPost(follow_url);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", mAccessInfo.getAccessToken()));
		params.add(new BasicNameValuePair("uid",uid));
		try{
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			final HttpResponse httpResponse = httpclient.execute(httpPost);
			final int code = httpResponse.getStatusLine().getStatusCode();
			Util.debug(TAG, "result: " + code);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Util.debug(TAG, "result: " + strResult);
            if(code == HttpStatus.SC_OK){
            	ret = true;
            }else{            
            	final JSONObject error=new JSONObject(strResult);
            	if(error.getInt("error_code") == 20506){
            		return true;
            	}
            }
		}catch (Exception e) {
			Util.error(TAG, "cocern failed", e);
			e.printStackTrace();
		}
		return ret;
	}
	
}
