/*
 * Groups two fixed integer identifiers as public static constants.
 */
package app.resource;

public abstract class ResourceIds {
    public static final int letter_tile_colors = 2130903048;
    public static final int util_array_share_recommend = 2130903071;
}
