/*
 * Common type for anything that gives a title string to show.
 */
package menu;

public interface TitleProvider {
    public String getTitle();
}
