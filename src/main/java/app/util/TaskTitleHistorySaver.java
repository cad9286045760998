/*
 * Adds a task title to a saved history of recent titles on a background thread, then notifies a
 * listener on the main thread. doInBackground passes its parameters to saveTitleHistory, which
 * loads the history file or seeds four default titles when the file is empty. It then moves the
 * new title to the front, keeps the five newest and saves them; onPostExecute then calls
 * notifySaveOver. execute must be given at least one string, because params[0] is read.
 */
package app.util;

import com.pelrofen.camcard.enterprise.util.FileUtil;

import com.pelrofen.camcard.enterprise.util.Const;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.TaskTitleHistoryInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class TaskTitleHistorySaver extends
        AsyncTask<String, Void, Void> {

    /**
     * Used only to read the default title strings.
     */
    private Context context;
    /**
     * May be null, in which case completion is not reported.
     */
    private SaveOverListener listener;

    public TaskTitleHistorySaver(Context context, SaveOverListener listener) {
        this.context = context;
        this.listener = listener;
    }

	public interface SaveOverListener {

        public void saveOver();
    }

    /**
     * When there is no saved content, four defaults are stamped now, now-1s, now-2s and now-3s.
     * After sorting they follow the new entry in the order title4, title3, title2, title1.
     */
    protected Void saveTitleHistory(String... params) {
        String fileString = Const.DIR_LIST
                + "tasktitlehistory.dat";

        String fileContent = FileUtil.readFileString(fileString);

        ArrayList taskTitles = new ArrayList();
        if (!TextUtils.isEmpty(fileContent)) {
            taskTitles = TaskTitleHistoryInfo.parse(fileContent);
        } else {

            TaskTitleHistoryInfo titleHistoryInfo1 = new TaskTitleHistoryInfo(
                    null, context.getString(R.string.c_task_title4),
                    System.currentTimeMillis());
            taskTitles.add(titleHistoryInfo1);
            TaskTitleHistoryInfo titleHistoryInfo2 = new TaskTitleHistoryInfo(
                    null, context.getString(R.string.c_task_title3),
                    System.currentTimeMillis() - 1000);

            taskTitles.add(titleHistoryInfo2);
            TaskTitleHistoryInfo titleHistoryInfo3 = new TaskTitleHistoryInfo(
                    null, context.getString(R.string.c_task_title2),
                    System.currentTimeMillis() - 2000);

            taskTitles.add(titleHistoryInfo3);
            TaskTitleHistoryInfo titleHistoryInfo4 = new TaskTitleHistoryInfo(
                    null, context.getString(R.string.c_task_title1),
                    System.currentTimeMillis() - 3000);

            taskTitles.add(titleHistoryInfo4);
        }

        TaskTitleHistoryInfo history = new TaskTitleHistoryInfo(null,
                params[0], System.currentTimeMillis());

        // An equal entry is removed first so the title appears once, carrying the newest time.
        if (taskTitles.contains(history)) {
            taskTitles.remove(history);
        }
        taskTitles.add(history);
        Comparator comparator = new TaskTimeComparator();
        Collections.sort(taskTitles, comparator);

        JSONArray titleHistoryInfoJSONArray = new JSONArray();
        int count = 0;
        Iterator itr = taskTitles.iterator();
        while (itr.hasNext()) {
            TaskTitleHistoryInfo info = (TaskTitleHistoryInfo) itr.next();
            // At most five entries are written; one that fails to serialize is skipped without
            // being counted, so the next entry takes its place.
            if (count >= 5) {
                break;
            }
            try {
                titleHistoryInfoJSONArray.put(info.toJSONObject());
                count++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CardUtils.debug("SaveTaskTitleHistoryTask",
                "task title history json : "
                        + titleHistoryInfoJSONArray.toString());
        FileUtil.saveFile(titleHistoryInfoJSONArray.toString(), fileString,
                false);
        return null;
    }

    /**
     * Runs from onPostExecute on the main thread after the save has finished.
     */
    protected void notifySaveOver(Void result) {
        if (listener != null) {
            listener.saveOver();
        }
    }

    /**
     * Orders by time, newest first, so trimming keeps the most recent titles.
     */
    private class TaskTimeComparator implements
            Comparator<TaskTitleHistoryInfo> {
        public int compare(TaskTitleHistoryInfo o1, TaskTitleHistoryInfo o2) {
            long t1 = o1.time;
            long t2 = o2.time;

            if (t1 > t2)
                return -1;
            else if (t1 < t2)
                return 1;
            else
                return 0;
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        return saveTitleHistory(params);

    }

    @Override
    protected void onPostExecute(Void result) {
        notifySaveOver(result);
    }
}
