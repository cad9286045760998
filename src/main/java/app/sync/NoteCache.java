/*
 * Persists queued NoteInfo uploads in record_sync.dat under the sync directory, keyed by the
 * note's file_name. Two notes with the same file_name keep only the later one. The instance uses
 * double-checked locking, which works because the field is volatile.
 */
package app.sync;

import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.NoteInfo;

import java.util.ArrayList;

import com.pelrofen.camcard.enterprise.util.Const;

public class NoteCache extends JsonCache {

    private volatile static NoteCache instance = null;

    private NoteCache() {
    }

    public static NoteCache getInstance() {
        if (instance == null) {
            synchronized (NoteCache.class) {
                if (instance == null) {
                    instance = new NoteCache();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getKey(BaseJsonObj object) {
        NoteInfo noteInfo = (NoteInfo) object;
        return getFileName(noteInfo);
    }

    @Override
    protected String getFilePath() {
        return Const.DIR_SYNC + "record_sync.dat";
    }

    @Override
    protected ArrayList parseList(String content) {
        return NoteInfo.parse(content);
    }

    protected String getFileName(NoteInfo info) {
        return info.file_name;
    }


}
