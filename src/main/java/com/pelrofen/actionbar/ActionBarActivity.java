/*
 * Base activity that places each subclass's content inside an inflated wrapper holding a
 * status-bar background strip and a Toolbar, sets up edge-to-edge window bars through
 * EdgeToEdgeManager, and can move content into a DrawerLayout with side drawers. All three
 * setContentView overloads go through setContentWithToolbar, which reads mIfToolbarOverlay and
 * isHideStatusBar at call time, so setToolbarOverlay and setHideStatusBar work only if called
 * earlier. setSlidingMenu and buildDrawer just record layout ids and create a HackyDrawerLayout;
 * views are rearranged later, in onPostCreate through addDrawer. Lifecycle callbacks report to the
 * Application when it implements ActivityActionListener.
 */
package com.pelrofen.actionbar;

import com.pelrofen.camcard.enterprise.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelrofen.actionbar.manager.EdgeToEdgeManager;

import org.xmlpull.v1.XmlPullParser;


import java.lang.reflect.Field;

/**
 * 用于继承的基类Activity，包含基本属性如下：
 * <ul>
 * <li>统一的ActionBar，通过{@link #mToolbar}可获取
 * </ul>
 * <p>子类调用{@link #setContentView(View)}、{@link #setContentView(int)}、{@link #setContentView(View, ViewGroup.LayoutParams)}
 * 进行xml layout布局，布局会被放入包含ToolBar的外层布局中。
 *  如果需要加载左右抽屉，抽屉layout的id需要分别赋给{@link #mLeftDrawerLayoutId}、{@link #mRightDrawerLayoutId}，
 *  需要放入抽屉的内容view的id赋给{@link #contentViewId}</p>
 * <p>如需要使用dialog样式的窗口，可使用{@link #wrapDialog(Window)}按屏幕方向调整窗口大小
 *
 */
@SuppressLint("NewApi")
public class ActionBarActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * ID of the content view to wrap in the drawer
     */
    int contentViewId;

    /**
     * Created by setSlidingMenu or buildDrawer and filled in onPostCreate; addDrawer touches it
     * only when a drawer layout id is not -1.
     */
    DrawerLayout mDrawer;

    /**
     * Null until setContentWithToolbar runs, and stays null when the inflated wrapper has no
     * R.id.toolbar; onKeyUp and setContentWithToolbar check for that.
     */
    protected Toolbar mToolbar;
    /**
     * Centered bold title, created only when useNewToolBar() is true; setTitle then writes here
     * instead of to the action bar.
     */
    private TextView mTvTitle;

    /**
     * When true, setContentWithToolbar inflates toolbar_overlay_layout instead of
     * have_toolbar_layout.
     */
    private boolean mIfToolbarOverlay = false;

    /**
     * When true, the status bar background strip gets height 0 instead of the real status bar
     * height.
     */
    private boolean isHideStatusBar = false;
    /**
     * Set by wrapDialog so onConfigurationChanged re-applies the dialog sizing for the new
     * orientation.
     */
    boolean needWrapDialog = false;

    /**
     * -1 means no drawer on that side; when both stay -1, addDrawer leaves the view tree
     * untouched.
     */
    int mLeftDrawerLayoutId = -1;
    int mRightDrawerLayoutId = -1;

    /**
     * A null view is ignored, so no content view is set at all.
     */
    @Override
    public void setContentView(View layout) {
        if (layout != null) {
            setContentWithToolbar(layout, -1, null);
        }
    }

    /**
     * Records only the left drawer; contentViewId keeps its current value (0 unless set), so
     * addDrawer then wraps the whole decor child rather than one view. The drawer is returned so
     * callers can configure it before onPostCreate.
     */
    public DrawerLayout setSlidingMenu(int slideViewId) {
        mLeftDrawerLayoutId = slideViewId;
        mDrawer = new HackyDrawerLayout(this);
        return mDrawer;
    }

    /**
     * Passes a null view so setContentWithToolbar inflates layoutResID into the content container.
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentWithToolbar(null, layoutResID, null);
    }

    /**
     * The params are applied to the outer toolbar wrapper in super.setContentView, not to the
     * view, which joins the FrameLayout container with default params.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        setContentWithToolbar(view, -1, params);
    }

    /**
     * A contentViewId above 0 makes addDrawer reparent only that view into the drawer instead of
     * the decor view's first child.
     */
    public DrawerLayout setSlidingMenu(int slideViewId, int contentViewId) {
        mLeftDrawerLayoutId = slideViewId;
        mDrawer = new HackyDrawerLayout(this);
        this.contentViewId = contentViewId;
        return mDrawer;
    }

    /**
     * Converts density-independent pixels with the display metrics; the cast truncates, e.g. 16dp
     * at density 2.75 gives 44.0 → 44, and 10.5dp at density 1.5 gives 15.75 → 15.
     */
    public static int dp2px(Context context, float dpValue) {
        Resources resource = context.getResources();
        DisplayMetrics dm = resource.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, dm);
    }

    /**
     * Sets ViewConfiguration's private static sHasPermanentMenuKey to false by reflection;
     * onCreate calls this before super.onCreate. A missing field or denied access is printed and
     * otherwise ignored.
     */
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get navigation bar height
     *
     * @return
     */
    private int getNavigationBarHeight() {
        int statusH = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("navigation_bar_height");
            int id = Integer.parseInt(field.get(obj).toString());
            statusH = getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusH;
    }

    /**
     * Same reflective lookup for status_bar_height, 0 on failure; used only by the drawer margin
     * logic, while the status strip height comes from EdgeToEdgeManager.
     */
    private int getStatusBarHeight() {
        int statusH = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int id = Integer.parseInt(field.get(obj).toString());
            statusH = getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusH;
    }

    /**
     * Call this to set layout inside the toolbar layout
     *
     * @param layoutView           :full view customized
     * @param layoutResID          :resource id of layout of content
     * @param layoutViewLayoutParams :layout params
     */
    private void setContentWithToolbar(View layoutView, int layoutResID, ViewGroup.LayoutParams layoutViewLayoutParams) {
        View layout;
        // The wrapper layout is chosen by the overlay flag as it stands at this call.
        if (mIfToolbarOverlay) {
            layout = this.getLayoutInflater().inflate(R.layout.toolbar_overlay_layout, null);
        } else {
            layout = this.getLayoutInflater().inflate(R.layout.have_toolbar_layout, null);
        }

        // Window bar setup runs on every setContentView call, using the overridable axis, IME and
        // bar style hooks; the status style drives both the light-icon setting and the strip
        // color.
        EdgeToEdgeManager.enableEdgeToEdge(getWindow(), getEdgeToEdgeAxis(), isEnableIme());
        EdgeToEdgeManager.setNavigationBar(getWindow(), getNavigationBarStyle());
        EdgeToEdgeManager.setAppearanceLightStatusBars(getWindow(), getStatusBarStyle());

        View statusBarBackground = layout.findViewById(R.id.status_bar_background);
        statusBarBackground.setBackgroundColor(EdgeToEdgeManager.getBarColor(this, getStatusBarStyle()));
        // The strip must be a LinearLayout child in both wrapper layouts, or this cast fails.
        LinearLayout.LayoutParams backgroundLayoutParams = (LinearLayout.LayoutParams) statusBarBackground.getLayoutParams();
        backgroundLayoutParams.height = isHideStatusBar ? 0 : EdgeToEdgeManager.getStatusBarHeight(getWindow());
        statusBarBackground.setLayoutParams(backgroundLayoutParams);

        FrameLayout viewContainerLayout = (FrameLayout) layout.findViewById(R.id.ll_content);
        mToolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        // Both layouts are read through findViewById casts. R.id.status_bar_background and
        // R.id.ll_content are used without null checks, so both layouts must contain them.
        if (mToolbar != null) {
            mToolbar.setTitleTextColor(Color.WHITE);
            //如果有toolbar,就作为supportActionBar使用
            this.setSupportActionBar(mToolbar);
        }
        // With the new title style, the built-in title is hidden and a centered 18sp bold
        // single-line TextView, ellipsized at the end, is added to the toolbar instead.
        if (useNewToolBar() && getSupportActionBar() != null && mToolbar != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            mTvTitle = new TextView(this);
            mTvTitle.setTextSize(18);
            mTvTitle.setTextColor(Color.BLACK);
            mTvTitle.setSingleLine();
            mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            mTvTitle.setEllipsize(TextUtils.TruncateAt.END);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            mToolbar.addView(mTvTitle, params);
            // Deferred to the toolbar's message queue, so the title is read after this call
            // returns; it falls back from the activity title to the action bar title to the
            // toolbar title, and the right padding is set to 16dp.
            mToolbar.post(() -> {
                if (mTvTitle != null) {
                    CharSequence title = getTitle();
                    if ((title == null || title.length() == 0) && getSupportActionBar() != null) {
                        title = getSupportActionBar().getTitle();
                    }
                    if (title == null || title.length() == 0) {
                        title = mToolbar.getTitle();
                    }
                    mTvTitle.setText(title);
                }
                if (mToolbar.getContext() != null) {
                    mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop(),
                            dp2px(mToolbar.getContext(), 16),
                            mToolbar.getPaddingBottom());
                }
            });
        }
        View contentView;
        // layoutView wins over layoutResID; the resource id is inflated only when no view was
        // given.
        if (layoutView == null) {
            contentView = this.getLayoutInflater().inflate(layoutResID, null);
        } else {
            contentView = layoutView;
        }
        // Content is added to ll_content before super.setContentView, so the whole tree is
        // attached at once.
        viewContainerLayout.addView(contentView);
        // make the whole layout for the actual Activity.
        if (layoutViewLayoutParams != null) {
            super.setContentView(layout, layoutViewLayoutParams);
        } else {
            super.setContentView(layout);
        }

        // Hardware acceleration is requested on the window after the content is set.
        final Window window = this.getWindow();
        int flagsOn = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        window.setFlags(flagsOn, flagsOn);
    }

    /**
     * Called from onPostCreate. Example: buildDrawer(leftId, -1, viewId) with viewId above 0 wraps
     * only that view, while setSlidingMenu(leftId) keeps contentViewId at 0 and wraps the decor
     * child.
     */
    void addDrawer() {
        if (mLeftDrawerLayoutId != -1 || mRightDrawerLayoutId != -1) {
            if (contentViewId > 0) {
                addDrawerContentView();
            } else {
                addDrawerInDecorView();
            }
        }
    }

    /**
     * Add drawer when have contentView id.
     */
    void addDrawerContentView() {
        if (mLeftDrawerLayoutId == -1 && mRightDrawerLayoutId == -1) {
            return;
        }
        View content = findViewById(contentViewId);
        ViewGroup parent = (ViewGroup) content.getParent();
        parent.removeView(content);
        ViewGroup drawer = mDrawer;
        drawer.addView(content);

        if (mLeftDrawerLayoutId != -1) {
            View slideMenu = View.inflate(this, mLeftDrawerLayoutId, null);
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.LEFT;
            slideMenu.setLayoutParams(params);
            drawer.addView(slideMenu);
        }
        if (mRightDrawerLayoutId != -1) {
            View slideMenu = View.inflate(this, mRightDrawerLayoutId, null);
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
            slideMenu.setLayoutParams(params);
            drawer.addView(slideMenu);
        }

        parent.addView(drawer);
    }

    /**
     * Add drawer when no contentView id.
     */
    void addDrawerInDecorView() {
        if (mLeftDrawerLayoutId == -1 && mRightDrawerLayoutId == -1) {
            return;
        }
        // get the root view of the activity (has no title bar)
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        // get the inner view of the root view
        View inner = root.getChildAt(0);
        // remove from the root
        root.removeView(inner);
        ViewGroup drawer = mDrawer;
        if (mLeftDrawerLayoutId != -1) {
            View slideView = View.inflate(this, mLeftDrawerLayoutId, null);
            DrawerLayout.LayoutParams p = new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            p.gravity = Gravity.LEFT;
            // If the status bar height differs from the navigation bar height, the drawer is
            // pushed down by the status bar height; if they are equal it is pulled up by it.
            // Example: 63 and 126 px give topMargin 63; both 0 after failed lookups give 0.
            int statusBar = getStatusBarHeight();
            if (statusBar != getNavigationBarHeight()) {
                p.topMargin += statusBar;
            } else {
                p.topMargin -= statusBar;
            }
            slideView.setLayoutParams(p);
            drawer.addView(slideView);
        }
        if (mRightDrawerLayoutId != -1) {
            View slideView = View.inflate(this, mRightDrawerLayoutId, null);
            DrawerLayout.LayoutParams p = new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            p.gravity = Gravity.RIGHT;
            // Same margin rule as the left drawer.
            int statusBar = getStatusBarHeight();
            if (statusBar != getNavigationBarHeight()) {
                p.topMargin += statusBar;
            } else {
                p.topMargin -= statusBar;
            }
            slideView.setLayoutParams(p);
            drawer.addView(slideView);
        }
        // Unlike addDrawerContentView, the content child is added after the drawer views here.
        drawer.addView(inner);
        root.addView(drawer);
    }

    /**
     * Pass -1 for a side without a drawer; a contentViewId of 0 or less selects the decor path in
     * addDrawer.
     */
    public DrawerLayout buildDrawer(int leftSlideViewId, int rightSlideViewId, int contentViewId) {
        mLeftDrawerLayoutId = leftSlideViewId;
        mRightDrawerLayoutId = rightSlideViewId;
        this.contentViewId = contentViewId;
        mDrawer = new HackyDrawerLayout(this);
        return mDrawer;
    }

    /**
     * Returns null when no support action bar is installed.
     */
    public ActionBar getActionBarHelper() {
        return getSupportActionBar();
    }

    /**
     * Overridable hook passed to EdgeToEdgeManager.enableEdgeToEdge on each setContentView.
     */
    protected EdgeToEdgeManager.Axis getEdgeToEdgeAxis() {
        return EdgeToEdgeManager.Axis.DEFAULT;
    }

    /**
     * Returns a fresh ActionMenuInflater on every call; the superclass inflater handed to it is
     * not used.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return new ActionMenuInflater(this, super.getMenuInflater());
    }

    /**
     * Overridable navigation bar style, read on each setContentView.
     */
    protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE_FAFAFA;
    }

    /**
     * Overridable status bar style, used both for the light-icons setting and for the status
     * strip's background color.
     */
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.BLUE_ACTION_BAR;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * 设置是否需要设置键盘主动让出空间给view
     * 背景:
     * 大多数页面是由于固定底部设置or软键盘弹出给页面顶上去造成页面错位,然后遮住页面的键盘,这个时候是可以将这个值设置为false,
     * 如果像大图页面需要写字就不满足requestApplyInsets这个api需要的充要条件就需要设置成true,否则不生效
     */
    protected boolean isEnableIme() {
        return true;
    }

    /**
     * Re-wraps the dialog window after a configuration change if it was wrapped before.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (needWrapDialog) {
            wrapDialog(getWindow());
        }
    }

    /**
     * The menu-key flag is cleared before super.onCreate, orientation is then locked by device
     * type, and home-as-up is enabled only if getSupportActionBar() is non-null at this point;
     * exceptions from that step are swallowed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disablePermanentMenuKey();
        super.onCreate(savedInstanceState);
        OrientationUtils.setOrientation(this);
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ignore) {
        }

        // The application is notified with ACTION_CREATE after super.onCreate; the other lifecycle
        // methods below follow the same pattern with their own constants.
        if (getApplication() instanceof ActivityActionListener) {
            ActivityActionListener listener = (ActivityActionListener) getApplication();
            listener.onActivityAction(this, ActivityActionListener.ACTION_CREATE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getApplication() instanceof ActivityActionListener) {
            ActivityActionListener listener = (ActivityActionListener) getApplication();
            listener.onActivityAction(this, ActivityActionListener.ACTION_DESTROY);
        }
    }

    /**
     * With a toolbar, the hardware menu key toggles its overflow menu and the event is consumed;
     * otherwise the key goes to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && mToolbar != null) {
            if (mToolbar.isOverflowMenuShowing()) {
                mToolbar.dismissPopupMenus();
            } else {
                mToolbar.showOverflowMenu();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still passes the item to the superclass and returns its
        // result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getApplication() instanceof ActivityActionListener) {
            ActivityActionListener listener = (ActivityActionListener) getApplication();
            listener.onActivityAction(this, ActivityActionListener.ACTION_PAUSE);
        }
    }

    /**
     * Drawer wrapping waits until here so the tree built by setContentView exists to be
     * reparented.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        addDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getApplication() instanceof ActivityActionListener) {
            ActivityActionListener listener = (ActivityActionListener) getApplication();
            listener.onActivityAction(this, ActivityActionListener.ACTION_RESUME);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getApplication() instanceof ActivityActionListener) {
            ActivityActionListener listener = (ActivityActionListener) getApplication();
            listener.onActivityAction(this, ActivityActionListener.ACTION_START);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getApplication() instanceof ActivityActionListener) {
            ActivityActionListener listener = (ActivityActionListener) getApplication();
            listener.onActivityAction(this, ActivityActionListener.ACTION_STOP);
        }
    }

    /**
     * Only affects the next setContentView call.
     */
    public void setHideStatusBar(boolean isHide) {
        isHideStatusBar = isHide;
    }

    @Override
    public void setTitle(CharSequence title) {
        // super.setTitle stores the title first, so if mTvTitle is created later, the runnable
        // posted in setContentWithToolbar still picks it up through getTitle().
        super.setTitle(title);
        if (useNewToolBar()) {
            if (mTvTitle != null) {
                mTvTitle.setText(title);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    /**
     * Only affects the next setContentView call.
     */
    public void setToolbarOverlay(boolean ifOverlay) {
        mIfToolbarOverlay = ifOverlay;
    }

    /**
     * Returning true switches setContentWithToolbar and setTitle to the centered TextView title.
     */
    protected boolean useNewToolBar() {
        return false;
    }

    /**
     * Wrap dialog according to orientation
     *
     * @param window
     */
    public void wrapDialog(Window window) {
        // Landscape: width is half the display width and height is display height minus the
        // navigation bar; portrait: width is half of (display height minus navigation bar) and
        // height is 1.2 times that width. Example portrait: 2000 px high with a 100 px bar gives
        // width 950, height 1140.
        needWrapDialog = true;
        final int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int width = window.getWindowManager().getDefaultDisplay().getWidth() / 2;
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = width;
            lp.alpha = 1.0f; // 设置本身透明度
            lp.dimAmount = 0.5f; // 设置黑暗度
            lp.height = window.getWindowManager().getDefaultDisplay().getHeight() - getNavigationBarHeight();
            window.setAttributes(lp);
        } else {
            int height = window.getWindowManager().getDefaultDisplay().getHeight() - getNavigationBarHeight(); // 屏幕高度减去导航栏高度
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = height / 2;
            lp.alpha = 1.0f; // 设置本身透明度
            lp.dimAmount = 0.5f; // 设置黑暗度
            lp.height = (int) (lp.width * 1.2f); // 高度设置为宽度的1.2倍
            window.setAttributes(lp);
        }
    }

    /**
     * After normal inflation, re-parses the same menu XML and applies showAsAction and
     * actionLayout from the res-auto namespace, falling back to the android namespace.
     */
    class ActionMenuInflater extends MenuInflater {

        public ActionMenuInflater(Context context) {
            super(context);
        }

        /**
         * parentMI is ignored; only the context reaches MenuInflater.
         */
        public ActionMenuInflater(Context context, MenuInflater parentMI) {
            super(context);
        }

        @Override
        public void inflate(int menuRes, Menu menu) {
            // Items must already exist so menu.findItem can resolve ids below.
            super.inflate(menuRes, menu);
            // 手动解析menu xml，应用showAsAction与actionLayout属性
            XmlResourceParser parser = null;
            try {
                boolean eof = false;
                parser = getResources().getXml(menuRes);
                MenuItem item = null;
                int eventType = parser.getEventType();
                while (!eof) {
                    // getName() is null for non-tag events, but tag is dereferenced only in the
                    // START_TAG case.
                    String tag = parser.getName();
                    switch (eventType) {

                        case XmlPullParser.START_TAG:
                            if (tag.equals("item")) {

                                int id = parser
                                        .getAttributeResourceValue(
                                                "http://schemas.android.com/apk/res/android",
                                                "id", 0);
                                // Items without android:id are skipped because findItem needs an
                                // id.
                                if (id != 0) {
                                    int showAction = parser
                                            .getAttributeIntValue(
                                                    "http://schemas.android.com/apk/res-auto",
                                                    "showAsAction", -1);
                                    // -1 marks a missing attribute, so the android namespace is
                                    // read only when the res-auto one is absent.
                                    if (showAction == -1) {
                                        showAction = parser
                                                .getAttributeIntValue(
                                                        "http://schemas.android.com/apk/res/android",
                                                        "showAsAction", -1);
                                    }
                                    item = menu.findItem(id);
                                    if (item != null && showAction != -1) {
                                        try {
                                            MenuItemCompat.setShowAsAction(
                                                    item, showAction);
                                        } catch (Exception ignore) {
                                        }

                                    }

                                    // Same lookup order for actionLayout; -1 from both namespaces
                                    // leaves the item's action view alone.
                                    int actionLayout = parser
                                            .getAttributeResourceValue(
                                                    "http://schemas.android.com/apk/res-auto",
                                                    "actionLayout", -1);
                                    if (actionLayout == -1) {
                                        actionLayout = parser
                                                .getAttributeResourceValue(
                                                        "http://schemas.android.com/apk/res/android",
                                                        "actionLayout", -1);
                                    }
                                    if (actionLayout != -1 && item != null) {
                                        MenuItemCompat.setActionView(item,
                                                actionLayout);
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            eof = true;
                            break;
                    }
                    // Parsing continues until END_DOCUMENT; any exception stops it with a printed
                    // trace, items already inflated by super.inflate remain, and the parser is
                    // closed in finally.
                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
        }
    }

    /**
     * DrawerLayout subclass created by this activity's drawer setup methods.
     */
    public static class HackyDrawerLayout extends DrawerLayout {
        public HackyDrawerLayout(Context context, AttributeSet attrs,
                                 int defStyle) {
            super(context, attrs, defStyle);
        }

        public HackyDrawerLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HackyDrawerLayout(Context context) {
            super(context);
        }

        /**
         * Exceptions from DrawerLayout's intercept logic are printed and treated as not
         * intercepting.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Forces EXACTLY with the incoming sizes, since DrawerLayout rejects other measure modes;
         * e.g. AT_MOST 1080 becomes EXACTLY 1080.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec
                    .getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
