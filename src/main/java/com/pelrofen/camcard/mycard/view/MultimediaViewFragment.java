/*
 * Shows a card's multimedia ("5D") page in an HTML5WebView, either as a thumbnail whose height is
 * fixed from its width or as a full expanded view. loadWebview picks the source file: the
 * account's own profile .dat, a given path, or a hyper-card file named by id. freshUI first passes
 * that file through transOld5dToNew5d, which rewrites files whose template id does not start with
 * "v3" into the HTML-plus-JSON form by parsing their XML header with SAX. It then strips the file
 * header and patches the page with regexes (status div, JSON script block, tablet flag) before
 * loading it into the WebView. In expansion mode with an id, LoadHyerCardTask may download a newer
 * file in the background and call freshUI again. The nested Activity hosts the fragment with its
 * options menu enabled and returns RESULT_OK after an edit.
 */
package com.pelrofen.camcard.mycard.view;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.main.WebURLManager;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.tianshu.TianShuAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.itri.html5webview.HTML5WebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reacts to taps on the overlay view itself, and keeps the per-file parse state in fields that
 * each conversion resets before use.
 */
public class MultimediaViewFragment extends Fragment implements View.OnClickListener {

	/**
	 * Log tag passed to CardUtils.debug.
	 */
	private static final String TAG = "MultimediaViewFragment";

	/**
	 * Callback that replaces the default blank-view behaviour: when one is set, onClick calls it
	 * instead of starting the nested Activity in expansion mode.
	 */
	public interface OnBlankViewClickListener{
		public void onClick();
	}

	/**
	 * Null by default, which makes a tap on the blank view open the expanded Activity.
	 */
	private OnBlankViewClickListener mOnBlankViewClickListener;

	/**
	 * May be called at any time before a tap; passing null restores the default behaviour of
	 * opening the expanded view.
	 */
	public void setOnBlankViewClickListener(
			OnBlankViewClickListener onBlankViewClickListener) {
		this.mOnBlankViewClickListener = onBlankViewClickListener;
	}

	/**
	 * Bundle keys for the fragment arguments and Activity extras; onCreate reads each one back,
	 * and INTENT_IS_SHOW_MENU is only ever set by the nested Activity.
	 */
	public static final String INTENT_SHOWMODE = "New5DViewFragment.intent_showmode";
	public static final String INTENT_FILEPATH = "New5DViewFragment.intent_filepath";
	public static final String INTENT_5D_ID = "New5DViewFragment.intent_5d_id";
	public static final String INTENT_CARD_ID = "New5DViewFragment.intent_CARD_id";
	public static final String INTENT_IS_MYCARD = "New5DViewFragment.intent_is_mycard";
	public static final String INTENT_IS_SHOW_MENU = "INTENT_IS_SHOW_MENU";
	public static final String INTENT_IS_FROM_CARD_INFO = "New5DViewFragment.intent_is_from_cardinfo";
	/**
	 * MODE_THUMB sizes the card area to width * 5 / 9 and puts the blank view on top;
	 * MODE_EXPANSION lets the card area fill its parent.
	 */
	public static final int MODE_THUMB = 1;
	public static final int MODE_EXPANSION = 2;
	/**
	 * Request code of the edit screen; onActivityResult reloads the page only for this code with
	 * RESULT_OK.
	 */
	public static final int EDIT_5D = 1;// 编辑名片
	
	/**
	 * 新建名片模板 Id--模板名
	 **/
	public static final String V1_TEXT_DARK_TEMPLATE_KEY= "v1-textdark";
	/**
	 * Template ids matched against the id attribute of the template element in transOld5dToNew5d;
	 * each one decides which def elements are collected and how the description is joined.
	 */
	public static final String V1_TEXT_BRIGHT_TEMPLATE_KEY= "v1-textbright";
	public static final String V1_ZIMAGE_TEMPLATE_KEY = "v1-zimage";
	public static final String V1_LINKEDID_TEMPLATE_KEY = "v1-linkedin";
	public static final String V2_TEXT_BRIGHT_LINKEDIN_TEMPLATE_KEY = "v2-textbrightLinkedIn";
	public static final String V2_TEXT_IMAGE_TEMPLATE_KEY = "v2-textimage";
	public static final String V2_VIDEO_TEMPLATE_KEY = "v2-video";
	
	/**
	 *模板key **/
	public static final String V1_TEXT_DARK_NAME_KEY = "name";
	/**
	 * Def ids inside each template; several templates share the literal values "name",
	 * "description" and "website", so only the templateName branch tells them apart.
	 */
	public static final String V1_TEXT_DARK_DESCRIPTION_KEY = "description";
	public static final String V1_TEXT_DARK_WEBSITE_KEY = "website";
	
	public static final String V1_TEXT_BRIGHT_NAME_KEY = "name";
	public static final String V1_TEXT_BRIGHT_DESCRIPTION_KEY = "description";
	public static final String V1_TEXT_BRIGHT_WEBSITE_KEY = "website";
	
	public static final String V1_ZIMAGE_NAME_KEY = "name";
	public static final String V1_ZIMAGE_DESCRIPTION_KEY = "description";
	public static final String V1_ZIMAGE_WEBSITE_KEY = "website";
	
	/**
	 * LinkedIn v1 def ids; their text values are stored prefixed with a localized heading and a
	 * newline.
	 */
	public static final String V1_LINKEDIN_WORK_EXPERIENCE_KEY = "work_experience";
	public static final String V1_LINKEDIN_HOBBY_KEY = "hobby";
	public static final String V1_LINKEDIN_EDUCATION_KEY = "education";
	public static final String V1_LINKEDIN_WEBSITE_KEY = "website";
	
	/**
	 * LinkedIn v2 def ids; the homepage goes into snsJson, every other value into descriptionMaps
	 * with a localized heading.
	 */
	public static final String V2_TEXT_BRIGHT_LINKEDIN_HOMEPAGE_KEY = "linkedin_homepage";
	public static final String V2_TEXT_BRIGHT_LINKEDIN_HEADLINE_KEY = "linkedin_headline";
	public static final String V2_TEXT_BRIGHT_LINKEDIN_SKILL_KEY = "linkedin_skill";
	public static final String V2_TEXT_BRIGHT_LINKEDIN_EDUCATION_KEY = "linkedin_education";
	public static final String V2_TEXT_BRIGHT_LINKEDIN_AWARD_KEY = "linkedin_award";
	public static final String V2_TEXT_BRIGHT_LINKEDIN_CITY_KEY = "linkedin_city";
	
	public static final String V2_TEXT_IMAGE_NAME_KEY = "name";
	public static final String V2_TEXT_IMAGE_DESCRIPTION_KEY = "description";
	public static final String V2_TEXT_IMAGE_WEBSITE_KEY = "website";
	
	public static final String V2_VIDEO_TITLE_KEY = "title";

	/**
	 * Keys of the JSON object inside the page's json script block; FIVED_VIDEO_KEY is also what
	 * has5dVideo looks for and what freshUI points at a local mp4.
	 */
	public static final String FIVED_IMAGE_KEY = "5d_image";
	public static final String FIVED_VIDEO_KEY = "5d_video";
	public static final String FIVED_SNS_KEY = "5d_sns";
	public static final String FIVED_DESCRIPTION_KEY = "5d_description";
	
	/**
	 * Source of the page: when both mMultimediaPath and mMultimeidaId are null the fragment shows
	 * the signed-in account's own card.
	 */
	private int mShowMode = MODE_THUMB;
	private String mMultimediaPath = null;
	private String mMultimeidaId = null;
	private long mCardId = -1;
	private boolean mIsFromCardInfoFragment = false;// 是否从我的名片信息页面进入
	/**
	 * Read by the nested Activity when the user leaves; set after a successful edit so the caller
	 * is told with RESULT_OK.
	 */
	public boolean mIsNew5dCard = false;// 是否创建了新的5D名片

	/**
	 * Created in onCreateView, so any method that touches it has to run after the view exists.
	 */
	HTML5WebView mWebView;
	/**
	 * Overlay above the WebView that catches taps in thumbnail mode; it is hidden in expansion
	 * mode except for a video card opened from the card info page.
	 */
	View mBlankView;
	
	/**
	 * Set by getStrNoHeadFrom5dFile through getTemplateId, and reset then set again by the SAX
	 * handler during conversion; freshUI builds the local video file name from it.
	 */
	private String templateName = null;
	/**
	 * Final values by JSON key (image, video, description) for one conversion; cleared at the
	 * start of each conversion.
	 */
	private HashMap<String, String> fivedInfoMaps = new HashMap<String, String>();
	
	/**
	 * Intermediate texts keyed by def id, merged into a single description when the SAX document
	 * ends.
	 */
	private HashMap<String, String> descriptionMaps = new HashMap<String, String>();
	/**
	 * Replaced with a new object for each conversion, and only added to the output JSON when it
	 * has at least one entry.
	 */
	private JSONObject snsJson = new JSONObject();
	/**
	 * When true the options menu offers the edit item.
	 */
	private boolean mIsMyCard = false;

	/**
	 * Shorthand for a card that is neither the user's own nor opened from the card info page.
	 */
	public static MultimediaViewFragment newInstance(int showMode,
			String path, String multimediaId, long id) {
		return newInstance(showMode, path, multimediaId, id, false, false);
	}

	public static MultimediaViewFragment newInstance(int showMode,
			String path, String multimediaId, long id, boolean isFromCardInfoFragment) {
		return newInstance(showMode, path, multimediaId, id, false, isFromCardInfoFragment);
	}
	
	/**
	 * All values go into the arguments Bundle so they survive re-creation; onCreate copies them
	 * back into fields. The menu flag is not set here, so the menu stays off unless the host adds
	 * INTENT_IS_SHOW_MENU.
	 */
	public static MultimediaViewFragment newInstance(int showMode,
			String path, String multimediaId, long id, boolean isMyCard, boolean isFromCardInfoFragment) {

		MultimediaViewFragment f = new MultimediaViewFragment();

		Bundle args = new Bundle();
		args.putInt(INTENT_SHOWMODE, showMode);
		args.putString(INTENT_FILEPATH, path);
		args.putString(INTENT_5D_ID, multimediaId);
		args.putLong(INTENT_CARD_ID, id);
		args.putBoolean(INTENT_IS_MYCARD, isMyCard);
		args.putBoolean(INTENT_IS_FROM_CARD_INFO, isFromCardInfoFragment);

		f.setArguments(args);

		return f;
	}

	/**
	 * Returns without change unless id is positive and the fragment already holds a non-empty 5D
	 * id (the field is checked before it is overwritten). Otherwise it replaces the source, clears
	 * mIsMyCard and reloads the page.
	 */
	public void refreshData(int showMode, String path, String multimediaId,
			long id) {
		
		if (!(id > 0 && mMultimeidaId != null && !"".equals(mMultimeidaId))) {
			return;
		}

		mCardId = id;

		this.mShowMode = showMode;
		this.mMultimediaPath = path;
		this.mMultimeidaId = multimediaId;
		this.mCardId = id;
		this.mIsMyCard = false;

		loadWebview();
	}
	
	/**
	 * Same guard and reload as the four-argument form, but also updates mIsFromCardInfoFragment,
	 * which decides the status value and the blank overlay in expansion mode.
	 */
	public void refreshData(int showMode, String path, String multimediaId,
			long id, boolean isFromCardInfoFragment) {
		if (!(id > 0
				&& mMultimeidaId != null && !"".equals(mMultimeidaId))) {
			return;
		}

		mCardId = id;

		this.mShowMode = showMode;
		this.mMultimediaPath = path;
		this.mMultimeidaId = multimediaId;
		this.mCardId = id;
		this.mIsMyCard = false;
		this.mIsFromCardInfoFragment = isFromCardInfoFragment;
		loadWebview();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults match the field initializers, so a fragment created without arguments shows the
		// user's own card as a thumbnail.
		Bundle args = getArguments();

		if (args != null) {
			mShowMode = args.getInt(INTENT_SHOWMODE, MODE_THUMB);
			mMultimediaPath = args.getString(INTENT_FILEPATH);
			mMultimeidaId = args.getString(INTENT_5D_ID);
			mCardId = args.getLong(INTENT_CARD_ID, -1);
			mIsMyCard = args.getBoolean(INTENT_IS_MYCARD, false);
			mIsFromCardInfoFragment = args.getBoolean(INTENT_IS_FROM_CARD_INFO, false);// 是否从我的名片信息页面进入
			// The menu only appears when the host asked for it; onCreateOptionsMenu further
			// requires mIsMyCard before it adds the edit item.
			setHasOptionsMenu(args.getBoolean(INTENT_IS_SHOW_MENU, false));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.multimedia_layout, container,
				false);
		
		final FrameLayout fivedCardLayout = (FrameLayout) layout.findViewById(R.id.fivedCardLayout);
		ViewTreeObserver vto = fivedCardLayout.getViewTreeObserver();
		// The card width is only known after layout, so the first pre-draw fixes the height once.
		// For example, a width of 900 gives 900 * 5 / 9 = 500 in thumbnail mode (integer
		// division). The listener stays registered and returns true each time; isPreDraw keeps it
		// from setting layout params again.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			boolean isPreDraw = false;
			@Override
			public boolean onPreDraw() {
				if (!isPreDraw) {
					isPreDraw = true;
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(fivedCardLayout.getWidth(), mShowMode == MODE_THUMB ? fivedCardLayout.getWidth() * 5 / 9 : FrameLayout.LayoutParams.MATCH_PARENT);
					fivedCardLayout.setLayoutParams(param);
				}
				return true;
			}
		});

		// This is the same container as fivedCardLayout; the WebView's wrapper layout is added to
		// fill it.
		FrameLayout mLayout = (FrameLayout) layout.findViewById(R.id.fivedCardLayout);
		FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mWebView = new HTML5WebView(getActivity());
		mLayout.addView(mWebView.getLayout(), mLayoutParams);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.setWebViewClient(null);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// Taps on this view go to onClick.
		mBlankView = layout.findViewById(R.id.blank_view);
		mBlankView.setOnClickListener(this);

		return layout;

	}


	@Override
	public void onPause() {

		// The exception is caught so that super.onPause still runs if the WebView throws.
		if (mWebView != null) {
			try {
				mWebView.onPause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	/**
	 * 我的名片5D--编辑
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Only the user's own card gets the edit item; other cards inflate no items here.
		if (mIsMyCard) {
			inflater.inflate(R.menu.multimedia_view_edit, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the edit screen for this card id; its result comes back to onActivityResult under
		// EDIT_5D.
		switch (item.getItemId()) {
		case R.id.multimedia_detail_edit:
			Intent intent = new Intent(getActivity(), MultimediaCardEditFragment.Activity.class);
			Bundle bundle = new Bundle();
			bundle.putLong(INTENT_CARD_ID, mCardId);

			intent.putExtras(bundle);

			startActivityForResult(intent, EDIT_5D);

			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads from disk so the edited content shows, and flags the change for the hosting
		// Activity.
		if (requestCode == EDIT_5D && Activity.RESULT_OK == resultCode) {
			loadWebview();
			mIsNew5dCard = true;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		// Stops any page load still running once the fragment is no longer visible.
		mWebView.stopLoading();
		super.onStop();
	}

	/**
	 * Returns true when the back press was used to leave the WebView's custom (full-screen) view,
	 * telling the host not to go back itself.
	 */
	public boolean onBackPressed() {
		boolean result = false;

		if (mWebView.inCustomView()) {
			mWebView.hideCustomView();
			result = true;
		}

		return result;
	}

	void freshUI(File fivedFile) {
		// Conversion errors are only printed; the page is then built from the file as it stands.
		try {
			fivedFile = transOld5dToNew5d(fivedFile);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// In thumbnail mode the overlay sits on top, so taps open the expanded view instead of
		// reaching the page.
		if (mShowMode == MODE_THUMB) {
			mBlankView.setVisibility(View.VISIBLE);
			mBlankView.bringToFront();

			String doc = getStrNoHeadFrom5dFile(fivedFile);

			if (!TextUtils.isEmpty(doc)) {

				// Group 1 is the opening status div, 2 its content, 3 the closing tag; the content
				// becomes "0". For example, '<div id="status" class="x">1</div>' becomes '<div
				// id="status" class="x">0</div>'. '.' does not match line breaks here, so the div
				// has to sit on one line.
				String bbb = "(<div id=\"status\".*?>)(.*?)(</div>)";
				Pattern aa = Pattern.compile(bbb);
				Matcher aam = aa.matcher(doc);
				String ddd = null, fff = null, eee = null;
				if (aam.find()) {
					ddd = aam.group(0);// 这是匹配到的内容
					fff = aam.group(1);
					aam.group(2);// 这是小括号里匹配的内容
					eee = aam.group(3);

				}
				doc = doc.replace(ddd, fff + "0" + eee);

				mWebView.loadDataWithBaseURL(null, doc, "text/html", "utf-8",
						null);
			}
		} else if (mShowMode == MODE_EXPANSION) {
			mBlankView.setVisibility(View.GONE);

			// The page shell comes from the asset mycard_5d.html and the card's data from realDoc;
			// nothing loads unless both are non-empty.
			String doc = getNew5dTemplateStr();
			String realDoc = getStrNoHeadFrom5dFile(fivedFile);

			if (!TextUtils.isEmpty(doc) && !TextUtils.isEmpty(realDoc)) {

				String bbb = "(<div id=\"status\".*?>)(.*?)(</div>)";
				Pattern aa = Pattern.compile(bbb);
				Matcher aam = aa.matcher(doc);
				String ddd = null, fff = null, eee = null;
				if (aam.find()) {
					ddd = aam.group(0);// 这是匹配到的内容
					fff = aam.group(1);
					aam.group(2);// 这是小括号里匹配的内容
					eee = aam.group(3);

				}
				// Status is "1" unless the view was opened from the card info page and the card
				// has a video; in that case it is "0" and the overlay is shown over the page.
				if (!mIsFromCardInfoFragment) {
					doc = doc.replace(ddd, fff + "1" + eee);
				} else {
					if (has5dVideo(realDoc)) {
						doc = doc.replace(ddd, fff + "0" + eee);
						mBlankView.setVisibility(View.VISIBLE);
						mBlankView.bringToFront();
					} else {
						doc = doc.replace(ddd, fff + "1" + eee);
					}
				}

				// '[\s\S]' lets group 2 span line breaks, so it captures the whole JSON text of
				// the script block; the card's JSON then replaces the template's JSON by literal
				// text replacement.
				String reguex = "(<script id=\"json\" type=\"script/arcard\">)([\\s\\S]*?)(</script>)";
				Pattern pat_real = Pattern.compile(reguex);
				Matcher mat_real = pat_real.matcher(realDoc);

				String arcontent_real = null;

				if (mat_real.find()) {
					mat_real.group(0);
					mat_real.group(1);
					arcontent_real = mat_real.group(2);
					mat_real.group(3);
				}

				Matcher matcher = pat_real.matcher(doc);
				String arcontent = null;
				if (matcher.find()) {
					matcher.group(0);
					matcher.group(1);
					arcontent = matcher.group(2);
					matcher.group(3);
				}

				if (!TextUtils.isEmpty(arcontent)
						&& !TextUtils.isEmpty(arcontent_real)) {
					doc = doc.replace(arcontent, arcontent_real);
				}

				// For the user's own card only: if an mp4 named after the template exists at
				// CARD_FOLDER + uid + "/.CamCard_Profile/" + templateName + ".mp4", the JSON video
				// entry is pointed at that local file.
				if (mMultimediaPath == null && mMultimeidaId == null) {

					BcrApplication bcr = (BcrApplication) getActivity()
							.getApplicationContext();

					BcrApplication.AccountState mAccount = bcr
							.getCurrentAccount();

					String uid = mAccount.getUid();

					File videoFile = new File(Const.CARD_FOLDER + uid
							+ File.separator + ".CamCard_Profile"
							+ File.separator + templateName + ".mp4");
					if (videoFile.exists()) {
						// Reads the JSON block again from realDoc and from the current doc; both
						// whole matches must be non-empty before the template's block is swapped.
						Pattern pat3 = Pattern.compile(reguex);
						Matcher mat3 = pat3.matcher(realDoc);

						String arall3, arcontent3;
						arall3 = arcontent3 = null;
						if (mat3.find()) {
							arall3 = mat3.group(0);
							mat3.group(1);
							arcontent3 = mat3.group(2);
							mat3.group(3);
						}

						Pattern pat4 = Pattern.compile(reguex);
						Matcher mat4 = pat4.matcher(doc);

						String arall4, arcontent4;
						arall4 = arcontent4 = null;
						if (mat4.find()) {
							arall4 = mat4.group(0);
							mat4.group(1);
							arcontent4 = mat4.group(2);
							mat4.group(3);
						}

						if (!TextUtils.isEmpty(arall4)
								&& !TextUtils.isEmpty(arall3)) {
							doc = doc.replace(arcontent4, arcontent3);

							try {
								JSONObject jobect = new JSONObject(
										arcontent3.trim());
								if (jobect.has(FIVED_VIDEO_KEY)) {

									String pf = "file://" + Const.CARD_FOLDER
											+ uid + File.separator
											+ ".CamCard_Profile"
											+ File.separator + templateName
											+ ".mp4";
									jobect.put(FIVED_VIDEO_KEY, pf);
									String newString = jobect.toString();
									doc = doc.replace(arcontent3, newString);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Replaces the page's literal landscape test with a constant: "true" only on a
				// tablet when the view was not opened from card info, otherwise "false".
				doc = doc
						.replace(
								"android && (screen.width > screen.height)",
								CardUtils.isTabletDevice(getActivity()) ? (mIsFromCardInfoFragment ? "false"
										: "true")
										: "false");

				// No base URL is given, so the page only reaches content by absolute or data URLs,
				// such as those written into its JSON.
				mWebView.loadDataWithBaseURL(null, doc, "text/html", "utf-8",
						null);
			}
		}
	}

	/**
	 * Returns true only when the first json script block parses as a JSON object with a non-empty
	 * 5d_video value; a missing block, empty text or parse error gives false.
	 */
	private boolean has5dVideo(String doc) {

		boolean result = false;
		if (!TextUtils.isEmpty(doc)) {
			try {
				String reguex = "<script id=\"json\".*?>([\\s\\S]*?)</script>";

				Pattern pat = Pattern.compile(reguex);
				Matcher mat = pat.matcher(doc);
				String str_json = null;
				if (mat.find()) {
					str_json = mat.group(1);// 这是小括号里匹配的内容
				}

				String key, value;
				if (!TextUtils.isEmpty(str_json)) {
					JSONObject jobject = new JSONObject(str_json.trim());
					Iterator it = jobject.keys();
					while (it.hasNext()) {
						key = (String) it.next();
						CardUtils.debug(TAG, "key=" + key);
						if (key.equals(FIVED_VIDEO_KEY)) {
							value = jobject.optString(key);
							if (!TextUtils.isEmpty(value)) {

								return true;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Precedence: with no path and no id the user's own profile file is used; otherwise a path
	 * wins over an id. For an id in expansion mode the download task also starts, while freshUI
	 * renders whatever is already on disk.
	 */
	public void loadWebview() {
		File fivedFile = null;
		boolean fresh = false;
		if (mMultimediaPath == null && mMultimeidaId == null) {
			// Needs an attached activity, so this must run after the fragment is attached.
			BcrApplication bcrApp = (BcrApplication) getActivity().getApplicationContext();
			String uid = bcrApp.getCurrentAccount().getUid();

			fivedFile = new File(Const.CARD_FOLDER + uid + File.separator
					+ ".CamCard_Profile" + File.separator + "mycard_5d.dat");
			fresh = true;
		} else if (mMultimediaPath != null) {
			fivedFile = new File(mMultimediaPath);
			fresh = true;
		} else if (mMultimeidaId != null) {
			fivedFile = new File(Const.DIR_HYPER_CARDS + mMultimeidaId
					+ ".dat");
			fresh = true;
			if (mShowMode == MODE_EXPANSION) {
				new LoadHyerCardTask().execute(mMultimeidaId);
			}
		}

		if (fresh) {
			freshUI(fivedFile);
		}
	}

	/**
	 * First load happens here because loadWebview needs both getActivity and the WebView created
	 * in onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadWebview();
	}



	/**
	 * Returns "" when the asset cannot be read, which makes freshUI's expansion branch load
	 * nothing; bytes are decoded with the platform default charset.
	 */
	private String getNew5dTemplateStr() {

		String doc = "";
		InputStream mInputStream = null;
		byte[] file_content = null;
		try {
			mInputStream = getResources().getAssets().open("mycard_5d.html");
			file_content = getByteFromInputStream(mInputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (file_content != null) {
			doc = new String(file_content);
		}
		return doc;
	}

	/**
	 * Falls back to the bundled asset mycard_5d.dat when the file does not exist. As a side effect
	 * it sets templateName when the header has a size field.
	 */
	private String getStrNoHeadFrom5dFile(File file) {
		String doc = "";
		byte[] file_content = null;
		if (!file.exists()) {
			InputStream mInputStream = null;
			try {
				mInputStream = getResources().getAssets().open("mycard_5d.dat");
				file_content = getByteFromInputStream(mInputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (mInputStream != null) {
					try {
						mInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			FileInputStream mFileInputStream = null;
			try {
				mFileInputStream = new FileInputStream(file);
				file_content = getByteFromInputStream(mFileInputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (mFileInputStream != null) {
					try {
						mFileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (file_content != null) {
			doc = new String(file_content);

			// With a "Size=N" header, N counts the characters of the XML part that starts at "<?";
			// the template id is read from that part and the page starts at the next '<' after it.
			// Without it (or with "Size=" at offset 0), the page is everything after "</card5d>".
			int index1 = doc.indexOf("Size=");
			if (index1 > 0) {
				int index2 = doc.indexOf("<?", index1);
				String str4card = doc.substring(
						index1 + "Size=".length(), index2);
				// Sizes are measured in characters of the decoded string, so they match bytes only
				// when the header part is single-byte text.
				int size = Integer.valueOf(str4card.trim());

				String str = doc.substring(index2, index2 + size);
				templateName = getTemplateId(str);
				CardUtils.debug(TAG, "templateName=" + templateName);
				doc = doc.substring(doc.indexOf("<", index2 + size),
						doc.length());
			} else {
				doc = doc.substring(doc.indexOf("</card5d>")
						+ "</card5d>".length(), doc.length());
			}
		}

		return doc;
	}

	/**
	 * Returns the id attribute of the first element named template (name compared
	 * case-insensitively), or null if there is none or parsing fails; it uses no fragment state.
	 */
	public static String getTemplateId(String template) {

		String tagetId = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(template));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("template".equalsIgnoreCase(xpp.getName())) {
						tagetId = xpp.getAttributeValue(null, "id");
						break;
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tagetId;
	}

	/**
	 * Reads to end of stream in 1024-byte chunks and leaves closing the input to the caller; an
	 * empty stream gives an empty array.
	 */
	private byte[] getByteFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] temp = new byte[1024];
		int size = 0;
		while ((size = in.read(temp)) != -1) {
			out.write(temp, 0, size);
		}
		byte[] content = out.toByteArray();
		out.close();
		return content;
	}

	/**
	 * Always returns the same File. When the file exists and is not already "v3", its content is
	 * replaced in place by the new HTML-plus-JSON form; a missing file is returned untouched.
	 */
	private File transOld5dToNew5d(File file) throws Exception {

		if (file != null && file.exists()) {

			FileInputStream fIn = new FileInputStream(file);
			byte[] fileContent = getByteFromInputStream(fIn);
			
			String doc = new String(fileContent);
			fIn.close();
			
			// Quick check by plain string search; for example '<template id="v3-abc"></template>'
			// yields "v3-abc" and the file is left as is.
			int fromIndex = doc.indexOf("<template id=\"");
			int endIndex = doc.indexOf("\"></template>");

			// The self-closing search starts at fromIndex so an earlier '"/>' in the file is not
			// picked up.
			if (endIndex == -1) {// 结尾不是”></template>“，而是”/>“的情况
				endIndex = doc.indexOf("\"/>", fromIndex);
			}

			if (fromIndex != -1 && endIndex != -1 && endIndex > fromIndex) {
				String mTemplateId = doc.substring(fromIndex + "<template id=\"".length(), endIndex);
				if (mTemplateId.startsWith("v3")) {
					return file;
				}
			}
			
			// Old layout: three header lines, then a "key=N" line giving the byte length of the
			// XML block. For example "Size=512" gives 512, and the value must lie between 0 and
			// the bytes left in the file.
			RandomAccessFile mreaRandomAccessFile = new RandomAccessFile(file, "r");
			try {
			mreaRandomAccessFile.readLine();
			mreaRandomAccessFile.readLine();
			mreaRandomAccessFile.readLine();// 创建时间;
			String card5DInfoSizeInfo = mreaRandomAccessFile.readLine();// 5D信息大小;
			int card5DInfoSize = Integer.parseInt(card5DInfoSizeInfo.substring(card5DInfoSizeInfo.indexOf("=") + 1, card5DInfoSizeInfo.length()));
			long remaining = mreaRandomAccessFile.length() - mreaRandomAccessFile.getFilePointer();
			if (card5DInfoSize < 0 || card5DInfoSize > remaining) {
				mreaRandomAccessFile.close();
				throw new IOException("invalid 5D info size: " + card5DInfoSize);
			}
			byte[] card5DInfo = new byte[card5DInfoSize];
			mreaRandomAccessFile.readFully(card5DInfo);
			
			JSONObject jobect = new JSONObject();

			// Clears every result of a previous conversion so values from another card do not
			// carry over.
			templateName = null;

			fivedInfoMaps.clear();
			descriptionMaps.clear();
			snsJson = new JSONObject();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// 禁止解析外部实体
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// Only startElement and endDocument do any work; the other callbacks are required by
			// ContentHandler and left empty.
			ContentHandler myHandler = new ContentHandler() {

				@Override
				public void startPrefixMapping(String prefix, String uri)
						throws SAXException {
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					// The template element has to come before its def elements, since defs seen
					// while templateName is still null are ignored.
					if (qName.equals("template")) {
						templateName = attributes.getValue("id");
					}

					if (templateName != null) {
						if (templateName.equals(V1_LINKEDID_TEMPLATE_KEY)) {
							if (qName.equals("def")) {
								String defId = attributes.getValue("id");
								String defKey = attributes.getValue("key");
								
								//v1-linkedin
								if (defId.equals(V1_LINKEDIN_EDUCATION_KEY)) {
									if (defKey.equals("text")) {
										// Stored as localized heading + newline + value, for
										// example "<heading>\n<value>".
										String descriptionContent = getResources().getString(R.string.c_fivedinfo_education_experience) + "\n" + attributes.getValue("value");
										descriptionMaps.put(V1_LINKEDIN_EDUCATION_KEY, descriptionContent);
									}
								} else if (defId.equals(V1_LINKEDIN_WORK_EXPERIENCE_KEY)) {
									if (defKey.equals("text")) {
										String descriptionContent = getResources().getString(R.string.c_fivedinfo_work_experience) + "\n" + attributes.getValue("value");
										descriptionMaps.put(V1_LINKEDIN_WORK_EXPERIENCE_KEY, descriptionContent);
									}
								} else if (defId.equals(V1_LINKEDIN_HOBBY_KEY)) {
									if (defKey.equals("text")) {
										String descriptionContent = getResources().getString(R.string.c_fivedinfo_hobby) + "\n" + attributes.getValue("value");
										descriptionMaps.put(V1_LINKEDIN_HOBBY_KEY, descriptionContent);
									}
								} else if (defId.equals(V1_LINKEDIN_WEBSITE_KEY)) {
									if (defKey.equals("uri")) {
										descriptionMaps.put(V1_LINKEDIN_WEBSITE_KEY, attributes.getValue("value"));
									}
								}
							}
						} else if (templateName.equals(V1_TEXT_BRIGHT_TEMPLATE_KEY)) {
							if (qName.equals("def")) {
								String defId = attributes.getValue("id");
								String defKey = attributes.getValue("key");
								
								//v1-textbright
								if (defId.equals("card_bg")) {
									// 忽略背景
								} else if (defId.equals(V1_TEXT_BRIGHT_NAME_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V1_TEXT_BRIGHT_NAME_KEY, attributes.getValue("value"));
									}
								} else if (defId.equals(V1_TEXT_BRIGHT_DESCRIPTION_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V1_TEXT_BRIGHT_DESCRIPTION_KEY, attributes.getValue("value"));
									}
								} else if (defId.equals(V1_TEXT_BRIGHT_WEBSITE_KEY)) {
									if (defKey.equals("uri")) {
										descriptionMaps.put(V1_TEXT_BRIGHT_WEBSITE_KEY, attributes.getValue("value"));
									}
								}
							}
						} else if (templateName.equals(V1_TEXT_DARK_TEMPLATE_KEY)) {
							if (qName.equals("def")) {
								String defId = attributes.getValue("id");
								String defKey = attributes.getValue("key");
								
								//v1-textdark
								if (defId.equals("card_bg")) {
									// 忽略背景
								} else if (defId.equals(V1_TEXT_DARK_NAME_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V1_TEXT_DARK_NAME_KEY, attributes.getValue("value"));
									}
								} else if (defId.equals(V1_TEXT_DARK_DESCRIPTION_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V1_TEXT_DARK_DESCRIPTION_KEY, attributes.getValue("value"));
									}
								} else if (defId.equals(V1_TEXT_DARK_WEBSITE_KEY)) {
									if (defKey.equals("uri")) {
										descriptionMaps.put(V1_TEXT_DARK_WEBSITE_KEY, attributes.getValue("value"));
									}
								}
							}
						} else if (templateName.equals(V1_ZIMAGE_TEMPLATE_KEY)) {
							if (qName.equals("def")) {
								String defId = attributes.getValue("id");
								String defKey = attributes.getValue("key");
								
								//v1-zimage
								if (defId.equals("card_bg")) {
									// 忽略背景
								} else if (defId.equals(V1_ZIMAGE_NAME_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V1_ZIMAGE_NAME_KEY, attributes.getValue("value"));
									}
								} else if (defId.equals(V1_ZIMAGE_DESCRIPTION_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V1_ZIMAGE_DESCRIPTION_KEY, attributes.getValue("value"));
									}
								} else if (defId.equals(V1_ZIMAGE_WEBSITE_KEY)) {
									if (defKey.equals("uri")) {
										descriptionMaps.put(V1_ZIMAGE_WEBSITE_KEY, attributes.getValue("value"));
									}
								}
							}
						} else if (templateName.equals(V2_TEXT_BRIGHT_LINKEDIN_TEMPLATE_KEY)) {
							if (qName.equals("def")) {
								String defId = attributes.getValue("id");
								String defKey = attributes.getValue("key");
								
								if (defId.equals("card_bg")) {
									// 忽略背景
								} else if (defId.equals("avatar")) {
									// 忽略头像
								} else if (defId.equals(V2_TEXT_BRIGHT_LINKEDIN_HOMEPAGE_KEY)) {
									if (defKey.equals("uri")) {
										try {
											// The homepage ends up in the output JSON under
											// "5d_sns" as { "5d_sns_linkedIn": value }.
											snsJson.put(FIVED_SNS_KEY + "_linkedIn", attributes.getValue("value"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} else if (defId.equals(V2_TEXT_BRIGHT_LINKEDIN_HEADLINE_KEY)) {
									if (defKey.equals("text")) {
										String descriptionContent = getResources().getString(R.string.c_fivedinfo_headline) + "\n" + attributes.getValue("value");
										descriptionMaps.put(V2_TEXT_BRIGHT_LINKEDIN_HEADLINE_KEY, descriptionContent);
									}
								} else if (defId.equals(V2_TEXT_BRIGHT_LINKEDIN_CITY_KEY)) {
									if (defKey.equals("text")) {
										String descriptionContent = getResources().getString(R.string.c_fivedinfo_city) + "\n" + attributes.getValue("value");
										descriptionMaps.put(V2_TEXT_BRIGHT_LINKEDIN_CITY_KEY, descriptionContent);
									}
								} else if (defId.equals(V2_TEXT_BRIGHT_LINKEDIN_SKILL_KEY)) {
									if (defKey.equals("text")) {
										String descriptionContent = getResources().getString(R.string.c_fivedinfo_skill) + "\n" + attributes.getValue("value");
										descriptionMaps.put(V2_TEXT_BRIGHT_LINKEDIN_SKILL_KEY, descriptionContent);
									}
								} else if (defId.equals(V2_TEXT_BRIGHT_LINKEDIN_EDUCATION_KEY)) {
									if (defKey.equals("text")) {
										String descriptionContent = getResources().getString(R.string.c_fivedinfo_education) + "\n" + attributes.getValue("value");
										descriptionMaps.put(V2_TEXT_BRIGHT_LINKEDIN_EDUCATION_KEY, descriptionContent);
									}
								} else if (defId.equals(V2_TEXT_BRIGHT_LINKEDIN_AWARD_KEY)) {
									if (defKey.equals("text")) {
										String descriptionContent = getResources().getString(R.string.c_fivedinfo_award) + "\n" + attributes.getValue("value");
										descriptionMaps.put(V2_TEXT_BRIGHT_LINKEDIN_AWARD_KEY, descriptionContent);
									}
								}
							}
						} else if (templateName.equals(V2_TEXT_IMAGE_TEMPLATE_KEY)) {
							if (qName.equals("def")) {
								String defId = attributes.getValue("id");
								String defKey = attributes.getValue("key");
								
								//v2-textimage;
								if (defId.equals("card_bg")) {
									// 忽略背景
								} else if (defId.equals(V2_TEXT_IMAGE_NAME_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V2_TEXT_IMAGE_NAME_KEY, attributes.getValue("value"));
									}
								} else if (defId.equals(V2_TEXT_IMAGE_DESCRIPTION_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V2_TEXT_IMAGE_DESCRIPTION_KEY, attributes.getValue("value"));
									}
								} else if (defId.equals(V2_TEXT_IMAGE_WEBSITE_KEY)) {
									if (defKey.equals("uri")) {
										descriptionMaps.put(V2_TEXT_IMAGE_WEBSITE_KEY, attributes.getValue("value"));
									}
								}
							}
						} else if (templateName.equals(V2_VIDEO_TEMPLATE_KEY)) {
							if (qName.equals("def")) {
								String defId = attributes.getValue("id");
								String defKey = attributes.getValue("key");
								
								//v2-video;
								if (defId.equals("video")) {
									if (defKey.equals("src")) {
										// Builds a server download URL for the video file named in
										// value. The query key depends on the source: user_id for
										// the user's own card, cid_5d for an id, or the file's
										// base name for a path (e.g. "/x/abc123.dat" gives
										// cid_5d=abc123). Here an id is checked before a path.
										BcrApplication app = (BcrApplication) getActivity().getApplication();
										BcrApplication.AccountState mAccount = app.getCurrentAccount();
										String key_value = null;
										CardUtils.debug(TAG, "mMultimediaPath1="+mMultimediaPath+"  mMultimeidaId="+mMultimeidaId);
										if (mMultimediaPath == null && mMultimeidaId == null) {// 我的名片
											key_value = "user_id=" + mAccount.getUid();

										} else if (mMultimeidaId != null) {// 普通名片
											key_value = "cid_5d=" + mMultimeidaId;

										} else if (mMultimediaPath != null) {// 本地文件

											int startIndex = mMultimediaPath.lastIndexOf("/");
											int endIndex = mMultimediaPath.lastIndexOf(".");
											String cid_id = mMultimediaPath.substring(startIndex + 1, endIndex);
											CardUtils.debug(TAG, "cid_id="+cid_id);
											key_value = "cid_5d=" + cid_id;
										}
										
										String videoUrl = WebURLManager.getVideoUrl() + "/download_video?" + key_value + "&file_name=" + attributes.getValue("value") + "&types=mp4";
										
										CardUtils.debug(TAG, "old videoPath="+videoUrl);
										fivedInfoMaps.put(FIVED_VIDEO_KEY, videoUrl);
									}
								} else if (defId.equals(V2_VIDEO_TITLE_KEY)) {
									if (defKey.equals("text")) {
										descriptionMaps.put(V2_VIDEO_TITLE_KEY, attributes.getValue("value"));
									}
								}
							}
						}
					}

				}

				@Override
				public void startDocument() throws SAXException {

				}

				@Override
				public void skippedEntity(String name) throws SAXException {

				}

				@Override
				public void setDocumentLocator(Locator locator) {

				}

				@Override
				public void processingInstruction(String target, String data)
						throws SAXException {

				}

				@Override
				public void ignorableWhitespace(char[] ch, int start,
						int length) throws SAXException {

				}

				@Override
				public void endPrefixMapping(String prefix) throws SAXException {

				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {

				}

				// Joins the collected parts in a fixed order, separated by blank lines, with the
				// last part carrying no separator. For example name "A", description "B" and
				// website "w" give "A\n\nB\n\nw". Absent parts are skipped, and an empty string is
				// still stored when all are absent.
				@Override
				public void endDocument() throws SAXException {
					if (templateName != null) {
						if (templateName.equals(V1_LINKEDID_TEMPLATE_KEY)) {
							String templateWorkExperience = descriptionMaps.get(V1_LINKEDIN_WORK_EXPERIENCE_KEY);
							String templateHobby = descriptionMaps.get(V1_LINKEDIN_HOBBY_KEY);
							String templateEduaction = descriptionMaps.get(V1_LINKEDIN_EDUCATION_KEY);
							String templateWebsite = descriptionMaps.get(V1_LINKEDIN_WEBSITE_KEY);
							
							String description = "";
							if (templateWorkExperience != null) {
								description += templateWorkExperience + "\n\n";
							}
							if (templateHobby != null) {
								description += templateHobby + "\n\n";
							}
							if (templateEduaction != null) {
								description += templateEduaction + "\n\n";
							}
							if (templateWebsite != null) {
								description += templateWebsite;
							}
							fivedInfoMaps.put(FIVED_DESCRIPTION_KEY, description);
							
						} else if (templateName.equals(V1_TEXT_BRIGHT_TEMPLATE_KEY)) {
							// This local templateName shadows the field only inside this branch;
							// the template was already chosen from the field.
							String templateName = descriptionMaps.get(V1_TEXT_BRIGHT_NAME_KEY);
							String templateDescription = descriptionMaps.get(V1_TEXT_BRIGHT_DESCRIPTION_KEY);
							String templateWebsite = descriptionMaps.get(V1_TEXT_BRIGHT_WEBSITE_KEY);
							
							String description = "";
							if (templateName != null) {
								description += templateName + "\n\n";
							}
							if (templateDescription != null) {
								description += templateDescription + "\n\n";
							}
							if (templateWebsite != null) {
								description += templateWebsite;
							}
							fivedInfoMaps.put(FIVED_DESCRIPTION_KEY, description);
							
						} else if (templateName.equals(V1_TEXT_DARK_TEMPLATE_KEY)) {
							String templateName = descriptionMaps.get(V1_TEXT_DARK_NAME_KEY);
							String templateDescription = descriptionMaps.get(V1_TEXT_DARK_DESCRIPTION_KEY);
							String templateWebsite = descriptionMaps.get(V1_TEXT_DARK_WEBSITE_KEY);
							
							String description = "";
							if (templateName != null) {
								description += templateName + "\n\n";
							}
							if (templateDescription != null) {
								description += templateDescription + "\n\n";
							}
							if (templateWebsite != null) {
								description += templateWebsite;
							}
							fivedInfoMaps.put(FIVED_DESCRIPTION_KEY, description);
							
						} else if (templateName.equals(V1_ZIMAGE_TEMPLATE_KEY)) {
							String templateName = descriptionMaps.get(V1_ZIMAGE_NAME_KEY);
							String templateDescription = descriptionMaps.get(V1_ZIMAGE_DESCRIPTION_KEY);
							String templateWebsite = descriptionMaps.get(V1_ZIMAGE_WEBSITE_KEY);
							
							String description = "";
							if (templateName != null) {
								description += templateName + "\n\n";
							}
							if (templateDescription != null) {
								description += templateDescription + "\n\n";
							}
							if (templateWebsite != null) {
								description += templateWebsite;
							}
							fivedInfoMaps.put(FIVED_DESCRIPTION_KEY, description);
							
						} else if (templateName.equals(V2_TEXT_BRIGHT_LINKEDIN_TEMPLATE_KEY)) {
							String templateHeadLine = descriptionMaps.get(V2_TEXT_BRIGHT_LINKEDIN_HEADLINE_KEY);
							String templateCity = descriptionMaps.get(V2_TEXT_BRIGHT_LINKEDIN_CITY_KEY);
							String templateSkill = descriptionMaps.get(V2_TEXT_BRIGHT_LINKEDIN_SKILL_KEY);
							String templateEducation = descriptionMaps.get(V2_TEXT_BRIGHT_LINKEDIN_EDUCATION_KEY);
							String templateAward= descriptionMaps.get(V2_TEXT_BRIGHT_LINKEDIN_AWARD_KEY);
							
							String description = "";
							if (templateHeadLine != null) {
								description += templateHeadLine + "\n\n";
							}
							if (templateCity != null) {
								description += templateCity + "\n\n";
							}
							if (templateSkill != null) {
								description += templateSkill + "\n\n";
							}
							if (templateEducation != null) {
								description += templateEducation + "\n\n";
							}
							if (templateAward != null) {
								description += templateAward;
							}
							fivedInfoMaps.put(FIVED_DESCRIPTION_KEY, description);
							
						} else if (templateName.equals(V2_TEXT_IMAGE_TEMPLATE_KEY)) {
							String templateName = descriptionMaps.get(V2_TEXT_IMAGE_NAME_KEY);
							String templateDescription = descriptionMaps.get(V2_TEXT_IMAGE_DESCRIPTION_KEY);
							String templateWebsite = descriptionMaps.get(V2_TEXT_IMAGE_WEBSITE_KEY);
							
							String description = "";
							if (templateName != null) {
								description += templateName + "\n\n";
							}
							if (templateDescription != null) {
								description += templateDescription + "\n\n";
							}
							if (templateWebsite != null) {
								description += templateWebsite;
							}
							fivedInfoMaps.put(FIVED_DESCRIPTION_KEY, description);
							
						}	else if (templateName.equals(V2_VIDEO_TEMPLATE_KEY)) {
							String templateTitle = descriptionMaps.get(V2_VIDEO_TITLE_KEY);
							
							String description = "";
							if (templateTitle != null) {
								description += templateTitle;
							}
							fivedInfoMaps.put(FIVED_DESCRIPTION_KEY, description);
							
						}
					}
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {

				}
			};
			xr.setContentHandler(myHandler);
			xr.parse(new InputSource(new ByteArrayInputStream(card5DInfo)));

			// For every template except v2 LinkedIn, the XML is followed by a skipped line, a line
			// ending in the image file name, another skipped line, and then raw image bytes up to
			// end of file.
			if (!templateName.equals(V2_TEXT_BRIGHT_LINKEDIN_TEMPLATE_KEY)) {				
				mreaRandomAccessFile.readLine();
				String cardImageTypeInfo = mreaRandomAccessFile.readLine();
				mreaRandomAccessFile.readLine();
				ByteArrayOutputStream ostream = new ByteArrayOutputStream(1024);
				byte[] temp = new byte[1024];
				int size = 0;
				while ((size = mreaRandomAccessFile.read(temp)) != -1) {
					ostream.write(temp, 0, size);
				}
				byte[] content = ostream.toByteArray();
				if (content.length > 0) {
					// The image type is whatever follows the last '.', e.g. "card.jpg" gives
					// "data:image/jpg;base64,...". An empty remainder stores no image.
					String fivedImageType = cardImageTypeInfo.substring(cardImageTypeInfo.lastIndexOf(".") + 1, cardImageTypeInfo.length());
					String encodeImage = "data:image/" + fivedImageType + ";base64," + Base64.encodeToString(content, Base64.DEFAULT);
					fivedInfoMaps.put(FIVED_IMAGE_KEY, encodeImage);
				}
				ostream.close();
				mreaRandomAccessFile.close();
			}
			
			String fivedImage = fivedInfoMaps.get(FIVED_IMAGE_KEY);
            String fivedVideo = fivedInfoMaps.get(FIVED_VIDEO_KEY);
            String fivedDescription = fivedInfoMaps.get(FIVED_DESCRIPTION_KEY);

            // The sns object is added only when it holds at least one entry.
            if (snsJson.length() > 0) {
        		try {
					jobect.put(FIVED_SNS_KEY, snsJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
                
            // With no image in the old file, the bundled moren.png is used as the card image.
            if (fivedImage != null) {
                jobect.put(FIVED_IMAGE_KEY, fivedImage);
            } else {
                jobect.put(FIVED_IMAGE_KEY, "data:image/png;base64," + getMorenBase64());
            }

            if (fivedVideo != null) {
                jobect.put(FIVED_VIDEO_KEY, fivedVideo);
            }

            if (fivedDescription != null) {
                jobect.put(FIVED_DESCRIPTION_KEY, fivedDescription);
            }

            String jsonStr = jobect.toString();
            CardUtils.debug(TAG, "jsonStr="+jsonStr);
            // Wraps the JSON in the bundled page template and, when that succeeds, overwrites the
            // original file with the result encoded as UTF-8.
            String newHtmlStr = setNew5dHtmlStr(jsonStr);

            if (!TextUtils.isEmpty(newHtmlStr)) {
            	ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(file, false);
    	        OutputStreamWriter outWriter = new OutputStreamWriter(fos, "UTF-8");
    	        outWriter.write(newHtmlStr);
    	        outWriter.close();
            }
			} finally {
				mreaRandomAccessFile.close();
			}
		}
		return file;
	}

	/**
	 * Reads the asset moren.png fully and returns it Base64-encoded, or null if reading fails.
	 */
	private String getMorenBase64() {
		String base64Str = null;
		ByteArrayOutputStream outputStream = null;
		InputStream inputStream = null;

		try {
			inputStream = getActivity().getAssets().open("moren.png");
			outputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			base64Str = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return base64Str;
	}
	
	/**
	 * Builds a new-format file from the bundled mycard_5d.dat: the Time field is set to the
	 * current Unix seconds and the first json script block gets the given JSON. Returns "" if the
	 * asset cannot be read.
	 */
	private String setNew5dHtmlStr(String mJSONInfo) {

		String str = "";
		InputStream inputStream = null;
		try {
			inputStream = getResources().getAssets().open("mycard_5d.dat");
			byte[] file_content = getByteFromInputStream(inputStream);
			str = new String(file_content);
			//set time
			String delId1 = str.substring(str.indexOf("Time="), str.indexOf("Name="));
			str = str.replace(delId1, "Time=" + System.currentTimeMillis() / 1000 + "\n");
			//set json
			String reguex = "<script id=\"json\".*?>([\\s\\S]*?)</script>";

			Pattern pat = Pattern.compile(reguex);
			Matcher mat = pat.matcher(str);
			String str_json = null;
			if (mat.find()) {
				str_json = mat.group(1);// 这是小括号里匹配的内容
			}

			// Literal replacement, so every copy of the old JSON text in the template is replaced.
			str = str.replace(str_json, mJSONInfo);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return str;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A registered listener takes precedence. Otherwise the expanded Activity opens with the
		// same id, path and card id; isMyCard and the card-info flag are not passed, so they
		// default to false there.
		if (id == R.id.blank_view) {
			CardUtils.debug(TAG, "onClick R.id.blank_view");
			if (mOnBlankViewClickListener != null) {//如果设置了点击监听
				mOnBlankViewClickListener.onClick();
			}else{
				Intent intent = new Intent(getActivity(),
						Activity.class);
				Bundle oldbundle = getArguments();
				if (oldbundle == null) {
					new Bundle();
				}
				Bundle bundle = new Bundle();
				bundle.putInt(INTENT_SHOWMODE, MODE_EXPANSION);
				bundle.putString(INTENT_5D_ID, mMultimeidaId);
				bundle.putString(INTENT_FILEPATH, mMultimediaPath);
				bundle.putLong(INTENT_CARD_ID, mCardId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * Result codes: -1 for failure, 2 when the local file is current, otherwise the value returned
	 * by TianShuAPI.queryHyperCard. onPostExecute only re-renders on 1.
	 */
	class LoadHyerCardTask extends AsyncTask<String, Integer, Integer> {
		ProgressBar mProgressBar;
		private String hcId = null;

		@Override
		protected Integer doInBackground(String... params) {
			// Returns early when the fragment is no longer attached, since the content resolver
			// comes from the activity.
			if (getActivity() == null) {
				return -1;
			}

			final String id = params[0];
			hcId = id;
			int result = -1;

			long hycard_time = -1;
			File dirFile = new File(Const.DIR_HYPER_CARDS);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
			int update = 1;
			// Reads the update flag and timestamp from this card's row; with no row, update stays
			// 1 and the timestamp -1.
			Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mCardId);
			Cursor cursor = getActivity().getContentResolver().query(
					uri,
					new String[] { "hypercard_updated",
							"hypercard_timestamp" },
					"hypercard_id=?", new String[] { id }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					update = cursor.getInt(0);
					hycard_time = cursor.getLong(1);
				}
				cursor.close();
			}

			File hyerFile = null;
			boolean shouldDown = false;
			hyerFile = new File(Const.DIR_HYPER_CARDS + id + ".dat");
			CardUtils.debug(TAG, "hcfile=" + Const.DIR_HYPER_CARDS + id
					+ ".dat" + "   hyerFile.exists()="
					+ hyerFile.exists());
			// update 1 uses the local file if present and downloads only when it is absent; update
			// 2 always downloads; any other value does nothing and the result stays -1.
			if (1 == update) {
				if (hyerFile.exists()) {
					result = 2;
				} else {
					shouldDown = true;// 本地没有文件，需要下载
				}
			}
			CardUtils.debug(TAG, "update=" + update);
			if (2 == update || shouldDown) {
				// Downloads to a temp file so an existing copy is replaced only by a non-empty
				// download. An empty temp file is deleted, and the result becomes -1 only when no
				// local copy exists.
				File tmpFile = new File(Const.CARD_TMP_FOLDER + id
						+ ".dat");
				try {
					OutputStream out = new ISEncryptFile.FileOutputStream(tmpFile);
					result = TianShuAPI.queryHyperCard(id, hycard_time, out, 0);
				} catch (Exception e) {
					e.printStackTrace();
					CardUtils.debug(TAG, "download hyper file failed!");
					result = -1;
				}

				if (tmpFile.exists()) {
					if (tmpFile.length() > 0) {
						if (hyerFile.exists()) {
							hyerFile.delete();
						}
						tmpFile.renameTo(hyerFile);
					} else {
						tmpFile.delete();
						if (!hyerFile.exists()) {
							result = -1;
						}
					}
				}
			}
			CardUtils.debug(TAG, "result=" + result);

			return result;
		}

		@Override
		protected void onPreExecute() {

			mProgressBar = new ProgressBar(getActivity());
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The task can finish after the fragment has left its activity, so nothing is done
			// then.
			if (getActivity() == null) {
				return;
			}

			// On failure a toast is shown and the page from loadWebview stays as it was.
			if (result == -1) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						getString(R.string.hc_show_template_download_failed),
						Toast.LENGTH_LONG).show();
				return;
			} else {
				String m5DFilePath = Const.DIR_HYPER_CARDS + hcId
						+ ".dat";
				int result1 = result;
				// Only a fresh download (1) re-renders; a current local file (2) was already shown
				// by loadWebview.
				if (result1 == 1&& MultimediaViewFragment.this!=null&&!MultimediaViewFragment.this.isDetached()) {
					CardUtils.debug(TAG, "m5DFilePath==" + m5DFilePath);
					freshUI(new File(m5DFilePath));
					Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI,
								mCardId);
					ContentResolver resolver = getActivity()
							.getContentResolver();
					// Only the second column, the update flag, is used.
					Cursor c = resolver.query(u, new String[] {
							"hypercard__update_msgid",
							"hypercard_updated" }, null, null, null);

					int update = 1;
					if (c != null) {
						if (c.moveToNext()) {
							c.getString(0);
							update = c.getInt(1);
						}
						c.close();
					}

					// Marks rows with this hyper-card id as up to date, so the next open uses the
					// local file without downloading again.
					if (update == 2) {
						Uri cardUri = CardContacts.CardTable.CONTENT_URI;
						ContentValues values = new ContentValues();
						values.put("hypercard_updated", 1);
						resolver.update(cardUri, values,
								"hypercard_id=?", new String[] { hcId });
					}
				}
			}
		}
	}

	/**
	 * Hosts the fragment, passing the intent extras as its arguments with INTENT_IS_SHOW_MENU set
	 * to true so the options menu is enabled. The fragment field is only set on first creation, so
	 * after re-creation the back handling below falls through to the default.
	 */
	public static class Activity extends ActionBarActivity {

		MultimediaViewFragment fragment=null;
		 @Override
		 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.new5d_layout);
		 CardUtils.setOrientation(this);
		 
		 if (savedInstanceState == null) {
		     fragment = new MultimediaViewFragment();

		     Intent inte = getIntent();
		     inte.putExtra(INTENT_IS_SHOW_MENU, true);
		     fragment.setArguments(inte.getExtras());
		     setTitle(R.string.c_msg_more_info);
		     getSupportFragmentManager().beginTransaction()
		     .add(R.id.content, fragment)
		     .commit();
		 }
		 }
		 
		 /**
		  * The fragment first gets a chance to leave its custom view; otherwise RESULT_OK is set
		  * if an edit happened, and the default back handling follows.
		  */
		 @Override
		public void onBackPressed() {
			 if (fragment!=null) {
				 if (fragment.onBackPressed()) {
					 return;
				 }
				 if (fragment.mIsNew5dCard) {
					 setResult(RESULT_OK);
				 }
			 }
			super.onBackPressed();
		}
		 
		 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			 // Home tries to leave the custom view and sets RESULT_OK after an edit; the
			 // custom-view result is ignored and the item is passed on to the superclass.
			 switch (item.getItemId()) {
			case android.R.id.home:
				 if (fragment!=null) {
					 fragment.onBackPressed();
					 if (fragment.mIsNew5dCard) {
						 setResult(RESULT_OK);
					 }
				 }
				break;

			default:
				break;
			}
			 
			return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Shows a load-failure dialog with the given message; its positive button finishes the host
	 * activity.
	 */
	void showFatalError(int errorMessage) {

		new DialogHelper.Builder(getActivity()).setTitle(
				R.string.hc_show_dialog_title_load_failed)
				.setMessage(errorMessage)
				.setPositiveButton(R.string.hc_show_btn_label_exist,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								getActivity().finish();
							}
						}).create().show();
	}
}
