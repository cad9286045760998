/*
 * Uploads queued tag changes for one card as a SyncWorker. The base class supplies each queued
 * TagSyncObject to syncItem, which sends the key and the tags to add and remove in a single
 * setCardTag call. The entries come from the shared TagSyncStore returned by createCache.
 */
package app.sync;

import android.content.Context;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.sync.TagSyncObject;
import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.exception.BaseException;

/**
 * 名片标签同步
 */
public class TagUploader extends SyncWorker {

    private static TagUploader instance;

    private TagUploader(Context context) {
        super(context);
    }

    /**
     * A normal return and a BaseException with code 109 both give true. Any other code gives
     * false, so the worker is told the item did not sync.
     */
    private boolean uploadTag(TagSyncObject tagObj) {
        try {
            api.setCardTag(tagObj.key, tagObj.add_tag, tagObj.del_tag);
            return true;
        } catch (BaseException e) {
            e.printStackTrace();
            if (e.code == 109) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The lock is taken on every call. Only the first caller's context is used to build the
     * instance; later contexts are ignored.
     */
    public static TagUploader getInstance(Context context) {
        synchronized (TagUploader.class) {
            if (instance == null) {
                instance = new TagUploader(context);
            }
        }

        return instance;
    }

    @Override
    protected boolean syncItem(BaseJsonObj obj) {
        TagSyncObject object = (TagSyncObject) obj;
        CardUtils.debug("TagUpload", "requestSync Tag===> key : "
                + object.key + ", add tag : " + object.add_tag + ", del_tag : " + object.del_tag);

        return uploadTag(object);
    }

    @Override
    protected TagSyncStore createCache() {
        return TagSyncStore.getInstance();
    }
}
