/*
 * Manages the queue of newly created cards waiting to sync. Each SyncVcfInfo is paired with a
 * PeopleInfo, and both lists are persisted to two files under the sync directory. put and remove
 * change memory only; commit saves both lists and then notifies listeners. Count listeners fire on
 * every commit. Complete listeners are grouped by a name that is matched against vcfId, and they
 * fire once that id is no longer in the queue. Every method locks on the instance.
 */
package app.sync;

import android.text.TextUtils;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;

import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.sales.api.PeopleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 新建名片列表同步 (同步队列)
 */
public class VcfSyncManager {

    private String vcfFilePath = Const.DIR_SYNC + "vcf_sync.dat";
    private String syncingPeopleFilePath = Const.DIR_SYNC + "syncing_people.dat";

    /**
     * vcfInfos and peopleInfos grow together through put. remove pairs them up again by matching
     * file_name against vcfId, not by position.
     */
    private Vector vcfInfos = new Vector();
    private Vector peopleInfos = new Vector();

    private HashMap syncCompleteListeners;
    private ArrayList syncVcfCountListeners;

    private static volatile VcfSyncManager instance;

    public static VcfSyncManager getInstance() {
        if (instance == null) {
            synchronized (VcfSyncManager.class) {
                if (instance == null) {
                    instance = new VcfSyncManager();
                }
            }
        }

        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Each file is parsed only when it has text, so a missing file leaves that list empty.
     */
    private VcfSyncManager() {
        String str = FileUtil.readFileString(vcfFilePath);
        if (!TextUtils.isEmpty(str)) {
            vcfInfos = SyncVcfInfo.parse(str);
        }

        String peopleStr = FileUtil.readFileString(syncingPeopleFilePath);
        if (!TextUtils.isEmpty(peopleStr)) {
            peopleInfos = PeopleInfo.parseVector(peopleStr);
        }
    }

    /**
     * 是否是新的名片 id (同步队列中没有该 id)
     */
    private boolean isNewVcfId(String vcfId) {
        // Compares vcfId against every queued entry. A null id matches only an entry whose own
        // vcfId is null, because TextUtils.equals treats two nulls as equal.
        for (Object obj : vcfInfos) {
            SyncVcfInfo vcf = (SyncVcfInfo) obj;
            if (TextUtils.equals(vcfId, vcf.vcfId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 添加同步成功监听器，同步成功后触发<br>
     * 可以有不同的类实现该监听器，去做不同业务处理
     *
     * @param name     监听器名字
     * @param listener 监听器
     */
    public void addSyncVcfCompleteListener(String name, SyncVcfCompleteListener listener) {
        // Listeners are kept per name in lists. Adding the same listener twice under the same name
        // has no effect, but the same listener under two names is stored twice.
        synchronized (this) {
            if (this.syncCompleteListeners == null) {
                this.syncCompleteListeners = new HashMap();
            }

            ArrayList list = (ArrayList) this.syncCompleteListeners.get(name);
            if (list == null) {
                list = new ArrayList();
            }

            if (!list.contains(listener)) {
                list.add(listener);
            }

            this.syncCompleteListeners.put(name, list);
        }
    }

    /**
     * 添加同步中的名片数量监听器
     */
    public void addSyncVcfCountChangedListener(SyncVcfCountListener listener) {
        synchronized (this) {
            if (this.syncVcfCountListeners == null) {
                this.syncVcfCountListeners = new ArrayList();
            }

            if (!this.syncVcfCountListeners.contains(listener)) {
                this.syncVcfCountListeners.add(listener);
            }
        }
    }

    /**
     * Both files are fully rewritten with the lock held, and the listeners are also called with
     * the lock held. A listener runs on the caller's thread and can re-enter this object, because
     * Java locks are reentrant.
     */
    public void commit() {
        synchronized (this) {
            Iterator i = vcfInfos.iterator();
            JSONArray array = new JSONArray();
            while (i.hasNext()) {
                try {
                    SyncVcfInfo vcfInfo = (SyncVcfInfo) i.next();
                    array.put(vcfInfo.toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            FileUtil.saveFile(array.toString(), vcfFilePath, false);

            Iterator i2 = peopleInfos.iterator();
            JSONArray array2 = new JSONArray();
            while (i2.hasNext()) {
                try {
                    PeopleInfo people = (PeopleInfo) i2.next();
                    array2.put(people.toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            FileUtil.saveFile(array2.toString(), syncingPeopleFilePath, false);

            if (syncVcfCountListeners != null) {
                for (SyncVcfCountListener listener : (ArrayList<SyncVcfCountListener>) syncVcfCountListeners) {
                    listener.onSyncVcfCountChanged();
                }
            }

            if (syncCompleteListeners != null) {
                for (Map.Entry<String, ArrayList<SyncVcfCompleteListener>> entry
                        : ((HashMap<String, ArrayList<SyncVcfCompleteListener>>) syncCompleteListeners).entrySet()) {
                    // Each listener name is treated as a vcfId. For example, with a listener under
                    // "abc" and "abc" still queued, nothing fires; after remove of that entry and
                    // a commit, its listeners fire. They keep firing on every later commit until
                    // they are removed.
                    if (isNewVcfId(entry.getKey())) {
                        for (SyncVcfCompleteListener listener : entry.getValue()) {
                            listener.onSyncCompleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Collections.copy needs the target list to be at least as long as the source, so setSize
     * first fills the new Vector with that many nulls, which the copy then overwrites. The caller
     * gets a snapshot that is not affected by later put or remove calls.
     */
    public Vector<PeopleInfo> getAllPeopleInfos() {
        synchronized (this) {
            Vector result = new Vector();
            result.setSize(peopleInfos.size());
            Collections.copy(result, peopleInfos);
            return result;
        }
    }

    /**
     * 创建时间由晚到早 (后面创建的排在前面)
     */
    public Vector<SyncVcfInfo> getAllValueCreateTimeDecreased() {
        synchronized (this) {
            Vector info = new Vector();
            info.setSize(vcfInfos.size());
            Collections.copy(info, vcfInfos);
            // Collections.sort is stable, so cards with the same createTime keep their queue
            // order.
            Collections.sort(info, decreasingCreateTimeComparator);
            return info;
        }
    }

    /**
     * 创建时间由早到晚 (后面创建的排在后面) <br>
     * 时间相同则不以指定时间进行排序
     */
    public Vector<SyncVcfInfo> getAllValueCreateTimeIncreased() {
        synchronized (this) {
            Vector info = new Vector();
            info.setSize(vcfInfos.size());
            Collections.copy(info, vcfInfos);
            Collections.sort(info, increasingCreateTimeComparator);
            return info;
        }
    }

    public int getAllValueSize() {
        synchronized (this) {
            return vcfInfos.size();
        }
    }

    /**
     * The PeopleInfo is added only when the SyncVcfInfo is new, which keeps the two lists the same
     * length.
     */
    public void put(SyncVcfInfo syncVcfInfo, PeopleInfo people) {
        synchronized (this) {
            if (!this.vcfInfos.contains(syncVcfInfo)) {
                vcfInfos.add(syncVcfInfo);
                peopleInfos.add(people);
            }
        }
    }

    /**
     * Removes the first PeopleInfo whose file_name starts with the vcfId. The break ends the
     * for-each loop right after the removal, because continuing to iterate over a Vector that has
     * just been changed would throw ConcurrentModificationException.
     */
    public void remove(SyncVcfInfo syncVcfInfo) {
        synchronized (this) {
            vcfInfos.remove(syncVcfInfo);

            String vcfId = syncVcfInfo.vcfId;
            for (Object object : peopleInfos) {
                PeopleInfo peopleInfo = (PeopleInfo) object;
                if (peopleInfo.file_name.startsWith(vcfId)) {
                    peopleInfos.remove(peopleInfo);
                    break;
                }
            }
        }
    }

    /**
     * 移除同步成功监听器，同步成功后触发<br>
     * 可以有不同的类实现该监听器，去做不同业务处理
     *
     * @param name     监听器名字
     * @param listener 监听器
     */
    public void removeSyncVcfCompleteListener(String name, SyncVcfCompleteListener listener) {
        synchronized (this) {
            if (this.syncCompleteListeners != null) {
                ArrayList list = (ArrayList) this.syncCompleteListeners.get(name);
                if (list != null) {
                    list.remove(listener);
                    // An emptied list is removed from the map, so commit stops looking at that
                    // name.
                    if (list.size() <= 0) {
                        this.syncCompleteListeners.remove(name);
                    } else {
                        this.syncCompleteListeners.put(name, list);
                    }
                }
            }
        }
    }

    public void removeSyncVcfCountChangedListener(SyncVcfCountListener listener) {
        synchronized (this) {
            if (this.syncVcfCountListeners != null) {
                this.syncVcfCountListeners.remove(listener);
            }
        }
    }

    /**
     * The comparison is reversed so that the later createTime sorts first. For example, with times
     * 5 and 9, compare(5, 9) returns 1, so the card created at 9 comes before the one created at
     * 5.
     */
    private Comparator decreasingCreateTimeComparator = new Comparator() {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compare((SyncVcfInfo) lhs, (SyncVcfInfo) rhs);
        }

        // This typed overload is reached only through the Object version, which casts its
        // arguments. A non-SyncVcfInfo element causes a ClassCastException.
        public int compare(SyncVcfInfo lhs, SyncVcfInfo rhs) {

            long lCreateTime = lhs.createTime;
            long rCreateTime = rhs.createTime;

            if (lCreateTime < rCreateTime) return 1;
            else if (lCreateTime == rCreateTime) return 0;
            else return -1;
        }
    };

    /**
     * Ascending order: compare(5, 9) returns -1, so the earlier card comes first.
     */
    Comparator increasingCreateTimeComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compare((SyncVcfInfo) o1, (SyncVcfInfo) o2);
        }

        public int compare(SyncVcfInfo lhs, SyncVcfInfo rhs) {

            long lCreateTime = lhs.createTime;
            long rCreateTime = rhs.createTime;

            if (lCreateTime < rCreateTime) return -1;
            else if (lCreateTime == rCreateTime) return 0;
            else return 1;
        }
    };

    /**
     * Called from commit after every save, even when the count has not changed.
     */
    public interface SyncVcfCountListener {

        /**
         * 当同步的名片数量有改变时触发
         */
        public void onSyncVcfCountChanged();

    }

    public interface SyncVcfCompleteListener {

        /**
         * 当有一个名片同步成功时触发
         */
        public void onSyncCompleted();

    }

}
