package menu;

/**
 * One entry of a popup menu: the id handed back on a click and the title shown.
 */
public class MenuItemData implements TitleProvider {
    private int id;
    private String title;

    public MenuItemData(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
