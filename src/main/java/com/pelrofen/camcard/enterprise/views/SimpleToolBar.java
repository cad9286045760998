/*
 * Toolbar of a back icon, a title and two text menu items, inflated from a layout into this frame.
 * The title, both menu texts and whether each menu shows come from XML attributes when present.
 * The setters then keep the stored text and the matching view in step.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrofen.camcard.enterprise.R;

public class SimpleToolBar extends FrameLayout {

    private TextView titleView;
    private String title;
    private String menuText1;
    private String menuText2;
    private TextView menuView1;
    private TextView menuView2;

    public SimpleToolBar(@NonNull Context context) {
        super(context);
        initAttrs(null);
    }

    public SimpleToolBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public SimpleToolBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        boolean menuVisible1 = false;
        boolean menuVisible2  = false;
        if (attrs != null ) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SimpleToolBar);
            try {
                // Entries are read by index, so these positions must follow the attribute order of
                // R.styleable.SimpleToolBar; absent strings come back as null.
                title = ta.getString(4);
                menuText1 = ta.getString(0);
                menuVisible1 = ta.getBoolean(2, false);
                menuText2 = ta.getString(1);
                menuVisible2 = ta.getBoolean(3, false);
            } finally {
                ta.recycle();
            }
        }


        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the inflated children.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_simple_tool_bar, this, true);
        titleView = rootView.findViewById(R.id.tv_title);
        // Without attributes the title is null, which a TextView shows as empty text.
        titleView.setText(title);

        ImageView backView = rootView.findViewById(R.id.iv_back);
        backView.setOnClickListener(v -> {
        });

        // menu1
        menuView1 = rootView.findViewById(R.id.tv_menu_1);
        menuView1.setText(menuText1);
        // Each menu stays GONE unless its visibility attribute is true.
        menuView1.setVisibility(menuVisible1 ? VISIBLE : GONE);
        menuView1.setOnClickListener(v -> {
        });

        // menu2
        menuView2 = rootView.findViewById(R.id.tv_menu_2);
        menuView2.setText(menuText2);
        menuView2.setVisibility(menuVisible2 ? VISIBLE : GONE);
        menuView2.setOnClickListener(v -> {
        });
    }

    // ======================== 便捷方法  ===========================

    public void setTitle(String tit) {
        this.title = tit;
        if (titleView != null) {
            titleView.setText(tit);
        }
    }

    /**
     * Stores the text and shows it on menu one; serMenuText_2 does the same for menu two.
     */
    public void serMenuText_1(String menuText) {
        this.menuText1 = menuText;
        if (menuView1 != null) {
            menuView1.setText(menuText);
        }
    }

    public void serMenuText_2(String menuText) {
        this.menuText2 = menuText;
        if (menuView2 != null) {
            menuView2.setText(menuText);
        }
    }

    /**
     * Unlike the text setters, visibility is applied to the view only and not kept in a field.
     */
    public void setMenuVisible_1(boolean visible) {
        if (menuView1 != null) {
            menuView1.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setMenuVisible_2(boolean visible) {
        if (menuView2 != null) {
            menuView2.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    // ========================= 事件监听 ==============================

    public interface OnBackClickListener {}

    public void setBackListener(OnBackClickListener listener) {

    }

    public interface OnMenuClickListener {}

    public void setMenuClickListener(OnMenuClickListener listener) {

    }
}
