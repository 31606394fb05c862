package com.dh.aybs;

import static com.dh.aybs.Harness.backEnd;
import static com.dh.aybs.Harness.loginAs;
import static com.dh.aybs.Harness.waitFor;
import static com.dh.aybs.Harness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.BackEnd;

import com.dh.aybs.fragment.HomeFragment;
import com.dh.aybs.util.SPUtils;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The home tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeFragmentTest.Web.class)
public class HomeFragmentTest {
    static final String S = "https://www.service.example/";
    /**
     * Prefix of the portal pages: the tests expect the home, search and detail pages under it, and
     * expect https links under it to stay in the WebView.
     */
    static final String PORTAL = "https://www.express-portal.example/mobileApp/";
    /**
     * Used only in this file, so sessions and stored data made here do not mix with other files'
     * users.
     */
    private static final String PHONE = "13900007101";

    /** A WebView shadow that keeps every loaded URL, javascript: ones included. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        /**
         * Filled in call order, so the last entry is the newest load.
         */
        final List<String> urls = new ArrayList<>();

        /**
         * Overrides the two-argument loadUrl; each URL is appended, then handed to ShadowWebView
         * as usual.
         */
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            urls.add(url);
            super.loadUrl(url, headers);
        }
    }

    static List<String> urls(WebView web) {
        // Shadow.extract returns a Web instance because the class config installs Web as WebView's
        // shadow.
        return ((Web) Shadow.extract(web)).urls;
    }

    static String get(String url, String form) throws Exception {
        backEnd();
        Request.Builder b = new Request.Builder().url(url);
        if (form != null) {
            b.post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), form));
        }
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return r.body().string();
        }
    }

    /** A phone only the calling test file uses, registered once. */
    static String registered(String phone) throws Exception {
        if (get(S + "sendSmsCode?companyCode=gxwlgj&phoneNumber=" + phone, null).contains("NOUSER")) {
            get(S + "saveApplicantUser", "companyCode=gxwlgj&realName=u" + phone + "&phoneNumber=" + phone
                    + "&smsCode=" + backEnd().smsCode(phone));
        }
        return phone;
    }

    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Idling first lets pending fragment transactions finish before the list is read; the
        // first fragment of the type is returned.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The newest screen started for `what` (a class name or an action); null if none. */
    static IntentForResult started(Activity from, String what) {
        // Each call removes the entry it reads, so entries passed over before the match are gone
        // for later calls; assertNull(started(...)) therefore checks that no further matching
        // screen remains.
        for (IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            ComponentName c = r.intent.getComponent();
            // Matches by component class name, or by action when the intent names no component, as
            // with ACTION_DIAL and ACTION_VIEW.
            if (what.equals(c != null ? c.getClassName() : r.intent.getAction())) {
                return r;
            }
        }
        return null;
    }

    /** A finger pulls the layout down and lets go; the spinner's animation then ends as a frame would end it. */
    static void pull(View layout) throws Exception {
        // All four events share one timestamp and x 10; the finger drags from y 10 to 600 before
        // lifting, a pull of 590 dots.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
        // onAnimationEnd is protected on View, hence setAccessible; calling it on every direct
        // child reaches the spinner without knowing its index.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        ViewGroup group = (ViewGroup) layout;
        for (int i = 0; i < group.getChildCount(); i++) {
            end.invoke(group.getChildAt(i));
        }
        // Runs any work that the touch events and ended animations posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean loading(Fragment f) {
        // True while the loading box holds a child tagged LoadingBar.
        return f.getView().findViewById(R.id.loadingBox).findViewWithTag("LoadingBar") != null;
    }

    private static WebView homeWeb(MainActivity main) {
        return main.findViewById(R.id.homeWebView);
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    private static HomeFragment.WebAppInterface page(WebView web) {
        // The object the fragment registered as the page's Android interface, so a test can call
        // it as page script would.
        return (HomeFragment.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    /**
     * Throws if nothing has been loaded yet.
     */
    private static String last(WebView web) {
        List<String> urls = urls(web);
        return urls.get(urls.size() - 1);
    }

    @Test
    public void homePageLoadsAndIsInitialisedOnce() throws Exception {
        MainActivity main = loginAs(registered(PHONE));
        WebView web = homeWeb(main);
        // Dots in PORTAL are escaped for the regex; the home page URL carries a numeric t
        // parameter.
        assertTrue(urls(web).get(0).matches(PORTAL.replace(".", "\\.") + "home\\.html\\?t=\\d+"));
        // The loading cover shows until the page reports that it has finished.
        assertTrue(loading(fragment(main, HomeFragment.class)));

        // Finishing the first page sends two scripts in this order: InitPlatform, then
        // InitUserInfo with the stored user info, which contains the phone between commas.
        client(web).onPageFinished(web, urls(web).get(0));
        int n = urls(web).size();
        assertEquals("javascript:InitPlatform('android')", urls(web).get(n - 2));
        assertTrue(MainActivity.getUserInfo().contains("," + PHONE + ","));
        assertEquals("javascript:InitUserInfo('" + MainActivity.getUserInfo() + "')", urls(web).get(n - 1));
        assertFalse(loading(fragment(main, HomeFragment.class)));

        // A second finish without a reload sends nothing more, so the page is initialised once per
        // load.
        client(web).onPageFinished(web, urls(web).get(0));
        assertEquals(n, urls(web).size());
    }

    @Test
    public void linksStayDialOrLeaveAndErrorsShowText() throws Exception {
        MainActivity main = loginAs(registered(PHONE));
        WebView web = homeWeb(main);
        WebViewClient client = client(web);

        // tel: links are taken over (the method returns true) and open the dialer with the same
        // number.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:13900000011"));
        assertEquals("tel:13900000011", started(main, Intent.ACTION_DIAL).intent.getDataString());
        // A foreign host, and the portal host over plain http, both open outside the app with
        // ACTION_VIEW.
        for (String away : new String[] {"https://www.other.example/a.html", "http://www.express-portal.example/a"}) {
            client.shouldOverrideUrlLoading(web, away);
            assertEquals(away, started(main, Intent.ACTION_VIEW).intent.getDataString());
        }
        // An https page under PORTAL loads in the WebView itself and starts no outside screen.
        client.shouldOverrideUrlLoading(web, PORTAL + "b.html");
        assertEquals(PORTAL + "b.html", last(web));
        assertNull(started(main, Intent.ACTION_VIEW));

        // On a load error, the client replaces the page body with its failure text through a
        // javascript: URL.
        client.onReceivedError(web, -2, "net", PORTAL + "b.html");
        assertTrue(last(web).startsWith("javascript:document.body.innerHTML="));
        assertTrue(last(web).contains("加载失败，请检查网络。"));

        String js = PORTAL + "static/missing.js?v=2";
        // A proxy implements WebResourceRequest and answers any call with the script's Uri, so
        // getUrl returns that Uri; null from shouldInterceptRequest means the WebView fetches the
        // file itself.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(js));
        assertNull(client.shouldInterceptRequest(web, request));
    }

    @Test
    public void titleIsCompanyOrSiteName() {
        // A user account shows the company name and a site account shows the site system name;
        // waitFor polls because the title is not set at once.
        MainActivity user = loginAs(BackEnd.USER_PHONE);
        waitFor("company name", () -> BackEnd.COMPANY_NAME.equals(
                ((TextView) user.findViewById(R.id.app_Title)).getText().toString()));
        // A second login in the same test works because Harness.loginAs clears LoginState first.
        MainActivity site = loginAs(BackEnd.SITE_PHONE);
        waitFor("site name", () -> BackEnd.SITE_SYS_NAME.equals(
                ((TextView) site.findViewById(R.id.app_Title)).getText().toString()));
    }

    private static int checks(String phone) {
        int n = 0;
        for (String r : backEnd().requests()) {
            n += r.contains("/loinUserUnique?") && r.endsWith(phone) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aNewerLoginElsewhereLogsOutAtTheNextCheck() throws Exception {
        registered(PHONE);
        // Counted before login, so only requests made afterwards are compared.
        int n = checks(PHONE);
        MainActivity main = loginAs(PHONE);
        // Ten seconds of main-looper time let the app's timed checks run; the test expects exactly
        // two more requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("two checks", () -> checks(PHONE) == n + 2);
        // The short sleep and idle let the second reply be handled before the test asserts that no
        // logout happened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("此账号已在其他地方登录", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, SPUtils.getAsString(main, "phoneNumber"));

        get(S + "sendSmsCode?companyCode=gxwlgj&phoneNumber=" + PHONE, null);
        get(S + "loginWithSMS?deviceType=app&userName=" + PHONE + "&smsCode=" + backEnd().smsCode(PHONE), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitForToast("此账号已在其他地方登录");
        assertEquals("", SPUtils.getAsString(main, "phoneNumber"));
        assertEquals("", SPUtils.getAsString(main, "LoginState"));
        assertNotNull(started(main, LoginActivity.class.getName()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchButtonOpensTheSearchPage() throws Exception {
        MainActivity main = loginAs(registered(PHONE));
        Harness.click(main, R.id.openSearch);
        IntentForResult r = started(main, WebViewActivity.class.getName());
        // Search opens WebViewActivity for a result with request code 20, naming the page and
        // giving its portal URL.
        assertEquals(20, r.requestCode);
        assertEquals("快件查询", r.intent.getStringExtra("pageName"));
        assertEquals(PORTAL + "waybill/searchWaybill.html", r.intent.getStringExtra("pageUrl"));
    }

    /**
     * A result intent that carries an HmsScan under ScanUtil.RESULT, the way the scan screen
     * returns its code.
     */
    private static Intent scanned(String code) {
        return new Intent().putExtra(ScanUtil.RESULT, new HmsScan(code, HmsScan.ALL_SCAN_TYPE));
    }

    @Test
    public void scannedWaybillOpensItsDetailAndOtherCodesAreIgnored() throws Exception {
        MainActivity main = loginAs(registered(PHONE));
        Harness.click(main, R.id.openScanCode);
        // Scanning first asks for camera and image-reading permissions, in that order.
        PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        assertEquals(String.join(",", wanted), String.join(",", ask.requestedPermissions));
        // The grant is set on the shadow and the callback is delivered by hand, because under
        // Robolectric the permission request does not answer by itself.
        shadowOf(main).grantPermissions(wanted);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult scan = started(main, ScanKitActivity.class.getName());
        // Only after the grant does the scan screen start, with request code 1.
        assertEquals(1, scan.requestCode);

        // These two codes are dropped without any back-end call or page; the request check below
        // confirms that no lookup was made for them.
        for (String ignored : new String[] {"AY305710011", "AY2000123"}) {
            shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, scanned(ignored));
        }
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, scanned(BackEnd.WAYBILL_NO));
        // A one-element array, so the lambda can hand back the match.
        IntentForResult[] page = new IntentForResult[1];
        waitFor("detail page", () -> (page[0] = started(main, WebViewActivity.class.getName())) != null);
        assertEquals("运单详情", page[0].intent.getStringExtra("pageName"));
        // The detail page is addressed by the waybill's record id from the lookup, not by the
        // scanned number.
        assertEquals(PORTAL + "viewDetailOrder.html?waybillId=" + BackEnd.WAYBILL_PK_ID,
                page[0].intent.getStringExtra("pageUrl"));
        for (String r : backEnd().requests()) {
            assertFalse(r, r.contains("waybillNo=AY305710011") || r.contains("waybillNo=AY2000123"));
        }
        // In all, only one detail page was started.
        assertNull(started(main, WebViewActivity.class.getName()));
    }

    @Test
    public void pullReloadsAndThePageDrivesMsgPointAndLogout() throws Exception {
        MainActivity main = loginAs(registered(PHONE));
        WebView web = homeWeb(main);
        client(web).onPageFinished(web, urls(web).get(0));
        // Pulling reloads the WebView once; finishing the reloaded page sends InitPlatform again,
        // unlike a second finish without a reload.
        pull(main.findViewById(R.id.refreshLayout));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client(web).onPageFinished(web, urls(web).get(0));
        assertEquals("javascript:InitPlatform('android')", urls(web).get(urls(web).size() - 2));

        View point = main.findViewById(R.id.msgPoint);
        // The page toggles the message dot through pagecontrol: VISIBLE to show it, GONE to hide
        // it.
        page(web).pagecontrol("showmsgpoint");
        assertEquals(View.VISIBLE, point.getVisibility());
        page(web).pagecontrol("hidemsgpoint");
        assertEquals(View.GONE, point.getVisibility());

        // exitLogin clears the stored phone and login state, opens LoginActivity and finishes
        // MainActivity, the same outcome as being logged out by a newer login.
        page(web).pagecontrol("exitLogin");
        assertEquals("", SPUtils.getAsString(main, "phoneNumber"));
        assertEquals("", SPUtils.getAsString(main, "LoginState"));
        assertNotNull(started(main, LoginActivity.class.getName()));
        assertTrue(main.isFinishing());
    }
}
