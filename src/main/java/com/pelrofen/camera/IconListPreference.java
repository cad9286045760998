/*
 * Extends the list setting with three optional icon sources read from its layout attributes: a
 * single icon id, an array of icons and an array of large icons. The constructor reads all three
 * and recycles the attribute array before returning.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * A ListPreference with an icon per entry (the popup), a large icon per entry (the button) or a
 * single icon whatever the value.
 */
public class IconListPreference extends ListPreference {

    private final int mSingleIconId;
    private final int[] mIconIds;
    private final int[] mLargeIconIds;

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconListPreference, 0, 0);
        mSingleIconId = a.getResourceId(R.styleable.IconListPreference_prefSingleIcon, 0);
        mIconIds = getIds(a, R.styleable.IconListPreference_prefIcons);
        mLargeIconIds = getIds(a, R.styleable.IconListPreference_prefLargeIcons);
        a.recycle();
    }

    /**
     * Returns null when the attribute is absent; otherwise it collects the resource id of each
     * item of the named array, with 0 for an item that is not a resource.
     */
    private static int[] getIds(TypedArray a, int index) {
        int id = a.getResourceId(index, 0);
        if (id == 0) {
            return null;
        }
        TypedArray array = a.getResources().obtainTypedArray(id);
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return ids;
    }

    public int getSingleIcon() {
        return mSingleIconId;
    }

    public int[] getIconIds() {
        return mIconIds;
    }

    public int[] getLargeIconIds() {
        return mLargeIconIds;
    }
}
