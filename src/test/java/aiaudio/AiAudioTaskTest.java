package aiaudio;

import static org.junit.Assert.assertEquals;

import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.ai.AiAudioTaskCommitData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import network.TianShuAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AccountServer;
import stubs.server.AiAudioServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** The AI task as AiAudioHelper.commitTask asks for it: TianShuAPI.createTask on the uploaded file's URL. */
@RunWith(RobolectricTestRunner.class)
public class AiAudioTaskTest {

    @Before
    public void registerCompanyAndLogIn() throws Exception {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TeamServerStub.get();
        AiAudioServer.get();
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", null, 1);
        String email = "owner" + System.nanoTime() + "@corp.example";
        AccountServer.get().addAccount("email", email, "secret7");
        AccountServer.get().account("email", email).corpId = 1; // a company's member: only those log in
        String uid = TianShuAPI.getAccountAPI().queryUser("email", email);
        TianShuAPI.login2(email, "secret7", "Android-test", "device-1", "test", "email", uid, -1, "pid", false, "vendor");
    }

    /** An m4a header holding the movie length and the spoken text in its comment tag. */
    private String uploadRecording(int seconds, String speech) throws Exception {
        byte[] text = speech.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(16); d.writeBytes("ftypM4A "); d.writeInt(0);
        d.writeInt(8 + 108 + 8 + 12 + 8 + 8 + 16 + text.length); d.writeBytes("moov");
        d.writeInt(108); d.writeBytes("mvhd"); d.writeInt(0); d.writeInt(0); d.writeInt(0);
        d.writeInt(1000); d.writeInt(seconds * 1000); d.write(new byte[80]);
        d.writeInt(8 + 12 + 8 + 8 + 16 + text.length); d.writeBytes("udta");
        d.writeInt(12 + 8 + 8 + 16 + text.length); d.writeBytes("meta"); d.writeInt(0);
        d.writeInt(8 + 8 + 16 + text.length); d.writeBytes("ilst");
        d.writeInt(8 + 16 + text.length); d.write(new byte[]{(byte) 0xa9, 'c', 'm', 't'});
        d.writeInt(16 + text.length); d.writeBytes("data"); d.writeInt(1); d.writeInt(0); d.write(text);
        // The uploaded file as the file host serves it back.
        byte[] file = out.toByteArray();
        String path = "/uploads/" + System.nanoTime() + ".m4a";
        StubServer.get().route(path, ex -> StubServer.reply(ex, 200, "audio/mp4", file));
        return StubServer.get().url() + path;
    }

    private int createTask(String url, int seconds) throws Exception {
        AiAudioTaskCommitData data = TianShuAPI.createTask("1", seconds, 1000, url, 0, "Visit", "en", 1, "record", "");
        return data.data.status;
    }

    @Test
    public void anUnpaidCompanyHasNoQuotaForARecording() throws Exception {
        assertEquals(4, createTask(uploadRecording(95, "Ann: We need ten units. Bob: Next week."), 95));
    }

    @Test
    public void aRecordingOverFourHoursIsRefusedAsTooLong() throws Exception {
        assertEquals(7, createTask(uploadRecording(4 * 60 * 60 + 1, "Long talk."), 4 * 60 * 60 + 1));
    }
}
