/*
 * Copies the IndicatorView XML attributes for slide mode, style, orientation, checked and normal
 * colours, and slider radius into an IndicatorOptions, falling back to defaults for any that are
 * unset. When attrs is null, it does nothing and the options stay as they were.
 */
package app.indicator;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import indicator.util.IndicatorUtils;

public class AttributeInitializer {
    public static void initAttrs(@NonNull Context context, @Nullable AttributeSet attrs, IndicatorOptions indicatorOptions) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorView);
            // Slide mode, style and orientation default to 0 when they are not set in XML.
            int slideMode = a.getInt(R.styleable.IndicatorView_vpi_slide_mode, 0);
            int slideStyle = a.getInt(R.styleable.IndicatorView_vpi_style, 0);

            int checkedColor = a.getColor(R.styleable.IndicatorView_vpi_slider_checked_color, Color.parseColor("#6C6D72"));
            int normalColor = a.getColor(R.styleable.IndicatorView_vpi_slider_normal_color, Color.parseColor("#8C18171C"));
            int orientation = a.getInt(R.styleable.IndicatorView_vpi_orientation, 0);

            // The default radius is 8dp converted to pixels; getDimension already returns pixels
            // for values given in XML.
            float radius = a.getDimension(R.styleable.IndicatorView_vpi_slider_radius, IndicatorUtils.dp2px(8.0F));
            indicatorOptions.setCheckedColor(checkedColor);
            indicatorOptions.setNormalSliderColor(normalColor);
            indicatorOptions.setOrientation(orientation);
            indicatorOptions.setIndicatorStyle(slideStyle);
            indicatorOptions.setSlideMode(slideMode);
            // Both width arguments get the diameter; for example, a 12px radius yields 24px for
            // each.
            indicatorOptions.setSliderWidth(radius * 2, radius * 2);
            a.recycle();
        }
    }
}
