/*
 * Logs in by mobile number against StubServer. Each test first changes the account on
 * AccountServer, then checks the error codes the login answers with and what a forced login does
 * to an earlier session. Every test starts with a fresh number, a fresh adapter and a user id
 * looked up once, and login passes that id to every login2 call.
 */
package com.pelrofen.tianshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.exception.MobileLoginDeviceTooMuchTianshuException;
import com.pelrofen.tianshu.exception.TianShuException;

import network.TianShuAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AccountServer;
import stubs.server.StubServer;

/** The login answers the login screen branches on: 287 awaiting approval, 290 too many devices and the forced login. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginLimitsTest {
    static final String PASSWORD = "secret-1";
    String mobile;
    String uid;

    @Before
    public void setUp() throws Exception {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        // The remainder keeps at most eight digits of the clock, so each test run gets its own
        // number on the shared server.
        mobile = String.valueOf(System.nanoTime() % 100000000L);
        AccountServer.get().addAccount("mobile", mobile, PASSWORD);
        AccountServer.get().account("mobile", mobile).corpId = 1; // a company's member: only those log in
        newPhone();
        // Looked up once, after the adapter is set, and reused by every login of the test.
        uid = TianShuAPI.getAccountAPI().queryUser("mobile", mobile);
    }

    /** The app started afresh on another phone: no login kept. */
    private void newPhone() {
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", new TianShuAPI.LoginListener() {
            @Override
            public void onFatalError(int errorCode) {
            }

            @Override
            public void onLogin(LoginInfo info) {
            }
        }, 1);
    }

    /** LoginAccountFragment's login2 call; forceLogin is the device-limit dialog's retry. */
    private void login(String device, boolean forceLogin) throws TianShuException {
        TianShuAPI.login2(mobile, PASSWORD, "Android-test", device, "app", "mobile", uid, -1, "pid", forceLogin, "vendor");
    }

    @Test
    public void memberNotYetApprovedIs287() throws Exception {
        AccountServer.get().account("mobile", mobile).awaitingApproval = true;
        try {
            login("device-1", false);
            fail();
        } catch (TianShuException e) {
            // The thrown exception carries the server's code, and no token is given.
            assertEquals(287, e.getErrorCode());
        }
    }

    @Test
    public void tooManyDevicesIs290WithTheLimitAndAForcedLoginPushesTheOldDeviceOut() throws Exception {
        AccountServer.get().account("mobile", mobile).maxDevices = 1;
        login("device-1", false);
        // Kept so that, after the forced login, the test can show this first session has ended.
        String first = TianShuAPI.getToken();
        // A fresh adapter keeps no login, so the next login comes as if from another phone.
        newPhone();
        try {
            login("device-2", false);
            fail();
        } catch (MobileLoginDeviceTooMuchTianshuException e) {
            assertEquals(290, e.getErrorCode());
            // The device-limit exception also reports the account's limit, here the 1 set above.
            assertEquals(1, e.getMaxLoginDeviceCount());
        }

        // The same device retries with forceLogin set. The login succeeds, the new token maps to
        // the account, and the first token no longer maps to any account.
        login("device-2", true);
        assertNotNull(AccountServer.get().accountOf(TianShuAPI.getToken()));
        assertNull(AccountServer.get().accountOf(first));
    }
}
