package app.indicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import indicator.Styleable;
import indicator.util.IndicatorUtils;

public class AttributeInitializer {
    public static void initAttrs(@NonNull Context context, @Nullable AttributeSet attrs, IndicatorOptions indicatorOptions) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleable.IndicatorView);
            int slideMode = a.getInt(Styleable.IndicatorView_vpi_slide_mode, 0);
            int slideStyle = a.getInt(Styleable.IndicatorView_vpi_style, 0);

            int checkedColor = a.getColor(Styleable.IndicatorView_vpi_slider_checked_color, Color.parseColor("#6C6D72"));
            int normalColor = a.getColor(Styleable.IndicatorView_vpi_slider_normal_color, Color.parseColor("#8C18171C"));
            int orientation = a.getInt(Styleable.IndicatorView_vpi_orientation, 0);

            float radius = a.getDimension(Styleable.IndicatorView_vpi_slider_radius, IndicatorUtils.dp2px(8.0F));
            indicatorOptions.setCheckedColor(checkedColor);
            indicatorOptions.setNormalSliderColor(normalColor);
            indicatorOptions.setOrientation(orientation);
            indicatorOptions.setIndicatorStyle(slideStyle);
            indicatorOptions.setSlideMode(slideMode);
            indicatorOptions.setSliderWidth(radius * 2, radius * 2);
            a.recycle();
        }
    }
}
