/*
 * Gives a title slot that holds only a drawable resource id; its title is always empty.
 */
package menu;

import androidx.annotation.DrawableRes;

public class BackgroundStyle implements TitleProvider {
    private int background;

    public BackgroundStyle(@DrawableRes int background) {
        this.background = background;
    }

    @DrawableRes
    public int getBackground() {
        return background;
    }

    @Override
    public String getTitle() {
        return "";
    }
}
