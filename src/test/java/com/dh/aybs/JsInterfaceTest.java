/*
 * Drives the JavaScript bridge that a WebViewActivity registers under "AndroidWebView", calling
 * its methods the way a page's script would and checking what each call starts. Before each test
 * the Harness back end is obtained and ActivityCollector's list is emptied, so activities from
 * earlier tests don't count. The bridge is fetched from the shadow WebView of an opened page.
 * assertOpened then pops the next activity started for a result and checks its class, request code
 * and three string extras. The payment test also listens to the Alipay SDK's log to see the order
 * it builds, and reads the bridge's own log line for PayTask's answer.
 */
package com.dh.aybs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackEnd;

import com.alipay.sdk.interior.Log;
import com.dh.aybs.jsinterface.JsInterface;
import com.dh.aybs.util.ActivityCollector;
import com.dh.aybs.util.SPUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The "AndroidWebView" bridge (JsInterface) as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest {
    /**
     * Every page opened here gets this address, and assertOpened expects it back unchanged in the
     * pageUrl extra.
     */
    static final String URL = "https://www.service.example/aybsApp/detail.html?id=1";
    /** JsInterface logs PayTask.payV2's answer under this tag (PayTask can't be instrumented: ASM fails on it). */
    static final String PAY_TASK_LOG = "sendAliPay result: ";

    @Before
    public void setUp() throws Exception {
        Harness.backEnd();
        // The activities list is reached through the class, so it would otherwise carry activities
        // from earlier tests into this one.
        ActivityCollector.activities.clear();
    }

    /**
     * Looks up the object the page's WebView registered under "AndroidWebView"; the cast fails if
     * something else was registered under that name.
     */
    static JsInterface bridge(Activity page) {
        return (JsInterface) shadowOf(WebViewActivityTest.web(page)).getJavascriptInterface("AndroidWebView");
    }

    /**
     * Consumes the next intent started for a result, so consecutive calls check consecutive starts
     * in order; if nothing was started, the method fails on the null result.
     */
    static void assertOpened(Activity from, Class<?> screen, int requestCode, String name, String colour) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        assertEquals(name, started.intent.getStringExtra("pageName"));
        assertEquals(URL, started.intent.getStringExtra("pageUrl"));
        assertEquals(colour, started.intent.getStringExtra("rgbColor"));
    }

    @Test
    public void opensPagesRegistrationAndLoginAndCloses() {
        WebViewActivity page = WebViewActivityTest.open("运单|" + URL);
        JsInterface js = bridge(page);
        // openurl takes "name|url" and opens a WebViewActivity with request code 20 and an empty
        // colour. loadurl takes "name||r,g,b|url", and its third bar-separated field arrives as
        // the rgbColor extra.
        js.openurl("详情|" + URL);
        assertOpened(page, WebViewActivity.class, 20, "详情", "");
        js.loadurl("详情||255,255,255|" + URL);
        assertOpened(page, WebViewActivity.class, 20, "详情", "255,255,255");
        // The "2" variants parse the same two formats but open WebViewForSaveActivity with request
        // code 30.
        js.openurl2("保存|" + URL);
        assertOpened(page, WebViewForSaveActivity.class, 30, "保存", "");
        js.loadurl2("保存||30,60,90|" + URL);
        assertOpened(page, WebViewForSaveActivity.class, 30, "保存", "30,60,90");

        // reg starts the registration page with a plain start, not for a result, so it is read
        // from getNextStartedActivity.
        js.openpage("reg");
        Intent reg = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals("注册", reg.getStringExtra("pageName"));
        assertEquals("https://www.service.example/app/register.html?v=1", reg.getStringExtra("pageUrl"));
        // A wx_unionid value is seeded so the test can see that opening login empties it.
        SPUtils.put(page, "wx_unionid", "wx-1");
        // Emptied first so the login call starts from no recorded login or registration
        // activities.
        MainActivity.loginRegisterActivity.clear();
        js.openpage("login");
        ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Login uses request code 10, distinct from the 20 and 30 of the page openers.
        assertEquals(10, login.requestCode);
        assertEquals("", SPUtils.getAsString(page, "wx_unionid"));
        // close finishes the page that owns the bridge.
        js.openpage("close");
        assertTrue(page.isFinishing());
    }

    @Test
    public void alipayAsksTheStandInForTheOrderAndHandsItToPayTask() {
        // A CopyOnWriteArrayList, since the SDK's log callback may add lines from another thread
        // while the test streams over them.
        List<String> sdkLog = new CopyOnWriteArrayList<>();
        Log.setupLogCallback(sdkLog::add);
        // PayTask refuses a payV2 call in the host clock's first 3 s as a repeated request (5000).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        WebViewActivity page = WebViewActivityTest.open("支付|" + URL);
        // Snapshot of the request log, so the assertion below can pick out by index the first
        // request made after the payment call.
        List<String> before = Harness.backEnd().requests();
        // The bridge sends order_no, orderSerialNumber and total_fee to the server as orderNumber,
        // orderSerialNumber and totalAmount.
        bridge(page).alipay("{\"order_no\":\"DD7001\",\"orderSerialNumber\":\"SN7001\",\"total_fee\":\"12.5\"}");
        // The answer arrives asynchronously, so the test polls until the bridge has logged it.
        Harness.waitFor("PayTask's answer", () -> !ShadowLog.getLogsForTag(PAY_TASK_LOG).isEmpty());
        String answer = ShadowLog.getLogsForTag(PAY_TASK_LOG).get(0).msg;
        // Only requires that PayTask answered with some resultStatus other than 9000; the answer
        // doubles as the failure message.
        assertTrue(answer, answer.contains("resultStatus=") && !answer.contains("resultStatus=9000"));
        // The SDK's "pay prepared" line shows the order string handed to PayTask. It starts with
        // the back end's app id, uses orderSerialNumber as out_trade_no, and shows 12.5 formatted
        // to two decimals as 12.50.
        String prepared = sdkLog.stream().filter(l -> l.contains("pay prepared: ")).findFirst().orElse("none");
        assertTrue(prepared, prepared.contains("pay prepared: app_id=" + BackEnd.ALIPAY_APP_ID + "&biz_content=")
                && prepared.contains("\"out_trade_no\":\"SN7001\"") && prepared.contains("\"total_amount\":\"12.50\""));
        assertEquals("POST www.service.example/alipayByBsApp?orderNumber=DD7001&orderSerialNumber=SN7001&totalAmount=12.5",
                Harness.backEnd().requests().get(before.size()));
        // The serial number is also kept in preferences under orderSerialNumber.
        assertEquals("SN7001", SPUtils.getAsString(page, "orderSerialNumber"));
    }
}
