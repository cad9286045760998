/*
 * Builds a real m4a of a given length, serves it from the test HTTP server and passes its URL to
 * TianShuAPI.createTask, then compares the status in the reply. Each test first logs member 1 in
 * and brings up the audio server.
 */
package aiaudio;

import static org.junit.Assert.assertEquals;

import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.ai.AiAudioTaskCommitData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.ShadowMicrophoneRecorder;
import stubs.server.AiAudioServer;
import stubs.server.StubServer;

/** The AI task as AiAudioHelper.commitTask asks for it: TianShuAPI.createTask on the uploaded file's URL. */
@RunWith(RobolectricTestRunner.class)
public class AiAudioTaskTest {

    @Before
    public void registerCompanyAndLogIn() throws Exception {
        TeamLogin.member(1, "Owner");
        AiAudioServer.get();
    }

    /** A recording with the spoken text in its comment tag, as the file host serves it back once uploaded. */
    private String uploadRecording(int seconds, String speech) throws Exception {
        File m4a = File.createTempFile("recording", ".m4a");
        // The length goes in as milliseconds, so 95 seconds becomes 95000.
        ShadowMicrophoneRecorder.writeM4a(m4a.getPath(), seconds * 1000L, 80, speech);
        byte[] file = Files.readAllBytes(m4a.toPath());
        // nanoTime gives each upload its own path, so a later route doesn't replace an earlier
        // one.
        String path = "/uploads/" + System.nanoTime() + ".m4a";
        StubServer.get().route(path, ex -> StubServer.reply(ex, 200, "audio/mp4", file));
        return StubServer.get().url() + path;
    }

    private int createTask(String url, int seconds) throws Exception {
        // Only the URL and the length change between tests; the other arguments stay fixed, and
        // data.status is the value the tests compare.
        AiAudioTaskCommitData data = TianShuAPI.createTask("1", seconds, 1000, url, 0, "Visit", "en", 1, "record", "");
        return data.data.status;
    }

    @Test
    public void anUnpaidCompanyHasNoQuotaForARecording() throws Exception {
        assertEquals(4, createTask(uploadRecording(95, "Ann: We need ten units. Bob: Next week."), 95));
    }

    @Test
    public void aRecordingOverFourHoursIsRefusedAsTooLong() throws Exception {
        // 4 * 60 * 60 + 1 is 14401 seconds, one second past four hours, given both as the file's
        // length and as the task's.
        assertEquals(7, createTask(uploadRecording(4 * 60 * 60 + 1, "Long talk."), 4 * 60 * 60 + 1));
    }
}
