/*
 * Keeps the persistent queue of pending tag changes as a singleton on top of JsonCache. It gives
 * the base class each entry's key, the file under the sync directory where the queue is stored,
 * and the parser that rebuilds the list from the stored text.
 */
package app.sync;

import com.pelrofen.camcard.enterprise.util.Const;

import com.pelrofen.camcard.enterprise.sync.TagSyncObject;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;

/**
 * 操作TagSyncObject队列缓存
 */
public class TagSyncStore extends JsonCache {

    private static TagSyncStore INSTANCE = new TagSyncStore();

    private TagSyncStore() {
    }

    public static TagSyncStore getInstance() {

        return INSTANCE;
    }

    @Override
    protected String getKey(BaseJsonObj obj) {
        TagSyncObject object = (TagSyncObject) obj;
        return getTagKey(object);
    }

    /**
     * The entry's key field is the only value the base class gets to tell tag entries apart.
     */
    protected String getTagKey(TagSyncObject object) {
        return object.key;
    }

    @Override
    protected String getFilePath() {
        return Const.DIR_SYNC + "tag_sync.dat";
    }

    @Override
    protected ArrayList parseList(String str) {
        return TagSyncObject.parse(str);
    }
}
