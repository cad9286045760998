/*
 * Holds the queue of VCF changes waiting to be uploaded, kept both in memory and in a file under
 * the sync directory. The constructor loads the queue from the file. put and remove change only
 * the in-memory Vector, and commit writes the whole Vector back as a JSON array.
 * VcfSyncOptionManager reads the list, uploads each entry and then removes and commits it.
 */
package app.sync;

import android.text.TextUtils;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;

import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionObject;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 操作VCF 更改时间修改队列缓存
 */
public class VcfOptionStore {

    private String optionFilePath = Const.DIR_SYNC + "vcf_option_object_sync.dat";
    private Vector options = new Vector();

    private static volatile VcfOptionStore instance;

    public static VcfOptionStore getInstance() {
        if (instance == null) {
            synchronized (VcfOptionStore.class) {
                if (instance == null) {
                    instance = new VcfOptionStore();
                }
            }
        }

        return instance;
    }

    /**
     * Dropping the instance makes the next getInstance build a new store, which reloads from the
     * file. Changes that were never committed are lost.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * When the file is missing or empty, the store starts with the empty Vector from the field
     * initializer.
     */
    private VcfOptionStore() {
        String str = FileUtil.readFileString(optionFilePath);
        if (!TextUtils.isEmpty(str)) {
            options = VcfSyncOptionObject.parse(str);
        }
    }

    /**
     * An entry whose toJSONObject throws is left out of the array, so it disappears from the file
     * on this save.
     */
    public void commit() {
        synchronized (this) {
            Iterator i = options.iterator();
            JSONArray array = new JSONArray();
            while (i.hasNext()) {
                try {
                    VcfSyncOptionObject o = (VcfSyncOptionObject) i.next();
                    array.put(o.toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            FileUtil.saveFile(array.toString(), optionFilePath, false);
        }
    }

    public int getAllValueSize() {
        synchronized (this) {
            return options.size();
        }
    }

    /**
     * Returns the live Vector and not a copy. A caller that removes entries while iterating must
     * copy it first.
     */
    public Vector<VcfSyncOptionObject> getSyncVcfList() {
        synchronized (this) {
            return options;
        }
    }

    /**
     * Duplicates are detected with the entry's equals, so an entry equal to a queued one is not
     * added again.
     */
    public void put(VcfSyncOptionObject vcfSyncOptionObject) {
        synchronized (this) {
            if (!this.options.contains(vcfSyncOptionObject)) {
                options.add(vcfSyncOptionObject);
            }
        }
    }

    public void remove(VcfSyncOptionObject object) {
        synchronized (this) {
            options.remove(object);
        }
    }
}
