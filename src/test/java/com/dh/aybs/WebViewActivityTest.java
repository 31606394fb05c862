/*
 * Tests WebViewActivity as its web page would use it. Screens are opened through
 * JsInterface.openurl and commands go through the 'Android' interface's pagecontrol. Results are
 * read from the URLs the WebView loads, the activities it starts for a result and the toasts it
 * shows. Two shadows record side effects: Loads keeps each loadUrl string per WebView, and WeChat
 * captures requests the WeChat SDK is asked to send. Helpers play the other side of each flow,
 * such as the upload chooser, the crop screen, the scanner and a content provider's stream. Most
 * helpers idle the main looper so posted work has run before a check.
 */
package com.dh.aybs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackEnd;

import com.amap.api.location.AMapLocation;
import com.dh.aybs.jsinterface.JsInterface;
import com.dh.aybs.util.ActivityCollector;
import com.dh.aybs.util.SPUtils;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** WebViewActivity driven as its page drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewActivityTest.Loads.class, WebViewActivityTest.WeChat.class})
public class WebViewActivityTest {
    static final String PAGE = "https://www.service.example/aybsApp/list.html";

    /** Records every URL a WebView loads, in order. */
    @Implements(WebView.class)
    public static class Loads extends ShadowWebView {
        /**
         * Held per shadow, so each WebView keeps its own history; loads() reaches it through
         * Shadow.extract.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling super keeps ShadowWebView's own loadUrl handling in place alongside the
            // recording.
            super.loadUrl(url);
        }
    }

    /** Stands in for the WeChat app: keeps what the SDK is asked to send. */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    public static class WeChat {
        /**
         * Static, so it spans tests; shareSendsTheMiniProgramMessage clears it before use.
         */
        static final List<BaseReq> sent = new ArrayList<>();

        @Implementation
        protected boolean sendReq(BaseReq req) {
            sent.add(req);
            // Returning true reports the send as accepted to the caller.
            return true;
        }
    }

    /** Each sandbox has its own Harness and stand-in: point the JVM at this one's. */
    @Before
    public void setUp() throws Exception {
        Harness.backEnd();
        // Clearing the activity list keeps screens from earlier tests out of what closeAll
        // finishes.
        ActivityCollector.activities.clear();
    }

    /** The screen the app opens for a page's openurl("name|url") or ("name||r,g,b|url"). */
    static WebViewActivity open(String data) {
        // A bare activity serves as the caller; Harness.next then returns the WebViewActivity that
        // openurl asked it to start.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new JsInterface(null, from, from).openurl(data);
        return Harness.next(from, WebViewActivity.class);
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    static List<String> loads(Activity a) {
        return ((Loads) Shadow.extract(web(a))).urls;
    }

    // Throws when nothing has been loaded yet, so callers use it only after at least one load.
    static String last(Activity a) {
        List<String> urls = loads(a);
        return urls.get(urls.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void control(WebViewActivity a, String command) {
        page(a).pagecontrol(command);
        // Idling runs whatever the command posted to the main looper before the caller checks
        // views.
        idle();
    }

    static WebViewActivity.WebAppInterface page(WebViewActivity a) {
        return (WebViewActivity.WebAppInterface) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    static void back(Activity a) {
        // Calls onKeyDown directly to exercise the activity's own back-key handling.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Taps an item of the upload chooser and returns the screen it started for a result. */
    static ShadowActivity.IntentForResult tap(Activity a, int item) {
        // In these tests, item 0 is the camera, 1 the album and 2 a PDF file.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Plays the crop screen: writes the image where the app expects it and answers RESULT_OK. */
    static byte[] crop(Activity a, ShadowActivity.IntentForResult crop) throws Exception {
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri out = Uri.fromFile(new File(a.getCacheDir(), "myCroppedImage.jpg"));
        assertEquals(out, crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        // nanoTime makes each image unique, so the upload check can tell this upload from an
        // earlier one.
        byte[] image = ("JFIF" + System.nanoTime()).getBytes();
        Files.write(new File(out.getPath()).toPath(), image);
        // The result carries the same output URI the app passed in EXTRA_OUTPUT_URI.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        return image;
    }

    /** Waits for the page's GetFile call and checks the stand-in's answer for that file. */
    static void assertGetFile(Activity a, String name, byte[] bytes) {
        Harness.waitFor("GetFile", () -> last(a).startsWith("javascript:GetFile("));
        assertArrayEquals(bytes, Harness.backEnd().uploaded(name));
        String ext = name.substring(name.lastIndexOf('.'));
        // For 'temp.pdf' the extension is '.pdf' and the expected call is
        // javascript:GetFile('temp.pdf','<FILES_URL>upload<digits>.pdf'). Dots are escaped so they
        // match only literal dots.
        assertTrue(last(a), last(a).matches("javascript:GetFile\\('" + name.replace(".", "\\.")
                + "','" + BackEnd.FILES_URL.replace(".", "\\.") + "upload\\d+\\" + ext + "'\\)"));
    }

    /** Runs a bridge call off the main thread, as the page's bridge thread makes it; its failure fails the test. */
    static void onBridgeThread(Runnable call) throws Exception {
        // A one-slot array lets the lambda hand back its failure, since captured locals must be
        // effectively final.
        Throwable[] failed = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        bridge.start();
        // join makes the call finish before its failure is checked.
        bridge.join();
        if (failed[0] != null) {
            throw new AssertionError("bridge call failed", failed[0]);
        }
        // Idling afterwards runs the UI work the bridge call posted to the main thread.
        idle();
    }

    /** A provider's stream: available() counts only the first half and one read returns no more. */
    static InputStream streamed(byte[] data) {
        // For nine bytes, half is 4: available() reports 4 and a single read(byte[]) returns at
        // most 4, so the app must keep reading to get all nine.
        int half = data.length / 2;
        return new SequenceInputStream(new ByteArrayInputStream(data, 0, half),
                new ByteArrayInputStream(data, half, data.length - half));
    }

    static void assertTitle(Activity a, String text, int grey, int textColour, int backIcon) {
        TextView title = a.findViewById(R.id.webView_Title);
        assertEquals(text, title.getText().toString());
        assertEquals(textColour, title.getCurrentTextColor());
        // The bar's background is the grey given in openurl; for example, '194,194,194' must give
        // Color.rgb(194, 194, 194).
        assertEquals(Color.rgb(grey, grey, grey), ((ColorDrawable) a.findViewById(R.id.titleBar).getBackground()).getColor());
        // getCreatedFromResId identifies the back icon by the resource it was loaded from.
        assertEquals(backIcon, shadowOf(((ImageView) a.findViewById(R.id.backIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensTheColouredStampedPageInitsItOnceAndBacksOut() {
        MainActivity main = Harness.loginAs(BackEnd.USER_PHONE);
        WebView home = main.findViewById(R.id.homeWebView);
        ((JsInterface) shadowOf(home).getJavascriptInterface("AndroidWebView")).openurl("运单||194,194,194|" + PAGE + "?id=1");
        WebViewActivity list = Harness.next(main, WebViewActivity.class);
        assertTitle(list, "运单", 194, Color.rgb(20, 20, 20), R.mipmap.title_back_dark);
        // The URL already has '?id=1', so the time stamp is appended with '&t='; the next test
        // shows '?t=' when there is no query.
        assertTrue(loads(list).get(0).matches(PAGE.replace(".", "\\.") + "\\?id=1&t=\\d+"));
        WebViewClient client = shadowOf(web(list)).getWebViewClient();
        // Finishing the page twice must still yield a single set of init calls.
        client.onPageFinished(web(list), PAGE);
        client.onPageFinished(web(list), PAGE);
        // The first two loads are skipped; the calls after them are the init sequence.
        List<String> init = loads(list).subList(2, loads(list).size());
        assertEquals(3, init.size());
        assertEquals(Arrays.asList("javascript:setAppVersion('1.0.0')", "javascript:InitPlatform('android')"), init.subList(0, 2));
        // InitUserInfo must begin with the account fields the test expects for the logged-in user.
        assertTrue(init.get(2).startsWith("javascript:InitUserInfo('wangyi,13800000001,王一,"));

        // a page it opens: a bar one grey level darker takes white text; its return button closes it
        JsInterfaceTest.bridge(list).openurl("详情||193,193,193|" + PAGE);
        WebViewActivity detail = Harness.next(list, WebViewActivity.class);
        assertTitle(detail, "详情", 193, Color.WHITE, R.drawable.title_back);
        // The return button calls the page's back() and closes the screen.
        Harness.click(detail, R.id.webView_ReturnBtn);
        assertEquals("javascript:back()", last(detail));
        assertTrue(detail.isFinishing());

        // On the first page, the device back key does the same.
        back(list);
        assertEquals("javascript:back()", last(list));
        assertTrue(list.isFinishing());
    }

    @Test
    public void backStaysOnHashAndOrderPagesAndPdfIsNotStamped() {
        WebViewActivity page = open("运单|" + PAGE);
        assertTrue(loads(page).get(0).matches(PAGE.replace(".", "\\.") + "\\?t=\\d+"));
        WebViewClient client = shadowOf(web(page)).getWebViewClient();
        String site = "https://www.service.example/aybsApp/";
        // After moving to a hash route, back is handed to the page and the activity stays open.
        client.shouldOverrideUrlLoading(web(page), site + "list.html#/detail");
        back(page);
        assertEquals("javascript:back()", last(page));
        // The hash route and each order or shop page listed keep the activity open when the return
        // button is pressed.
        for (String at : new String[] {"list.html#/detail", "orderDetails.html", "openShopStep.html",
                "openShopOnlineStep.html", "shopManage.html"}) {
            client.shouldOverrideUrlLoading(web(page), site + at);
            Harness.click(page, R.id.webView_ReturnBtn);
            assertEquals("javascript:back()", last(page));
        }
        assertFalse(page.isFinishing());
        // another site opens outside the app, away from both bridges
        int loaded = loads(page).size();
        // Returning true means the WebView does not load the foreign URL; the app starts a view
        // intent for it instead, and the load count is unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web(page), "https://www.other.example/a.html"));
        assertEquals("https://www.other.example/a.html", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(loaded, loads(page).size());

        String pdf = BackEnd.PDF_URL + "?x=1";
        // The PDF URL is loaded exactly as given, with no time stamp.
        assertEquals(pdf, loads(open("说明|" + pdf)).get(0));
    }

    @Test
    public void titleBarButtonsCallThePageAndBluetoothOpensThePrinterScreen() {
        WebViewActivity page = open("运单|" + PAGE);
        for (int id : new int[] {R.id.webView_CreateBtn, R.id.webView_searchBtn, R.id.webView_FreeBtn, R.id.carBtn}) {
            Harness.click(page, id);
        }
        List<String> urls = loads(page);
        // In click order, the four buttons map to createdata, clearMsg, freebtnclick and gotoCar.
        assertEquals(Arrays.asList("javascript:createdata()", "javascript:clearMsg()", "javascript:freebtnclick()",
                "javascript:gotoCar()"), urls.subList(urls.size() - 4, urls.size()));
        Harness.click(page, R.id.webView_blueToothBtn);
        Harness.next(page, SettingBTActivity.class);
    }

    @Test
    public void pagecontrolShowsAndHidesButtonsSetsTitleCopiesAndCloses() {
        WebViewActivity page = open("运单|" + PAGE);
        int[] buttons = {R.id.webView_CreateBtn, R.id.webView_searchBtn, R.id.webView_blueToothBtn, R.id.carBtn,
                R.id.webView_FreeBtn, R.id.carNum};
        // showcarbutton and showfreebtn carry a value after the colon: the car count and the free
        // button's label.
        for (String c : new String[] {"showcreatebtn", "showsearchbtn", "showbluetooth", "showcarbutton:3",
                "showfreebtn:提交", "setTitle:运单详情", "copy:" + BackEnd.WAYBILL_NO}) {
            control(page, c);
        }
        for (int id : buttons) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        }
        assertEquals("3", ((TextView) page.findViewById(R.id.carNum)).getText().toString());
        assertEquals("提交", ((TextView) page.findViewById(R.id.freeBtnTxt)).getText().toString());
        assertEquals("运单详情", ((TextView) page.findViewById(R.id.webView_Title)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals(BackEnd.WAYBILL_NO, clipboard.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // A car count of 0 hides the count badge.
        control(page, "showcarbutton:0");
        assertEquals(View.GONE, page.findViewById(R.id.carNum).getVisibility());
        for (String c : new String[] {"hidecreatebtn", "hidesearchbtn", "hidebluetooth", "hidecarbutton", "hidefreebtn"}) {
            control(page, c);
        }
        // Only the first five are checked; carNum, the sixth, was already asserted hidden above.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.GONE, page.findViewById(buttons[i]).getVisibility());
        }
        control(page, "close");
        assertTrue(page.isFinishing());

        WebViewActivity first = open("运单|" + PAGE);
        // closeAll from a second page also finishes the first one opened.
        control(open("详情|" + PAGE), "closeAll");
        assertTrue(first.isFinishing());
    }

    @Test
    public void photoIsCroppedUploadedAndHandedToThePage() throws Exception {
        WebViewActivity page = open("运单|" + PAGE);
        shadowOf(page).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        control(page, "upload");
        ShadowActivity.IntentForResult camera = tap(page, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries no data. The crop input must be the file the app passed in
        // EXTRA_OUTPUT.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertGetFile(page, "myCroppedImage.jpg", crop(page, crop));
        // Replaying the same crop result while the back end fails upLoadFileByApp must end in the
        // upload-failed toast.
        Harness.gatewayError("upLoadFileByApp", () -> {
            crop(page, crop);
            Harness.waitForToast("文件上传失败");
        });
    }

    @Test
    public void albumPhotoGoesToTheCropAndPdfIsUploaded() throws Exception {
        WebViewActivity album = open("运单|" + PAGE);
        shadowOf(album).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        control(album, "upload");
        ShadowActivity.IntentForResult pick = tap(album, 1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // An album pick sends the picked URI to the crop screen as its input.
        assertEquals(photo, shadowOf(album).getNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));

        WebViewActivity page = open("运单|" + PAGE);
        // Issued from another thread, as the page's bridge does, so pagecontrol is exercised off
        // the main thread.
        onBridgeThread(() -> page(page).pagecontrol("upload"));
        ShadowActivity.IntentForResult get = tap(page, 2);
        assertEquals(Intent.ACTION_GET_CONTENT, get.intent.getAction());
        assertEquals("application/pdf", get.intent.getType());
        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        byte[] pdf = ("%PDF-1.4 " + System.nanoTime()).getBytes();
        // The provider's stream is split so the app must read more than once; see streamed.
        shadowOf(page.getContentResolver()).registerInputStream(chosen, streamed(pdf));
        shadowOf(page).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertGetFile(page, "temp.pdf", pdf);
        Harness.gatewayError("upLoadFileByApp", () -> {
            // The stream is registered again because the first upload consumed it.
            shadowOf(page.getContentResolver()).registerInputStream(chosen, streamed(pdf));
            shadowOf(page).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(chosen));
            Harness.waitForToast("文件上传失败");
        });
    }

    @Test
    public void refusedPermissionShowsTheTipAndTheSettingsDialog() {
        WebViewActivity page = open("运单|" + PAGE);
        control(page, "upload");
        tap(page, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // The camera choice asks under request code 10001. All three answers are -1,
        // PERMISSION_DENIED.
        assertEquals(10001, asked.requestCode);
        page.onRequestPermissionsResult(10001, asked.requestedPermissions, new int[] {-1, -1, -1});
        idle();
        assertEquals("因未被授权，拍照不可用", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限申请", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button opens this app's details page in system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dh.aybs", settings.getDataString());
    }

    /** Grants the camera that the page's scancode asked for; returns the scanner screen's intent. */
    static Intent scanner(Activity page) {
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(WebViewActivity.CAMERA_REQ_CODE, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // 0 is PERMISSION_GRANTED; after the grant the scanner must be started for a result with
        // request code 1.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ScanKitActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1, scan.requestCode);
        return scan.intent;
    }

    static void scanned(Activity page, Intent scanner, String code) {
        shadowOf(page).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(ScanUtil.RESULT, new HmsScan(code, HmsScan.CODE128_SCAN_TYPE)));
    }

    /** Invalid codes (empty, 11 long, containing 2000) after an upload: no request, no page call. */
    static void assertInvalidScansDoNothing(Activity page, Intent scanner) throws Exception {
        int requests = Harness.backEnd().requests().size();
        int loaded = loads(page).size();
        for (String code : new String[] {"", BackEnd.USER_PHONE, "AY2000123"}) {
            scanned(page, scanner, code);
        }
        // A real second lets any background request land before the counts are compared.
        Thread.sleep(1000);
        idle();
        assertEquals(requests, Harness.backEnd().requests().size());
        assertEquals(loaded, loads(page).size());
        // No script was evaluated, which separates a scan reaching the page from the earlier
        // GetFile, a loadUrl.
        assertNull(shadowOf(web(page)).getLastEvaluatedJavascript());
    }

    @Test
    public void scannedCodeGoesToThePageAndInvalidOnesAreIgnored() throws Exception {
        WebViewActivity page = open("运单|" + PAGE);
        shadowOf(page).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        control(page, "upload");
        // An album pick and crop make the upload that the invalid-scan check follows.
        shadowOf(page).receiveResult(tap(page, 1).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        assertGetFile(page, "myCroppedImage.jpg", crop(page, shadowOf(page).getNextStartedActivityForResult()));
        control(page, "scancode");
        Intent scanner = scanner(page);
        assertInvalidScansDoNothing(page, scanner);
        scanned(page, scanner, BackEnd.WAYBILL_NO);
        // A valid code reaches the page through evaluateJavascript as getscancode with the code in
        // double quotes.
        assertEquals("getscancode(\"" + BackEnd.WAYBILL_NO + "\")", shadowOf(web(page)).getLastEvaluatedJavascript());
    }

    @Test
    public void savesTheImageToTheGalleryAndDownloadsTheFile() throws Exception {
        WebViewActivity page = open("运单|" + PAGE);
        // A 6x4 solid red bitmap, sent to the page bridge as a PNG data URL.
        Bitmap red = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        page(page).saveimage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        idle();
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast's data URI gives the saved file, which must sit in Pictures/aybs.
        File saved = new File(sent.get(sent.size() - 1).getData().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "aybs"),
                saved.getParentFile());
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(6, stored.getWidth());
        assertEquals(4, stored.getHeight());
        // The stored file is JPEG, which is lossy, so the pixel is checked with tolerances rather
        // than as exact red.
        assertTrue(Color.red(stored.getPixel(3, 2)) > 240 && Color.green(stored.getPixel(3, 2)) < 16);

        // downfile takes 'url,name' and saves to the app's external Downloads folder; a URL the
        // back end lacks gives the failure toast.
        page(page).downfile(BackEnd.PDF_URL + ",guide.pdf");
        File file = new File(page.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "guide.pdf");
        Harness.waitForToast("文件已下载到" + file.getAbsolutePath());
        String text = new String(Files.readAllBytes(file.toPath()), "US-ASCII");
        assertTrue(text.startsWith("%PDF-1.4") && text.endsWith("%%EOF\n"));
        page(page).downfile(BackEnd.FILES_URL + "missing.pdf,missing.pdf");
        Harness.waitForToast("文件下载失败");
    }

    // NATIVE graphics mode gives real bitmap encoding and decoding for the thumbnail checks.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsTheMiniProgramMessage() {
        WeChat.sent.clear();
        control(open("运单|" + PAGE), "share:" + BackEnd.WAYBILL_PK_ID);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChat.sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        // The share command's waybill id ends up as pk_Id in the mini program path.
        assertEquals("/pages/order-info/order-info?pk_Id=" + BackEnd.WAYBILL_PK_ID, mini.path);
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType);
        assertEquals("快件正在向您飞奔", req.message.title);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(200, thumb.getWidth());
        assertEquals(200, thumb.getHeight());
        // checkArgs runs the SDK's own validation of the request.
        assertTrue(req.checkArgs());
    }

    @Test
    public void loginSwitchesToTheChosenAccountAndRefusesABsOne() {
        BackEnd server = Harness.backEnd();
        String phone = BackEnd.MULTI_PHONE;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Harness.type(login, R.id.login_phone, phone);
        Harness.click(login, R.id.resendSmsBtn);
        // Waits until the back end has issued a code and the countdown has started.
        Harness.waitFor("SMS code", () -> server.smsCode(phone) != null && login.waitResendSms > 0);
        Harness.type(login, R.id.login_sms_code, server.smsCode(phone));
        Harness.click(login, R.id.mCheckBox);
        Harness.click(login, R.id.login_btn);
        Harness.waitFor("account list", login::isFinishing);
        WebViewActivity accounts = Harness.next(login, WebViewActivity.class);

        // The BS account is refused with a toast while the list stays open; the first account then
        // logs in and the list closes.
        control(accounts, "login:" + BackEnd.MULTI_BS_PK_ID);
        Harness.waitForToast("当前账号不允许登录app");
        control(accounts, "login:" + BackEnd.MULTI_FIRST_PK_ID);
        Harness.waitFor("switch", accounts::isFinishing);
        assertEquals("zhangsan", SPUtils.getAsString(accounts, "userName"));
        assertEquals(phone, SPUtils.getAsString(accounts, "phoneNumber"));
        assertEquals("SUCCESS", SPUtils.getAsString(accounts, "LoginState"));
        MainActivity main = Harness.next(accounts, MainActivity.class);
        TextView title = main.findViewById(R.id.app_Title);
        Harness.waitFor("home title", () -> BackEnd.COMPANY_NAME.equals(title.getText().toString()));
    }

    @Test
    public void showmoreTogglesTheMoreButtonAndALocationFixReachesThePage() {
        WebViewActivity page = open("运单|" + PAGE);
        View more = page.findViewById(R.id.moreBtn);
        page(page).showmore(new String[] {"编辑", "删除"});
        idle();
        assertEquals(View.VISIBLE, more.getVisibility());
        // An empty item array hides the more button.
        page(page).showmore(new String[0]);
        idle();
        assertEquals(View.GONE, more.getVisibility());

        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(22.82);
        fix.setLongitude(108.32);
        fix.setDescription("南宁市民族大道");
        // The fix is passed straight to the listener: the page gets 'lat,lng,description' through
        // setAddress, and the latitude is stored.
        page.mLocationListener.onLocationChanged(fix);
        assertEquals("javascript:setAddress('22.82,108.32,南宁市民族大道');", last(page));
        assertEquals("22.82", SPUtils.getAsString(page, "latitude"));
        // A fix with error code 12 is ignored, so the stored latitude stays 22.82 instead of 0.
        fix.setErrorCode(12);
        fix.setLatitude(0);
        page.mLocationListener.onLocationChanged(fix);
        assertEquals("22.82", SPUtils.getAsString(page, "latitude"));
    }
}
