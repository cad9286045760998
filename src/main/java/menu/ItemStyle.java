/*
 * Groups the background resource, text color resource, icon and title needed to draw a menu item.
 */
package menu;

import android.graphics.drawable.Drawable;

public interface ItemStyle extends TitleProvider {
    int getBackground();

    int getTextColor();

    Drawable getDrawable();

    @Override
    String getTitle();
}
