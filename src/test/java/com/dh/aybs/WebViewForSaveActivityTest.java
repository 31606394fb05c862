/*
 * Robolectric tests of WebViewForSaveActivity that drive the page through the object its WebView
 * registers as "Android". open() reaches the page the way app code does, through
 * JsInterface.openurl2 from a plain activity. control() sends a pagecontrol command and then
 * idles. Each test then checks the activity results it feeds back, the back-end requests recorded
 * since a counted index, toasts, and started activities. setUp clears the static
 * ActivityCollector.activities before every test, so activities from one test do not carry into
 * the next.
 */
package com.dh.aybs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import backend.BackEnd;

import com.dh.aybs.jsinterface.JsInterface;
import com.dh.aybs.util.ActivityCollector;
import com.dh.aybs.util.SPUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** WebViewForSaveActivity where its code differs: its crop and scan result paths and its own host www.app.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewActivityTest.Loads.class, WebViewActivityTest.WeChat.class}) // WebViewActivityTest's sandbox
public class WebViewForSaveActivityTest {

    @Before
    public void setUp() throws Exception {
        Harness.backEnd();
        ActivityCollector.activities.clear();
    }

    // The argument joins a label and the page URL with "|". Harness.next then returns the
    // WebViewForSaveActivity that openurl2 started from `from`.
    static WebViewForSaveActivity open() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new JsInterface(null, from, from).openurl2("保存|https://www.app.example/aybsApp/save.html");
        return Harness.next(from, WebViewForSaveActivity.class);
    }

    // Returns a subList view that starts at the count taken before a step. For example, 5 requests
    // recorded before and 7 after leaves the last 2. If `before` is greater than the current size,
    // subList throws IndexOutOfBoundsException.
    static List<String> sentSince(int before) {
        List<String> all = Harness.backEnd().requests();
        return all.subList(before, all.size());
    }

    // pagecontrol is called directly on the test thread. idle() runs before returning, so callers
    // can assert on what the command caused.
    static void control(WebViewForSaveActivity page, String command) {
        ((WebViewForSaveActivity.WebAppInterface) shadowOf(WebViewActivityTest.web(page))
                .getJavascriptInterface("Android")).pagecontrol(command);
        WebViewActivityTest.idle();
    }

    @Test
    public void albumPhotoIsUploadedToItsOwnHostAndAnInvalidScanAfterItDoesNothing() throws Exception {
        WebViewForSaveActivity page = open();
        // Permissions are granted before "upload" here. The PDF test sends "upload" without them
        // and taps item 2 instead.
        shadowOf(page).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        control(page, "upload");
        ShadowActivity.IntentForResult pick = WebViewActivityTest.tap(page, 1);
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // Counted after the pick result and before the crop, so sentSince sees only requests
        // caused by the crop.
        int before = Harness.backEnd().requests().size();
        // The next started-for-result intent is the one the pick result led to. crop answers it
        // and returns the bytes expected in myCroppedImage.jpg.
        byte[] image = WebViewActivityTest.crop(page, shadowOf(page).getNextStartedActivityForResult());
        WebViewActivityTest.assertGetFile(page, "myCroppedImage.jpg", image);
        assertTrue(sentSince(before).contains("POST www.app.example/upLoadFileByApp"));
        // The earlier pick intent is reused to feed a second pick and crop inside
        // gatewayError("upLoadFileByApp"). The block passes only once the toast with that text
        // appears.
        Harness.gatewayError("upLoadFileByApp", () -> {
            shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
            WebViewActivityTest.crop(page, shadowOf(page).getNextStartedActivityForResult());
            Harness.waitForToast("文件上传失败");
        });

        control(page, "scancode");
        WebViewActivityTest.assertInvalidScansDoNothing(page, WebViewActivityTest.scanner(page));
    }

    @Test
    public void pdfChosenFromTheBridgeThreadIsReadWholeAndUploaded() throws Exception {
        WebViewForSaveActivity page = open();
        // Unlike control(), the command is issued through WebViewActivityTest.onBridgeThread
        // rather than directly on the test thread.
        WebViewActivityTest.onBridgeThread(() -> ((WebViewForSaveActivity.WebAppInterface) shadowOf(
                WebViewActivityTest.web(page)).getJavascriptInterface("Android")).pagecontrol("upload"));
        ShadowActivity.IntentForResult get = WebViewActivityTest.tap(page, 2);
        // Tapping item 2 must launch a picker that asks for PDFs only.
        assertEquals("application/pdf", get.intent.getType());
        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/13");
        // The nanoTime suffix makes every run's bytes unique, so a temp.pdf left from earlier
        // cannot pass the comparison.
        byte[] pdf = ("%PDF-1.7 " + System.nanoTime()).getBytes();
        shadowOf(page.getContentResolver()).registerInputStream(chosen, WebViewActivityTest.streamed(pdf));
        shadowOf(page).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        WebViewActivityTest.assertGetFile(page, "temp.pdf", pdf);
        Harness.gatewayError("upLoadFileByApp", () -> {
            // The stream is registered again because the first one was already read through.
            // Otherwise the second result would find nothing left to read.
            shadowOf(page.getContentResolver()).registerInputStream(chosen, WebViewActivityTest.streamed(pdf));
            shadowOf(page).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(chosen));
            Harness.waitForToast("文件上传失败");
        });
    }

    @Test
    public void otherSitesOpenOutsideAndOneLocationClientLivesUntilTheScreenCloses() {
        // The activity is built directly here rather than through open(). The app gets the
        // permissions named in WebViewActivity's permission field before setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new WebViewActivity().permission);
        ActivityController<WebViewForSaveActivity> controller = Robolectric.buildActivity(WebViewForSaveActivity.class,
                new Intent().putExtra("pageUrl", "https://www.app.example/aybsApp/save.html")).setup();
        WebViewForSaveActivity page = controller.get();
        WebView web = WebViewActivityTest.web(page);
        // The load count is taken before the override check, so the check can show that the other
        // site added no load to this WebView.
        int loaded = WebViewActivityTest.loads(page).size();
        // A true return means the WebView does not load the URL itself. The following line checks
        // that an activity was started with that URL as its data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.other.example/b.html"));
        assertEquals("https://www.other.example/b.html", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(loaded, WebViewActivityTest.loads(page).size());

        // The two counts move from (1, 1) to (0, 2) across destroy(), so the check covers what
        // closing the screen does.
        Harness.assertLocationClients(1, 1);
        controller.destroy();
        Harness.assertLocationClients(0, 2);
    }

    @Test
    public void loginAsksItsOwnHostForTheAccount() {
        WebViewForSaveActivity page = open();
        int before = Harness.backEnd().requests().size();
        control(page, "login:" + BackEnd.USER_PK_ID);
        // The account request and the switch finish asynchronously. The test waits until the page
        // is finishing before reading requests and preferences.
        Harness.waitFor("switch", page::isFinishing);
        // The first request after the command must be a GET to this page's own host carrying the
        // id as pk_Id.
        assertEquals("GET www.app.example/getSysUserByPkId?pk_Id=" + BackEnd.USER_PK_ID, sentSince(before).get(0));
        assertEquals(BackEnd.USER_NAME, SPUtils.getAsString(page, "userName"));
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
