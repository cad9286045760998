/*
 * Pairs a title string with the color resource id for drawing it.
 */
package menu;

import androidx.annotation.ColorRes;

public class ColoredTitle implements TitleProvider {

    private int textColor;

    private String title;

    public ColoredTitle(String title, @ColorRes int textColor) {
        this.title = title;
        this.textColor = textColor;
    }

    @ColorRes
    public int getTextColor() {
        return textColor;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
