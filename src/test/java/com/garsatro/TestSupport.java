package com.garsatro;

import android.os.Looper;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.stubs.StubServer;

import java.io.File;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test support: one stub API server per JVM (loopback, any free port), pointed at through the
 * app's own dev-mode API host setting, a log-in as LoginFragment stores it, and waiting for answers.
 */
public final class TestSupport {

    public static final String EMAIL = "demo@garsatro.example";
    public static final String PASSWORD = "demo-pass-1";
    public static final String ACCOUNT_ID = "acc1";
    public static final String MIXPANEL_ID = "mp-acc1";

    private static StubServer sServer;

    private TestSupport() {
    }

    /** Starts the stub server once and points the app's API host at it; call in each test's setup. */
    public static synchronized String useStubServer() {
        if (sServer == null) {
            sServer = StubServer.start(0, new File("stubs/data"));
        }
        GarsaTroSession session = GarsaTroSession.getInstance();
        session.setDevMode(true); // resets the host, so the host is set after it
        session.setApiHost(sServer.getUrl());
        return sServer.getUrl();
    }

    /** Stores the test account's session the way LoginFragment does after a successful log-in. */
    public static void logIn() {
        GarsaTroSession.getInstance().storeCredentials(EMAIL, PASSWORD, ACCOUNT_ID, true, MIXPANEL_ID);
        GarsaTroAPI.init(Application.getInstance());
    }

    /** Runs main-looper work until the condition holds (downloads answer from other threads); fails after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(10);
        }
    }
}
