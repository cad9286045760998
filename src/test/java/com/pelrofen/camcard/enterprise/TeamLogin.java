package com.pelrofen.camcard.enterprise;

import android.content.ContentValues;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.crypto.CryptoUtil;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import app.sync.CorpSyncManager;
import app.sync.VcfSyncManager;
import network.TianShuAdapter;
import stubs.server.AccountServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/**
 * A company registered by e-mail on the stand-ins and its owner logged in, as the tests begin: the team API
 * where MainApplication keeps it, and, with {@link #current()}, the account row the login stores.
 */
public final class TeamLogin {
    public static final String PASSWORD = "secret7";
    /** The team API, joined to the account API as MainApplication joins it. */
    public final CCSAPI api;
    /** The folder the team API keeps its files in, when it is not the app's. */
    public final File files;
    public final AccountServer.Account owner;

    public TeamLogin(String firstName, String folder) throws Exception {
        this(firstName, folder, null);
    }

    /**
     * Registers a company whose owner has the given first name and logs him in (heard by listener, where
     * one is given); the team API keeps its files in a new folder of that name, or in the app's folders.
     */
    public TeamLogin(String firstName, String folder, TianShuAPI.LoginListener listener) throws Exception {
        // the app's start thread logs in the account an earlier test left: let it finish first
        waitForTheStartThread();
        pointAtTheStandIns(listener);
        files = folder == null ? null : Files.createTempDirectory(folder).toFile();
        api = files == null ? new CCSAPI(1, Const.DIR_IMG_TRIM, Const.DIR_VCF, Const.DIR_NOTE_IMAGE, "test")
                : new CCSAPI(1, files + "/img/", files + "/vcf/", files + "/note/", "test");
        new File(files == null ? Const.DIR_VCF : files + "/vcf/").mkdirs();
        api.setAccountAPI(TianShuAPI.getAccountAPI());
        String email = firstName.toLowerCase() + System.nanoTime() + "@corp.example";
        api.sendActivateEmail(email, firstName, "Corp", PASSWORD, "13800000000", 1, "en", "test", "vendor", 5);
        owner = AccountServer.get().account("email", email);
        logIn(email, PASSWORD);
        MainApplication.ccsApi = api;
        // The sync queues are the process's singletons: each test's application starts without them.
        for (Class<?> singleton : new Class<?>[]{CorpSyncManager.class, VcfSyncManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The app pointed at the stand-ins, with an account API of its own, whose logins listener hears. */
    public static void pointAtTheStandIns(TianShuAPI.LoginListener listener) {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TeamServerStub.get();
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", listener, 1);
    }

    /** Signs in by e-mail as the app does after a sign-out (a live session is otherwise kept). */
    public static void logIn(String email, String password) throws Exception {
        TianShuAPI.getAccountAPI().setAccountLogout();
        String uid = TianShuAPI.getAccountAPI().queryUser("email", email);
        TianShuAPI.login2(email, password, "Android-test", "device-1", "test", "email", uid, -1, "pid", false, "vendor");
    }

    /** The owner as the device's current account, as the login screen leaves it. */
    public TeamLogin current() throws Exception {
        storeAccount(String.valueOf(owner.uid), owner.email, null);
        return this;
    }

    /** A colleague who joins the company and signs in once, so that the team server knows him; then the owner again. */
    public AccountServer.Account colleague(String firstName) throws Exception {
        AccountServer.Account colleague = account(owner.corpId, firstName);
        api.getAllColleagues();
        logIn(owner.email, PASSWORD);
        return colleague;
    }

    /** The app pointed at the stand-ins, and an account of company corpId (only a company's members log in) logged in. */
    public static AccountServer.Account member(int corpId, String firstName) throws Exception {
        pointAtTheStandIns(null);
        return account(corpId, firstName);
    }

    /** A new account of company corpId, logged in with the password "secret8". */
    private static AccountServer.Account account(int corpId, String firstName) throws Exception {
        String email = firstName.toLowerCase() + System.nanoTime() + "@corp.example";
        AccountServer.get().addAccount("email", email, "secret8");
        AccountServer.Account member = AccountServer.get().account("email", email);
        member.corpId = corpId;
        member.firstName = firstName;
        logIn(email, "secret8");
        return member;
    }

    /** Stores the account row the login stores (with the password, where one is given) and makes it current. */
    public static void storeAccount(String uid, String email, String password) throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("account_state", 1);
        values.put("account_uid", uid);
        values.put("account_name", email);
        if (password != null) {
            values.put("account_pwd", CryptoUtil.encrypt(email, password));
        }
        app.getContentResolver().insert(CamCardContract.Accounts.CONTENT_URI, values);
        app.updateCurrentAccount();
    }

    /** The app's start thread ("initWork") logs in the account an earlier test left; wait till it sleeps. */
    public static void waitForTheStartThread() throws Exception {
        for (int i = 0; i < 400; i++) {
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                busy |= t.getKey().getName().equals("initWork") && t.getValue().length > 0
                        && !t.getValue()[0].getMethodName().startsWith("sleep");
            }
            if (!busy) {
                return;
            }
            Thread.sleep(25);
        }
    }
}
