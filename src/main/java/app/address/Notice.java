/*
 * Holds a notice title and optional body; the one-argument constructor leaves body null.
 */
package app.address;

public class Notice {
    public String title = null;
    public String body = null;

    public Notice(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public Notice(String title) {
        this.title = title;
    }
}
