/*
 * Reports a click with the item's position and its string content.
 */
package app.timer;

public interface ItemClickCallback {
    void onClick(int pos, String content);
}
