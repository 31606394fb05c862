package com.dh.aybs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import backend.BackEnd;

import com.dh.aybs.util.SPUtils;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the back-end stand-in, waiting for callbacks, following started screens. */
public final class Harness {
    private static BackEnd backEnd;

    private Harness() {
    }

    /**
     * The back-end stand-in, started once per Robolectric sandbox (each loads this class anew);
     * this JVM's HTTPS clients are pointed at it on every call.
     */
    public static synchronized BackEnd backEnd() {
        try {
            if (backEnd == null) {
                backEnd = BackEnd.start(0, Paths.get("target/stand-in.p12"));
            }
            backEnd.useInThisJvm();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return backEnd;
    }

    /** Runs the main looper until the condition holds: OkHttp and worker threads answer on their own. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the app holds `clients` AMap clients: each binds APSService, and releasing it unbinds. */
    public static void assertLocationClients(int clients, int released) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(clients + " location clients", () -> app.getBoundServiceConnections().size() == clients
                && app.getUnboundServiceConnections().size() == released);
    }

    /** A step of a test that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs `during` while a gateway answers `call` with its HTML error page in place of the back end. */
    public static void gatewayError(String call, Step during) throws Exception {
        Field field = BackEnd.class.getDeclaredField("server");
        field.setAccessible(true);
        MockWebServer server = (MockWebServer) field.get(backEnd());
        Dispatcher backEnd = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return backEnd.peek();
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return request.getPath().startsWith("/" + call) ? new MockResponse().setResponseCode(502)
                        .setBody("<html><body><h1>502 Bad Gateway</h1></body></html>") : backEnd.dispatch(request);
            }
        });
        try {
            during.run();
        } finally {
            server.setDispatcher(backEnd);
        }
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen `from` started last, checked to be `type`, created and shown as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no screen started; expected " + type.getSimpleName());
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through LoginActivity with the code the stand-in sends, as a user does. */
    public static MainActivity loginAs(String phone) {
        BackEnd server = backEnd();
        // A second login in one test starts logged out, or the login screen skips to MainActivity.
        SPUtils.remove(RuntimeEnvironment.getApplication(), "LoginState");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_phone, phone);
        click(login, R.id.resendSmsBtn);
        waitFor("SMS code", () -> server.smsCode(phone) != null && login.waitResendSms > 0);
        type(login, R.id.login_sms_code, server.smsCode(phone));
        click(login, R.id.mCheckBox);
        click(login, R.id.login_btn);
        waitFor("login", login::isFinishing);
        return next(login, MainActivity.class);
    }
}
