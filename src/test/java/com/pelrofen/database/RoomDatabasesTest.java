/*
 * Tests two Room-backed stores and Record equality. DAO and repository calls run on one worker
 * thread through onWorker, and assertions inside a job surface through the future. Inserting an
 * InComingCall for a phone that already has a row replaces that row. A row with status 0 and empty
 * fields is not returned as valid and is listed among the invalid calls.
 */
package com.pelrofen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelrofen.database.dao.InComingCallDao;
import com.pelrofen.database.entity.InComingCall;
import com.pelrofen.database.entity.Record;

import g6.RecordRepository;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomDatabasesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    // Room refuses queries on the main thread, which is the test's thread
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * get() blocks until the job ends and wraps any exception or failed assertion in an
     * ExecutionException, so a failure inside the job fails the test.
     */
    private <T> T onWorker(Callable<T> job) throws Exception {
        return worker.submit(job).get();
    }

    @After
    public void tearDown() {
        // shutdown lets any submitted job finish, then ends the thread. Each test instance has its
        // own executor.
        worker.shutdown();
    }

    @Test
    public void incomingCallIsFoundByPhoneOnceLookedUp() throws Exception {
        InComingCallDao dao = InComingCallDatabase.getInstance(context).getInComingCallDao();
        InComingCall found = onWorker(() -> {
            // a call with no card yet is not a valid one
            dao.insertOrUpdate(new InComingCall("13800000000", "", "", "", "", 0));
            assertNull(dao.getValidInComingCall("13800000000"));
            assertEquals(1, dao.getInvalidCallList().size());
            // the lookup replaces the row of the same phone
            dao.insertOrUpdate(new InComingCall("13800000000", "Name", "Company", "Title", "img", 1));
            // A count of 1 after two inserts for the same phone shows that the second insert
            // replaced the first.
            assertEquals(1, dao.getCount());
            return dao.getValidInComingCall("13800000000");
        });
        assertEquals("Company", found.getCompany());
        assertEquals(1, found.getStatus());
    }

    @Test
    public void recordIsStoredAndReadBackById() throws Exception {
        Record record = new Record();
        record.setTaskName("task");
        record.setLocalNoteId("local-1");
        // The id that insertRecord returns goes straight to getRecordById, and both calls run on
        // the worker thread.
        Record read = onWorker(() -> RecordRepository.getRecordById(context,
                RecordRepository.insertRecord(context, record)));
        assertEquals("task", read.getTaskName());
        assertEquals("local-1", read.getLocalNoteId());
    }

    @Test
    public void aRecordAndItsCopyGivenATaskIdAgreeInAHashSet() {
        Record saved = new Record();
        saved.setId(1L);
        // the same row once AudioTaskQueue has set the task id the server gave it
        Record committed = new Record();
        committed.setId(1L);
        committed.setTask_id("t1");
        Set<Record> set = new HashSet<>();
        set.add(saved);
        // This passes whatever equals decides about task_id, as long as hashCode agrees with
        // equals. It fails if the set finds committed while equals says false, or the reverse.
        assertEquals(saved.equals(committed), set.contains(committed));
    }
}
