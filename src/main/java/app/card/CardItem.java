/*
 * Plain mutable holder for a card's title, description and int image reference; each field has an
 * unchecked getter and setter, and unset strings stay null.
 */
package app.card;

public class CardItem {

    private String description;
    private int imgRes;
    private String title;

    public String getDescription() {
        return this.description;
    }

    public int getImgRes() {
        return this.imgRes;
    }

    public String getTitle() {
        return this.title;
    }

    public void setDescription(String str) {
        this.description = str;
    }

    public void setImgRes(int imgRes) {
        this.imgRes = imgRes;
    }

    public void setTitle(String str) {
        this.title = str;
    }
}
