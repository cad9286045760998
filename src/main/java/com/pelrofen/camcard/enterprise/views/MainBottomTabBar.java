/*
 * Bottom navigation bar with four selectable tabs and a camera button, inflated from a layout.
 * Each tab click goes through selectTab, which either treats a quick second tap on the same tab as
 * a scroll-to-top request or switches the highlighted tab and notifies the listener. The camera
 * button only calls its own listener and leaves the tab selection and tap timing untouched.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelrofen.camcard.enterprise.R;

/**
 * 底部导航条
 */
public class MainBottomTabBar extends FrameLayout {
    private Context context;
    private ImageView cardTabIcon;
    private ImageView taskTabIcon;
    private ImageView noteTabIcon;
    private ImageView mineTabIcon;
    private long lastClickTime;
    /**
     * Starts on the card-holder tab; its icons and text colours at start come from the layout, not
     * from this code.
     */
    private BottomTab currentTab = BottomTab.TAB_CARD_HOLDER;
    private BottomTab lastClickedTab = null; // 最后点击的Tab
    private TextView cardTabText;
    private TextView taskTabText;
    private TextView noteTabText;
    private TextView mineTabText;
    private TabChangeListener tabChangeListener;
    private CameraListener cameraListener;

    public MainBottomTabBar(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public MainBottomTabBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MainBottomTabBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void selectTab(BottomTab tab) {
        long now = System.currentTimeMillis();
        // 计算点击间隔
        boolean doubleClick = lastClickedTab == tab && (now - lastClickTime) < 500;
        lastClickedTab = tab;
        lastClickTime = now;

        if (doubleClick) {
            if (tabChangeListener != null) {
                tabChangeListener.onScrollTop(tab);
            }
            return;
        }

        // A single tap on the already selected tab changes nothing and sends no callback.
        if (currentTab == tab) {
            return;
        }
        int normalTextColor = ContextCompat.getColor(context, R.color.color_999999);
        int selectedTextColor = ContextCompat.getColor(context, R.color.color_005fd0);
        currentTab = tab;
        // Each tab's icon and text are set to the selected or unselected look by comparing against
        // the new tab, so exactly one tab is highlighted.
        cardTabIcon.setImageResource(tab == BottomTab.TAB_CARD_HOLDER ? R.drawable.ic_main_tab_card_b : R.drawable.ic_main_tab_card_g);
        taskTabIcon.setImageResource(tab == BottomTab.TAB_TASK ? R.drawable.ic_main_tab_task_b : R.drawable.ic_main_tab_task_g);
        noteTabIcon.setImageResource(tab == BottomTab.TAB_NOTE ? R.drawable.ic_main_tab_note_b : R.drawable.ic_main_tab_note_g);
        mineTabIcon.setImageResource(tab == BottomTab.TAB_MINE ? R.drawable.ic_main_tab_mine_b : R.drawable.ic_main_tab_mine_g);
        cardTabText.setTextColor(tab == BottomTab.TAB_CARD_HOLDER ? selectedTextColor : normalTextColor);
        taskTabText.setTextColor(tab == BottomTab.TAB_TASK ? selectedTextColor : normalTextColor);
        noteTabText.setTextColor(tab == BottomTab.TAB_NOTE ? selectedTextColor : normalTextColor);
        mineTabText.setTextColor(tab == BottomTab.TAB_MINE ? selectedTextColor : normalTextColor);
        if(tabChangeListener != null) {
            tabChangeListener.onTabChange(tab);
        }
    }

    private void initViews(Context context) {
        this.context = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_main_bottom_tab_bar, this, true);
        LinearLayout cardTab = rootView.findViewById(R.id.ll_tab_card_holder);
        cardTabIcon = (ImageView) rootView.findViewById(R.id.iv_tab_card_holder);
        cardTabText = (TextView) rootView.findViewById(R.id.tv_tab_card_holder);
        cardTab.setOnClickListener(v -> selectTab(BottomTab.TAB_CARD_HOLDER));
        LinearLayout taskTab = rootView.findViewById(R.id.ll_tab_task);
        taskTabIcon = (ImageView) rootView.findViewById(R.id.iv_tab_task);
        taskTabText = (TextView) rootView.findViewById(R.id.tv_tab_task);
        taskTab.setOnClickListener(v -> selectTab(BottomTab.TAB_TASK));
        LinearLayout cameraTab = rootView.findViewById(R.id.ll_tab_camera);
        cameraTab.setOnClickListener(v -> {
            if (cameraListener != null) {
                cameraListener.onCamera();
            }
        });
        LinearLayout noteTab = rootView.findViewById(R.id.ll_tab_note);
        noteTabIcon = (ImageView) rootView.findViewById(R.id.iv_tab_note);
        noteTabText = (TextView) rootView.findViewById(R.id.tv_tab_note);
        noteTab.setOnClickListener(v -> selectTab(BottomTab.TAB_NOTE));
        LinearLayout mineTab = rootView.findViewById(R.id.ll_tab_mine);
        mineTabIcon = (ImageView) rootView.findViewById(R.id.iv_tab_mine);
        mineTabText = (TextView) rootView.findViewById(R.id.tv_tab_mine);
        mineTab.setOnClickListener(v -> selectTab(BottomTab.TAB_MINE));
    }

    public void setOnTabChangeListener(TabChangeListener listener) {
        tabChangeListener = listener;
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    public interface CameraListener {
        void onCamera();
    }

    public interface TabChangeListener {
        void onTabChange(BottomTab tab);
        void onScrollTop(BottomTab tab);
    }

    public enum BottomTab {
        TAB_CARD_HOLDER(0),
        TAB_NOTE(1),
        /**
         * The numeric values follow this enum order, not the left-to-right order the layout wires
         * up.
         */
        TAB_TASK(2),
        TAB_MINE(3);

        private final int value;
        BottomTab(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
}
