/*
 * Turns an XML resource into a tree of preferences. Each start tag becomes an instance of the
 * class with the same name in this package, built from the context and the parser's attributes.
 * That instance is added to the innermost open element, which must be a PreferenceGroup. A stack
 * of open elements follows the nesting, and the first element becomes the returned root.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Builds CameraPreference objects from an XML resource; each tag names a class of this package.
 */
public class PreferenceInflater {

    private final Context mContext;

    public PreferenceInflater(Context context) {
        mContext = context;
    }

    public CameraPreference inflate(int resId) {
        XmlResourceParser parser = mContext.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            // Open elements, innermost last; each end tag pops one, so the last entry is always
            // the parent of the next start tag.
            ArrayList<CameraPreference> stack = new ArrayList<CameraPreference>();
            CameraPreference root = null;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    CameraPreference pref = newPreference(parser.getName(), attrs);
                    // An empty stack means this is the outermost tag; for any later tag the parent
                    // is cast to PreferenceGroup, which throws if the parent element is not a
                    // group.
                    if (stack.isEmpty()) {
                        root = pref;
                    } else {
                        ((PreferenceGroup) stack.get(stack.size() - 1)).addChild(pref);
                    }
                    stack.add(pref);
                } else if (type == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
            return root;
        } catch (Exception e) {
            // Any parse, reflection or cast failure is rethrown as IllegalArgumentException
            // carrying the resource id.
            throw new IllegalArgumentException("bad preference xml " + resId, e);
        } finally {
            // The parser is closed whether parsing succeeds or fails.
            parser.close();
        }
    }

    private CameraPreference newPreference(String tag, AttributeSet attrs) throws Exception {
        // Example: the tag PreferenceGroup resolves to com.pelrofen.camera.PreferenceGroup; the
        // class needs a public (Context, AttributeSet) constructor.
        Class<?> c = Class.forName(getClass().getPackage().getName() + "." + tag);
        return (CameraPreference) c.getConstructor(Context.class, AttributeSet.class)
                .newInstance(mContext, attrs);
    }
}
