package menu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the items of a popup menu in the order they are added.
 */
public class MenuBuilder {
    private Context context;
    private List<MenuItemData> items = new ArrayList<>();

    public MenuBuilder(Context context) {
        this.context = context;
    }

    public void addMenuItem(MenuItemData item) {
        items.add(item);
    }

    public List<MenuItemData> getItems() {
        return items;
    }
}
