/*
 * Groups compile-time int constants in an abstract class, so callers read them statically without
 * creating an instance.
 */
package app.resources;

public abstract class ArrayResIds {
    public static final int letter_tile_colors = 2130903048;
    public static final int util_array_share_recommend = 2130903071;

    public static final int web_array_internal_funcs_to_aciton = 2130903072;

    public static final int web_array_share_recommend = 2130903073;
}
