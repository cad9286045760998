/*
 * Copies a MenuItem's id, icon and title when built and stores them with the given color and
 * background resources; the title is copied as a string, so the item must have one.
 */
package menu;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

public class MenuItemInfo implements ItemStyle {
    private Drawable icon;
    private int itemId;
    private String title;
    private int background;
    private int textColor;

    public MenuItemInfo(MenuItem item, @ColorRes int textColor, @DrawableRes int background) {
        itemId = item.getItemId();
        icon = item.getIcon();
        title = item.getTitle().toString();
        this.textColor = textColor;
        this.background = background;
    }

    @Override
    @DrawableRes
    public int getBackground() {
        return background;
    }

    @Override
    public Drawable getDrawable() {
        return icon;
    }

    public int getId() {
        return itemId;
    }

    @Override
    @ColorRes
    public int getTextColor() {
        return textColor;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
