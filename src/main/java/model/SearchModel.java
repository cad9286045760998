package model;

import android.text.TextUtils;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The client search of CompanySearchActivity: pages of searchClient results gathered into one
 * list until clean(), and the recently opened clients from the recent list's cache file. Results
 * arrive off the UI thread.
 */
public class SearchModel {

    public interface Callback<T> {
        void onResult(T result);
    }

    public static class Pair<A, B> {
        public final A item1;
        public final B item2;

        public Pair(A item1, B item2) {
            this.item1 = item1;
            this.item2 = item2;
        }
    }

    private final ArrayList<PeopleInfo> results = new ArrayList<PeopleInfo>();
    private volatile int searchCount;

    public void clean() {
        synchronized (results) {
            results.clear();
        }
        searchCount = 0;
    }

    public int getSearchCount() {
        return searchCount;
    }

    /**
     * Loads the next page. The type follows the list being searched (all cards when
     * searchAllCards); a colleague's list (7) passes the colleague's id and a tag's list (5), or a
     * company tag, the tag id, as PeoPleListFragment does. item2 tells that no page follows.
     */
    public void searchCardList(final int tagType, final boolean searchAllCards, final TagInfo tagInfo,
                               final String key, final String companyTagId,
                               final Callback<Pair<List<PeopleInfo>, Boolean>> callback) {
        new Thread(() -> {
            String type = CacheLoader.getLoadType(searchAllCards ? CacheLoader.TYPE_ALL : tagType);
            long user = -1L;
            String friendId = null;
            if (!searchAllCards) {
                if (!TextUtils.isEmpty(companyTagId)) {
                    friendId = companyTagId;
                } else if (tagType == CacheLoader.TYPE_COLLEAGUE && tagInfo != null) {
                    user = tagInfo.getId();
                } else if (tagType == CacheLoader.TYPE_TAG && tagInfo != null) {
                    friendId = tagInfo.tag_id;
                }
            }
            boolean end = true;
            ArrayList<PeopleInfo> list;
            while (true) {
                int offset;
                synchronized (results) {
                    offset = results.size();
                }
                ArrayList<PeopleInfo> page = null;
                try {
                    String[] res = MainApplication.getCCSApi().searchClient(key, type, user, "namepy",
                            friendId, offset, CacheLoader.DEFAULT_NUM);
                    page = res != null ? PeopleInfo.parse(res[0]) : null;
                    if (res != null && res.length >= 2 && !TextUtils.isEmpty(res[1])) {
                        searchCount = Integer.parseInt(res[1]);
                    }
                } catch (BaseException e) {
                    e.printStackTrace();
                }
                synchronized (results) {
                    if (page == null || results.size() == offset) {
                        if (page != null) {
                            results.addAll(page);
                            end = page.size() < CacheLoader.DEFAULT_NUM;
                        }
                        list = new ArrayList<PeopleInfo>(results);
                        break;
                    }
                }
                // clean() ran while the page was fetched: fetch again from the new start
            }
            callback.onResult(new Pair<List<PeopleInfo>, Boolean>(list, end));
        }).start();
    }

    /** The recently opened clients, or null when none were kept. */
    public void recentList(final Callback<List<PeopleInfo>> callback) {
        new Thread(() -> callback.onResult(
                PeopleInfo.parse(FileUtil.readFileString(Const.DIR_LIST + Const.FILE_LIST_RECENT)))).start();
    }
}
