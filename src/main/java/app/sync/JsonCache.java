package app.sync;

import android.text.TextUtils;

import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.pelrofen.camcard.enterprise.util.FileUtil;

/**
 * Holds a map of BaseJsonObj records, loaded from a JSON file when the object is built and written
 * back whole on commit. Subclasses supply the file path, the list parser and the key for each
 * record. The constructor calls these abstract methods before any subclass field is set, so
 * implementations must not depend on their own instance fields. Records that share a key replace
 * each other, and the last one wins.
 */
public abstract class JsonCache {
    protected HashMap entries = new HashMap();

    protected JsonCache() {
        String content = FileUtil.readFileString(getFilePath());
        if (!TextUtils.isEmpty(content)) {
            ArrayList list = parseList(content);
            if (list != null) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    BaseJsonObj obj = (BaseJsonObj) iterator.next();
                    //noinspection unchecked
                    entries.put(getKey(obj), obj);
                }
            }
        }
    }

    abstract protected String getKey(BaseJsonObj object);

    abstract protected String getFilePath();

    abstract protected ArrayList parseList(String content);

    /**
     * Rewrites the whole file from the map. A record whose JSON conversion throws is left out of
     * the file, and the others are still saved.
     */
    public void commit() {
        synchronized (this) {
            Iterator iterator = entries.entrySet().iterator();
            JSONArray array = new JSONArray();
            while (iterator.hasNext()) {
                try {
                    Map.Entry pair = (Map.Entry) iterator.next();
                    array.put(((BaseJsonObj) pair.getValue()).toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            FileUtil.saveFile(array.toString(), getFilePath(), false);
        }
    }

    public BaseJsonObj get(String key) {
        synchronized (this) {
            return (BaseJsonObj) entries.get(key);
        }
    }

    /**
     * Returns a copy of the values, so callers such as SyncWorker can iterate it while calling
     * remove without changing the list.
     */
    public ArrayList<BaseJsonObj> getAllValue() {
        synchronized (this) {
            Iterator iterator = entries.entrySet().iterator();
            ArrayList<BaseJsonObj> ret = new ArrayList<BaseJsonObj>();
            while (iterator.hasNext()) {
                ret.add((BaseJsonObj) ((Map.Entry) iterator.next()).getValue());
            }
            return ret;
        }
    }

    @SuppressWarnings("unchecked")
    public void put(BaseJsonObj obj) {
        synchronized (this) {
            entries.put(getKey(obj), obj);
        }
    }

    public void remove(String key) {
        synchronized (this) {
            entries.remove(key);
        }
    }
}
