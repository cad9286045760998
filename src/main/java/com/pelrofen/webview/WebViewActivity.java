package com.pelrofen.webview;

import com.pelrofen.camcard.enterprise.R;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;

import app.resources.ImageSaver;
import app.resources.StringResources;

/**
 * eg: targeturl - url
 * WebviewActivity.startActivity(context, url);
 * WebviewActivity.startActivity(context, url, false);
 * WebviewActivity.startActivity(context,url, label, needMoreMenu, isLabelFix))
 *
 */
public class WebViewActivity extends ActionBarActivity {

    /**
     * we must use intent.putExtra() for url
     */
    public static final String EXTRA_KEY_URL = "targeturl";
    public static final String EXTRA_KEY_LABEL = "tagetkfkalabel";
    public static final String EXTRA_KEY_FIX_LABEL = "islabelfix";
    public static final String EXTRA_KEY_SHOW_BOTTOM_BTN = "isshowbottombtn";
    public static final String EXTRA_KEY_SHOW_MORE_MENU = "isshowmoremenu";
    // bottom button text 
    public static final String EXTRA_KEY_BOTTOM_BUTTON_LABEL_OK = "EXTRA_KEY_BOTTOM_BUTTON_LABEL_OK";
    public static final String EXTRA_KEY_BOTTOM_BUTTON_LABEL_CANCEL = "EXTRA_KEY_BOTTOM_BUTTON_LABEL_CANCEL";
    private WebViewFragment fragment;
    // bottom button listeners
    static BottomBtnClickListener okListener;
    /**
     * Listeners cannot travel in Intent extras, so they are held statically between startActivity
     * and init. They are set by the six-argument startActivity and cleared in onDestroy once the
     * activity that took them finishes.
     */
    static BottomBtnClickListener cancelListener;
    // the listeners this screen took from the static fields in init; its buttons call these
    private BottomBtnClickListener myOkListener, myCancelListener;

    /**
     *
     * @param context context
     * @param url link
     * @param okString bottom button ok string
     * @param okListenerParam ok button click listener
     * @param cancelString bottom button cancel string
     * @param cancelListenerParam cancel button click listener
     */
    public static void startActivity(Context context, String url, int okString,
            BottomBtnClickListener okListenerParam, int cancelString, BottomBtnClickListener cancelListenerParam) {
        // Stored before the activity starts, and each call replaces listeners left by an earlier
        // call.
        cancelListener = cancelListenerParam;
        okListener = okListenerParam;
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra(EXTRA_KEY_URL, url);
        // These are string resource ids. init treats a missing id as -1 and then leaves that
        // button unset.
        i.putExtra(EXTRA_KEY_BOTTOM_BUTTON_LABEL_OK, okString);
        i.putExtra(EXTRA_KEY_BOTTOM_BUTTON_LABEL_CANCEL, cancelString);
        i.putExtra(EXTRA_KEY_SHOW_BOTTOM_BTN, true);
        i.putExtra(EXTRA_KEY_SHOW_MORE_MENU, false);
        context.startActivity(i);
    }

    /**
     * No more-menu extra is put here, so init falls back to true and the menu shows.
     */
    public static void startActivity(Context context, String url) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra(EXTRA_KEY_URL, url);
        context.startActivity(i);
    }

    public static void startActivity(Context context, String url, boolean needMoreMenu) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra(EXTRA_KEY_URL, url);
        i.putExtra(EXTRA_KEY_SHOW_MORE_MENU, needMoreMenu);
        context.startActivity(i);
    }

    public static void startActivity(Context context, String url, boolean showBottomMenu,
                                     boolean needMoreMenu, GoToClass goToClass) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra(EXTRA_KEY_URL, url);
        i.putExtra(EXTRA_KEY_SHOW_BOTTOM_BTN, showBottomMenu);
        i.putExtra(EXTRA_KEY_SHOW_MORE_MENU, needMoreMenu);
        context.startActivity(i);
    }

    public static void startActivity(Fragment fragment, String url) {
        Intent i = new Intent(fragment.getActivity(), WebViewActivity.class);
        i.putExtra(EXTRA_KEY_URL, url);
        fragment.startActivity(i);
    }

    public static void startActivity(Fragment fragment, String url, boolean needMoreMenu) {
        Intent i = new Intent(fragment.getActivity(), WebViewActivity.class);
        i.putExtra(EXTRA_KEY_URL, url);
        i.putExtra(EXTRA_KEY_SHOW_MORE_MENU, needMoreMenu);
        fragment.startActivity(i);
    }

    /**
     * @param context
     * @param url
     * @param label stat label
     * @param isNeedMenu   show more menu on action bar
     * @param isLabelFix   whether the stat label is fixed
     */
    public static void startActivity(Context context, String url, String label, boolean isNeedMenu, boolean isLabelFix) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra(EXTRA_KEY_URL, url);
        i.putExtra(EXTRA_KEY_LABEL, label);
        i.putExtra(EXTRA_KEY_SHOW_MORE_MENU, isNeedMenu);
        i.putExtra(EXTRA_KEY_FIX_LABEL, isLabelFix);
        context.startActivity(i);
    }

    public static GoToClass mGoToClass;
    public static interface GoToClass {

    }
    private String imageUrl;
    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    public void init(Intent intent) {
        String url = intent.getStringExtra(EXTRA_KEY_URL);
        String label = intent.getStringExtra(EXTRA_KEY_LABEL);
        boolean isLabelFix = intent.getBooleanExtra(EXTRA_KEY_FIX_LABEL, false);
        // Defaults to true, so callers that omit this extra get the more menu.
        boolean isNeedMenu = intent.getBooleanExtra(
                EXTRA_KEY_SHOW_MORE_MENU, true);
        boolean isShowBottomButton = intent.getBooleanExtra(EXTRA_KEY_SHOW_BOTTOM_BTN, false);
        if (isShowBottomButton) {
            myOkListener = okListener;
            myCancelListener = cancelListener;
            findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
            int ok = intent.getIntExtra(EXTRA_KEY_BOTTOM_BUTTON_LABEL_OK, -1);
            TextView okButon = findViewById(R.id.bt_ok);
            // The button is only labelled, made visible and wired when a resource id was passed.
            if (ok != -1) {
                okButon.setText(ok);
                okButon.setVisibility(View.VISIBLE);
                okButon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener this screen took in init, so another screen started or
                        // closed meanwhile does not change what this button calls.
                        if (myOkListener != null) {
                            myOkListener.onBottomBtnClick(WebViewActivity.this, v);
                        }
                    }
                });
            }

            int cancel = intent.getIntExtra(EXTRA_KEY_BOTTOM_BUTTON_LABEL_CANCEL, -1);
            TextView cancelButton = findViewById(R.id.bt_cancel);
            if (cancel != -1) {
                cancelButton.setText(cancel);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (myCancelListener != null) {
                            myCancelListener.onBottomBtnClick(WebViewActivity.this, v);
                        }
                    }
                });
            }
        }
        // The existing fragment is kept when onNewIntent calls init again, so setInitParams
        // updates the one already added instead of creating a second.
        if (fragment == null) {
            fragment = new WebViewFragment();
        }
        fragment.setInitParams(url, label, isLabelFix, isNeedMenu);
    }

    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        WebViewUtils.getInstance(this);
        WebViewUtils.sWebDbInterface.onWebViewActivityCreate(this);

        setContentView(R.layout.web_ac_web_view);
        // After recreation (e.g. rotation) the fragment manager has already restored the fragment,
        // so init updates that one and only a first start adds it. Later intents only re-run init.
        fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean restored = fragment != null;
        init(getIntent());
        if (!restored) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuItem.OnMenuItemClickListener clickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                // Matches the item id 1 given to menu.add below.
                case 1:
                    new ImageSaver(WebViewActivity.this).executeDownloadImage(imageUrl);
                    break;
                }
                return true;
            }
        };

        if(v instanceof WebView){
            final WebView.HitTestResult webViewHitTestResult = ((WebView) v).getHitTestResult();
            if (webViewHitTestResult != null) {
                int type = webViewHitTestResult.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // Kept on the activity because the save click runs later than this hit test.
                    imageUrl = webViewHitTestResult.getExtra();
                    menu.setHeaderTitle("提示");
                    menu.add(0, 1, 0, StringResources.c_save_to_local).setOnMenuItemClickListener(
                            clickListener);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static references so the callbacks are not kept after this activity ends. An
        // instance destroyed without finishing (e.g. recreated after rotation) keeps them for the
        // one that replaces it, and listeners another screen has set since are left to that one.
        if (isFinishing()) {
            if (cancelListener == myCancelListener) cancelListener = null;
            if (okListener == myOkListener) okListener = null;
        }
    }

    /**
     * 按住虚拟按键返回键时，回退页
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first and may consume it. The fragment is always non-null here
        // because onCreate runs init.
        if (fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() still returns the launching intent.
        init(intent);
    }

    public static interface BottomBtnClickListener {
        void onBottomBtnClick(Activity webviewActivity, View btnView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // log the back click before closing
            WebViewUtils.getInstance(WebViewActivity.this).loggerPrint(300007);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }
}
