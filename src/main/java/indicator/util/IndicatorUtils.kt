/*
 * Converts dp to pixels with the system density, rounding to the nearest pixel, and places
 * indicator sliders from the centre outward.
 */
package indicator.util

import android.content.res.Resources
import app.indicator.IndicatorOptions

object IndicatorUtils {
    /**
     * dp转px
     */
    @JvmStatic
    fun dp2px(dpVal: Float): Int {
        val resources = Resources.getSystem()
        return (dpVal * resources.displayMetrics.density + 0.5f).toInt()
    }

    fun getCoordinateX(options: IndicatorOptions, width: Float, postion: Int): Float {
        // Position 2, slider 8, gap 4 and width 100 give 50 + 2*12 = 74.
        return (width / 2
                + postion * (options.normalSliderWidth + options.sliderGap))
    }

    fun getCoordinateY(height: Float): Float {
        return height / 2
    }
}
