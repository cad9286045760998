/*
 * Checks login through TianShuAPI against StubServer and its AccountServer, following the login
 * screen's steps: look up the uid by e-mail, then call login2. Each test gets its own address and
 * a fresh adapter whose listener records every callback in heard. The tests cover the token and
 * API list a login sets, the error codes for a wrong password and for the second-step code, a held
 * message fetched through MessageModule, and renewal of an expired token. They also cover unusual
 * addresses, the NotifyMessage, Notification and Folder parsers, and the URL an upload is sent to.
 */
package com.pelrofen.tianshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.message.MessageModule;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.MsgClientGetRecvMsgReq;
import com.pelrofen.tianshu.message.MsgClientQueryRecvMsgNumReq;
import com.pelrofen.tianshu.message.Notification;
import com.pelrofen.tianshu.message.NotifyMessage;
import com.pelrofen.tianshu.message.data.SyncMessage;

import app.net.Folder;
import app.net.HttpConnection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import network.TianShuAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AccountServer;
import stubs.server.StubServer;

/** Logging in through TianShuAPI and its account client, as the login screen does, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TianShuLoginTest {
    static final String PASSWORD = "secret-1";
    /**
     * Collects the listener's callbacks in order: the error code, boxed, when a login fails, and
     * the LoginInfo when it succeeds.
     */
    final List<Object> heard = new ArrayList<>();
    String email;

    final TianShuAPI.LoginListener listener = new TianShuAPI.LoginListener() {
        @Override
        public void onFatalError(int errorCode) {
            heard.add(errorCode);
        }

        @Override
        public void onLogin(LoginInfo info) {
            heard.add(info);
        }
    };

    @Before
    public void setUp() {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        // The clock in the address gives each test its own account on the shared AccountServer.
        email = "user" + System.nanoTime() + "@example.com";
        AccountServer.get().addAccount("email", email, PASSWORD);
        AccountServer.get().account("email", email).corpId = 1; // a company's member: only those log in
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", listener, 1);
    }

    /** LoginAccountFragment's steps: the user id by e-mail, then login2 with it. */
    private void login(String password) throws Exception {
        String uid = TianShuAPI.getAccountAPI().queryUser("email", email);
        TianShuAPI.login2(email, password, "Android-test", "device-1", "app", "email", uid, -1, "pid", false, "vendor");
    }

    @Test
    public void loginGivesTokenToTheAppAndPointsTheApisAtTheServer() throws Exception {
        login(PASSWORD);

        LoginInfo info = TianShuAPI.getAccountAPI().getLoginInfo();
        assertNotNull(info.getToken());
        // assertSame requires the listener to have received the same LoginInfo object the account
        // API holds.
        assertSame(info, heard.get(0));
        assertEquals(info.getToken(), TianShuAPI.getUserInfo().getToken());
        // The API list stored by the login points back at StubServer, the server that was set up.
        assertEquals(StubServer.get().url(), TianShuAPI.getUserInfo().getAPI(4));
    }

    @Test
    public void wrongPasswordIs206AndTheListenerHearsIt() throws Exception {
        try {
            login("wrong");
            fail();
        } catch (TianShuException e) {
            assertEquals(206, e.getErrorCode());
        }
        // The failure reaches both the thrown exception and the listener's onFatalError.
        assertEquals(206, heard.get(0));
    }

    @Test
    public void secondStepCodeIs901ThenTheCodeLogsIn() throws Exception {
        String uid = TianShuAPI.getAccountAPI().queryUser("email", email);
        String vcodeToken = null;
        try {
            // An empty last argument asks for a code. The 901 error carries the vcode token in its
            // data, and the later calls send that token back with a code.
            TianShuAPI.loginWithVcodeVerify(email, PASSWORD, "c", "device-2", "app", "email", uid, "pid", "v", false, "");
            fail();
        } catch (BaseException e) {
            assertEquals(901, e.getCode());
            vcodeToken = e.getData();
        }
        // A wrong code sent with a valid token gives 902. The right code is the one AccountServer
        // last issued for this address.
        JSONObject wrong = new JSONObject().put("vcode_token", vcodeToken).put("vcode", "x");
        try {
            TianShuAPI.loginWithVcodeVerify(email, PASSWORD, "c", "device-2", "app", "email", uid, "pid", "v", false,
                    wrong.toString());
            fail();
        } catch (BaseException e) {
            assertEquals(902, e.getCode());
        }
        JSONObject right = new JSONObject().put("vcode_token", vcodeToken)
                .put("vcode", AccountServer.get().lastCode(email));
        TianShuAPI.loginWithVcodeVerify(email, PASSWORD, "c", "device-2", "app", "email", uid, "pid", "v", false,
                right.toString());
        assertNotNull(TianShuAPI.getToken());
    }

    @Test
    public void messageHeldByTheServerArrivesThroughTheMessageModule() throws Exception {
        login(PASSWORD);
        // A sync message with Type 3 and a time in seconds, which the server holds for this
        // account until the module fetches it.
        JSONObject sync = new JSONObject().put("Type", 3).put("Updated_Folder", "CamCard_Profile")
                .put("time", System.currentTimeMillis() / 1000);
        AccountServer.get().post(AccountServer.get().account("email", email), sync);

        MessageModule module = new MessageModule("CamCard");
        // The message module uses the same API base the login stored, with /jmsg appended.
        module.setURL(TianShuAPI.getUserInfo().getAPI(4) + "/jmsg");
        String token = TianShuAPI.getAccountAPI().getToken();
        MsgClientQueryRecvMsgNumReq.MsgClientQueryRecvMsgNumAck num =
                module.queryRecvMsgNum(new MsgClientQueryRecvMsgNumReq("CamCard", token, 0));
        // One held message gives a highest sequence number of 1, so the list is then fetched
        // starting from "1".
        assertEquals(1, num.getMax_seq_num());
        MsgChannelMsg[] msgs = module.getRecvMsgList(
                new MsgClientGetRecvMsgReq("CamCard", token, "1", 64, 0)).getMsgChannelMsg();

        assertEquals(1, msgs.length);
        assertEquals("CamCard_Profile", ((SyncMessage) msgs[0].getMsg()).getUpdated_Folder());
    }

    @Test
    public void expiredTokenIs105AndTheRequestGoesOnWithANewOne() throws Exception {
        login(PASSWORD);
        String old = TianShuAPI.getToken();
        AccountServer.get().expire(old);

        // The server has dropped the old token, and tokenCheck must replace it with a new one the
        // server knows.
        TianShuAPI.tokenCheck(0);

        String renewed = TianShuAPI.getToken();
        assertNotEquals(old, renewed);
        assertNotNull(AccountServer.get().accountOf(renewed));

        AccountServer.get().expire(renewed);
        // This second expiry is met inside an ordinary request. loadUserInfo still returns the
        // profile, now under yet another token.
        TianShuAPI.loadUserInfo();
        assertNotEquals(renewed, TianShuAPI.getToken());
        assertEquals(email, TianShuAPI.getUserInfo().getProfile().getEmail());
    }

    /** An address with a tilde reaches the server as typed: the user is found and logs in. */
    @Test
    public void addressWithATildeLogsIn() throws Exception {
        email = "first~last" + System.nanoTime() + "@example.com";
        AccountServer.get().addAccount("email", email, PASSWORD);
        AccountServer.get().account("email", email).corpId = 1;

        login(PASSWORD);

        assertNotNull(TianShuAPI.getAccountAPI().getLoginInfo().getToken());
    }

    /** Characters beyond the basic plane (an emoji, a flag with tag characters) reach the server as their UTF-8. */
    @Test
    public void addressWithEmojiIsFound() throws Exception {
        // Surrogate pairs build characters beyond U+FFFF. Only an exact match with the stored
        // address returns the uid that addAccount gave.
        String address = "hi\uD83D\uDE00\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E"
                + "\uDB40\uDC67\uDB40\uDC7F" + System.nanoTime() + "@example.com";
        int uid = AccountServer.get().addAccount("email", address, PASSWORD);

        assertEquals(String.valueOf(uid), TianShuAPI.queryUser("email", address));
    }

    /** A notify message written with format() reads back with its title and its body apart. */
    @Test
    public void notifyMessageReadsBackTitleAndBody() throws Exception {
        // The body contains ": ", yet reading the text back and formatting it again gives the same
        // text, so the title and body do not run together.
        String text = new NotifyMessage(1, 1L, "c", "Hello", "See you: soon", 1L, 2L).format();

        NotifyMessage read = new NotifyMessage(new BufferedReader(new StringReader(text)), "c", 1, 1L);

        assertEquals(text, read.format());
    }

    /** The notice that the update report hands on: its tags fill the notification's title, body and button. */
    @Test
    public void notificationXmlFillsTitleBodyAndButton() throws Exception {
        Notification notification = new Notification();
        notification.parse(new ByteArrayInputStream(("<notification><title>New version</title><body>Update now</body>"
                + "<button id=\"b1\" jump=\"http://a/\" jump2=\"http://b/\">Open</button></notification>")
                .getBytes("UTF-8")));

        assertEquals("New version", notification.getTitle());
        assertEquals("Update now", notification.getBody());
        assertEquals("Open", notification.getButtonLabel());
        assertEquals("b1", notification.getButtonId());
        assertEquals("http://a/", notification.getJumpUrl());
    }

    /** A folder list answer, as the sync server sends it: each folder's id, revision and name. */
    @Test
    public void folderListXmlGivesIdRevisionAndName() throws Exception {
        Vector folders = Folder.parseFolders(new ByteArrayInputStream(("<folder_list><folder id=\"7\" rev=\"3\" "
                + "last_modified=\"100\" create_time=\"90\" size=\"2048\" file_num=\"2\">CamCard_Profile</folder>"
                + "</folder_list>").getBytes("UTF-8")));

        // parseFolders returns a raw Vector, so each element must be cast to Folder.
        Folder folder = (Folder) folders.firstElement();
        assertEquals(7, folder.getId());
        assertEquals(3, folder.getReversion());
        assertEquals("CamCard_Profile", folder.getName());
    }

    /** Uploading contacts goes to the https server it is given, as every other call does. */
    @Test
    public void contactUploadStaysOnHttps() throws Exception {
        final List<String> urls = new ArrayList<>();
        // The adapter records each URL it is asked to open and then fails as if offline, so no
        // request leaves the test.
        TianShuAPI.setAdapter(new TianShuAdapter("test") {
            @Override
            public HttpConnection openConnection(String url, int timeout, int maxRespTime) throws IOException {
                urls.add(url);
                throw new IOException("offline");
            }
        }, "1.1", listener, 1);
        // Cleared before, so that the only user API is the https one appended next, and cleared
        // again in finally, so that this API does not remain for other tests.
        TianShuAPI.clearUserInfo();
        TianShuAPI.getUserInfo().appendUAPI("https://127.0.0.1:1/user");
        try {
            TianShuAPI.uploadContact("t1", new byte[] {1});
            fail();
        } catch (TianShuException e) {
            // The first URL opened uses the given https base, with the upload_contact path and its
            // query after it.
            assertTrue(urls.get(0), urls.get(0).startsWith("https://127.0.0.1:1/user/upload_contact?"));
        } finally {
            TianShuAPI.clearUserInfo();
        }
    }
}
