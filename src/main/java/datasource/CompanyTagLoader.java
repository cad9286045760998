package datasource;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camera.multi.ThreadPoolSingleton;

import java.util.ArrayList;

import app.util.CorpSettings;
import app.util3.Pair;

/**
 * Loads the company's filter data from the team server for the filter sheets: departments,
 * subordinates, client counts and company tags. Each request runs on the shared pool, and every
 * callback runs on that worker thread, not on the UI thread.
 */
public class CompanyTagLoader {

    private static final String TAG = "CompanyTagLoader";

    /** Staff-list type of the server that lists the current user's subordinates. */
    private static final int TYPE_SUBORDINATE = 5;

    public interface Callback<T> {
        void onResult(T result);
    }

    /**
     * Departments of the company. ignoreDefault leaves out the default department. A failed
     * request delivers an empty list.
     */
    public void getDepartmentList(boolean ignoreDefault, Callback<ArrayList<DepartmentInfo>> callback) {
        ThreadPoolSingleton.getInstance().executeTask(() -> {
            ArrayList<DepartmentInfo> list = null;
            try {
                list = MainApplication.getCCSApi().getDepartmentList(ignoreDefault);
            } catch (BaseException e) {
                CardUtils.debug(TAG, "getDepartmentList failed: " + e.code);
            }
            callback.onResult(list != null ? list : new ArrayList<>());
        });
    }

    /**
     * Subordinates of the current user. userId 0 stands for the current user; tabType is the
     * filter tab that asks (0 cards, 1 tasks or records) and is only logged. A failed request
     * delivers an empty list.
     */
    public void getSubordinateList(long userId, int tabType, Callback<ArrayList<StaffInfo>> callback) {
        ThreadPoolSingleton.getInstance().executeTask(() -> {
            ArrayList<StaffInfo> list = null;
            try {
                list = MainApplication.getCCSApi().loadCorpColleagues(TYPE_SUBORDINATE);
            } catch (BaseException e) {
                CardUtils.debug(TAG, "getSubordinateList(" + userId + ", " + tabType + ") failed: " + e.code);
            }
            callback.onResult(list != null ? list : new ArrayList<>());
        });
    }

    /**
     * Client counts per list. A fetched count is also saved in CorpSettings, where the sheets read
     * it first next time. Nothing is delivered when the request fails or answers nothing.
     */
    public void getClientListNum(Callback<ClientListNum> callback) {
        ThreadPoolSingleton.getInstance().executeTask(() -> {
            try {
                ClientListNum num = MainApplication.getCCSApi().getClientListNum();
                if (num != null) {
                    CorpSettings.saveClientListNum(num);
                    callback.onResult(num);
                }
            } catch (BaseException e) {
                CardUtils.debug(TAG, "getClientListNum failed: " + e.code);
            }
        });
    }

    /**
     * The company's tags, delivered as Pair(code, list): code 0 with the tags on success, or the
     * server's error code with a null list.
     */
    public void getCompanyTagList(Callback<Object> callback) {
        ThreadPoolSingleton.getInstance().executeTask(() -> {
            int code = 0;
            ArrayList<TagInfo> list = null;
            try {
                list = MainApplication.getCCSApi().listAllTags();
            } catch (BaseException e) {
                code = e.code;
            }
            callback.onResult(new Pair(code, list));
        });
    }
}
