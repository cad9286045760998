/*
 * Uploads notes queued in NoteCache. SyncWorker passes each cached note to syncItem, which calls
 * uploadNote. uploadNote uploads the note's images first, then copies the local images to the
 * returned URLs through NoteShareUtils. Next it uploads the note text and metadata, and deletes
 * the local images, thumbnails and .dat file. Last, it binds any recordings tied to the local note
 * id to the server's note id. The method returns true only when online and no BaseException
 * occurs. A false result leaves the note queued for the next request.
 */
package app.sync;

import android.content.Context;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;

import aiaudio.TempRecordManager;
import app.audio.importer.AiAudioImporter;
import g6.RecordRepository;
import com.pelrofen.camcard.sales.api.FileItem;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.NoteShareUtils;

public class NoteSyncWorker extends SyncWorker {

    private static NoteSyncWorker instance;
    
    private NoteSyncWorker(Context context) {
        super(context);
    }
    
    public static NoteSyncWorker getInstance(Context context) {
        synchronized (NoteSyncWorker.class) {
            if (instance == null) {
                instance = new NoteSyncWorker(context);
            }
        }
        return instance;
    }

    @Override
    protected boolean syncItem(BaseJsonObj object) {
        NoteInfo noteInfo = (NoteInfo) object;
        boolean ret = uploadNote(noteInfo);

        return ret;
    }

    @Override
    protected NoteCache createCache() {
        return NoteCache.getInstance();
    }

    private boolean uploadNote(NoteInfo noteInfo) {
        boolean isHasImg = false;
        if (CardUtils.isConnectOk(context)) {
            try {
                String[] url = null;
                FileItem[] items = null;
                long time = System.currentTimeMillis();
                String[] path = noteInfo.getImages();
                ArrayList<String> pathList = new ArrayList<String>();
                if (path != null) {
                    // Each image path becomes a "JPG" FileItem with the same timestamp. i and j
                    // always advance together.
                    items = new FileItem[path.length];
                    int i = 0;
                    int len = path.length;
                    for (int j = 0; j < len; j++) {
                        String file = path[j];
                        items[i] = new FileItem("JPG", time, file, true);
                        i++;
                        pathList.add(file);
                        isHasImg = true;
                    }
                }
                // Image upload happens only when the note has at least one image. Otherwise url
                // stays null, and the note is sent with no URLs.
                if (isHasImg) {
                    url = api.addProgressRes(noteInfo.file_name, items);
                }
                CardUtils.debug("NoteUpload", "url : " + Arrays.toString(url));

                ArrayList<String> oldUrlList = new ArrayList<String>();
                if (url != null && url.length > 0) {
                    for (String mUrl : url) {
                        oldUrlList.add(mUrl);
                    }
                }
                if (oldUrlList.size() > 0) {
                    NoteShareUtils.copyImage(pathList, oldUrlList);
                }
                // The upload copy carries only these fields plus the text. Local image and
                // thumbnail paths and localNoteId are not set on it.
                NoteInfo mNoteInfo = new NoteInfo();
                mNoteInfo.file_name = noteInfo.file_name;
                mNoteInfo.type = noteInfo.type;
                mNoteInfo.create_time = noteInfo.create_time;
                mNoteInfo.position = noteInfo.position;
                mNoteInfo.lnglat = noteInfo.lnglat;
                mNoteInfo.url = url;
                mNoteInfo.setText(noteInfo.getInfo());
                long noteId = api.uploadNoteV1(mNoteInfo);
                // Local files are deleted only after uploadNoteV1 returns without throwing. A
                // failed upload therefore keeps them for the retry.
                if (path != null) {
                    for (String tempPath : path) {
                        CardUtils.deleteFile(tempPath);
                    }
                }
                String[] smallPath = noteInfo.getThumbs();

                if (smallPath != null) {

                    for (String thumbPath : smallPath) {
                        CardUtils.deleteFile(thumbPath);
                    }
                }
                // This is the per-card note file that CorpSyncManager read when it queued this
                // note.
                CardUtils.deleteFile(Const.DIR_NOTE + CCEUtils.getVcfId(noteInfo.file_name) + ".dat");

                String localNoteId = noteInfo.localNoteId;
                // 这里需要将音频和笔记同步绑定
                if (noteId > 0 && !TextUtils.isEmpty(localNoteId)) {
                    ArrayList recordList = RecordRepository.queryRecordsByLocalNoteId(
                            BcrApplication.getApplication(), localNoteId);
                    AiAudioImporter.Companion.bindAudioWithRecord(
                            localNoteId,
                            noteId,
                            recordList,
                            it -> {
                                TempRecordManager.INSTANCE.clean(BcrApplication.getApplication(), false);
                                return Unit.INSTANCE;
                            });
                }
                return true;
            } catch (BaseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
}
