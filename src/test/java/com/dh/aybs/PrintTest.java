/*
 * Exercises Bluetooth label printing inside Robolectric. Each test pairs a headset and a printer
 * on the shadow adapter, opens a WebViewActivity and drives it through the page's JavaScript
 * bridge, the printer-choosing screen or broadcasts. Connection state is read from the static
 * ZPrinterManager.workThread and the saved address from the BT_Address preference. Printed labels
 * are read from the shadow socket's output, which readSocket copies into sink on a background
 * thread. Reconnects and saved state only appear after main-looper time is advanced with idle, so
 * each test's order of idle calls and waits matters.
 */
package com.dh.aybs;

import static backend.BackEndData.WAYBILL_NO;
import static backend.BackEndData.WAYBILL_NO_2;
import static backend.BackEndData.WAYBILL_PK_ID;
import static backend.BackEndData.WAYBILL_PK_ID_2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackEndData;

import com.dh.aybs.print.service.ZPrinterManager;
import com.dh.aybs.print.util.SharedPreferencesUtils;
import com.dh.aybs.util.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Bluetooth label printer (Robolectric's shadow device and RFCOMM socket). */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * The printer's MAC address: choosePrinter picks the list row ending in it, and the
     * saved-address checks compare against it.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String CONNECTED = "蓝牙打印机已连接";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every byte the app writes to the printer socket. It is guarded by its own monitor
     * because the reader thread appends while the test thread reads or resets it.
     */
    private final ByteArrayOutputStream sink = new ByteArrayOutputStream();

    @Before
    public void pairTwoDevices() {
        Harness.backEnd();
        // Two bonded devices, so the printer screen's list must show exactly two rows and
        // choosePrinter has to pick the right one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:00", "Headset"), device(PRINTER, "ZP-3500"))));
    }

    @After
    public void disconnect() {
        // Skipped when no work thread was created; otherwise this closes whatever link the test
        // left open.
        if (ZPrinterManager.workThread != null) {
            ZPrinterManager.workThread.disconnectBt();
        }
    }

    @Test
    public void choosingAPairedPrinterConnectsAndSavesIt() {
        WebViewActivity web = open();
        page(web).pagecontrol("showbluetooth");
        // idle(0) runs only the main-looper tasks already due, so the button's visibility is read
        // after any UI change the command posted.
        idle(0);
        assertEquals(View.VISIBLE, web.findViewById(R.id.webView_blueToothBtn).getVisibility());
        SettingBTActivity screen = choosePrinter(web);
        Harness.waitForToast(CONNECTED);
        assertEquals("已连接 ZP-3500", ((TextView) screen.findViewById(R.id.bt_status)).getText().toString());
        // A second of looper time passes before the saved address and the printName flag are
        // checked; connectedPage allows the same second.
        idle(1);
        assertEquals(PRINTER, SharedPreferencesUtils.getStringValue(web, "BT_Address"));
        assertTrue(printName());
    }

    @Test
    public void aPrinterThatRefusesIsNotSaved() throws IOException {
        // Closing the printer's shadow socket up front makes the app's connect attempt fail,
        // giving the refusal this test needs.
        socket().close();
        WebViewActivity web = open();
        TextView status = choosePrinter(web).findViewById(R.id.bt_status);
        Harness.waitFor("failure shown", () -> "连接失败".equals(status.getText().toString()));
        idle(1);
        // A failed connection leaves the saved address empty.
        assertEquals("", SharedPreferencesUtils.getStringValue(web, "BT_Address"));
        assertFalse(ZPrinterManager.workThread.isConnected());
    }

    @Test
    public void openingAPageReconnectsTheSavedPrinter() {
        // Storing the address before the page opens is what starts the automatic reconnect.
        SharedPreferencesUtils.putStringPreferences(app, "BT_Address", PRINTER);
        open();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Right after opening, the adapter is on but there is no link yet; the reconnect happens
        // only after one second of looper time.
        assertFalse(ZPrinterManager.workThread.isConnected());
        idle(1);
        Harness.waitForToast(CONNECTED);
        assertTrue(ZPrinterManager.workThread.isConnected());
    }

    @Test
    public void aConnectionStillPendingAfter8sCountsAsDisconnected() throws IOException {
        BluetoothSocket socket = socket();
        // blockConnect makes the app's connect() hang, so the attempt stays pending until the app
        // gives up on it.
        shadowOf(socket).blockConnect();
        SharedPreferencesUtils.putStringPreferences(app, "BT_Address", PRINTER);
        open();
        idle(1);
        // The shadow socket reports connected from the start of connect() until it is closed.
        Harness.waitFor("connect() entered", socket::isConnected);
        // Seven seconds after the attempt began, the socket is still pending. One more second,
        // eight in all, and the app must have dropped it.
        idle(7);
        assertTrue(socket.isConnected());
        idle(1);
        Harness.waitFor("attempt dropped", () -> !socket.isConnected());
        assertFalse(ZPrinterManager.workThread.isConnected());
        assertFalse(printName());
    }

    @Test
    public void aDroppedLinkDisconnects() {
        WebViewActivity web = connectedPage();
        assertTrue(printName());
        // The broadcast carries no device extra; the test expects any ACL disconnect to end the
        // connection and clear printName.
        web.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle(0);
        assertFalse(ZPrinterManager.workThread.isConnected());
        assertFalse(printName());
    }

    @Test
    public void thePagePrintsTheWaybillWithEachTemplate() throws IOException {
        // The reader starts before the printer connects, so every byte the app writes is drained
        // and recorded.
        readSocket();
        WebViewActivity web = connectedPage();
        // The first label must begin with the CPCL header the test expects. Its waybill number and
        // recipient line are then checked in the decoded text.
        String main = print(web, "print_main:" + WAYBILL_PK_ID, 1);
        assertTrue(main, main.startsWith("! 0 200 200 "));
        assertTrue(main, main.contains("运单号：" + WAYBILL_NO) && main.contains("收：刘女士 13900000022"));
        // The ':1,3' suffix selects child labels 1 and 3 of three, so exactly two labels come out
        // and child 2 must be absent.
        String sons = print(web, "print_ay_child:" + WAYBILL_PK_ID_2 + ":1,3", 2);
        assertTrue(sons, sons.contains("子单号：" + WAYBILL_NO_2 + "-1  1/3") && sons.contains(WAYBILL_NO_2 + "-3  3/3"));
        assertFalse(sons, sons.contains(WAYBILL_NO_2 + "-2"));
        // An empty index list followed by a child waybill number prints just that child, here
        // number 2 of 3.
        String named = print(web, "print_ay_child:" + WAYBILL_PK_ID_2 + "::" + WAYBILL_NO_2 + "-2", 1);
        assertTrue(named, named.contains("子单号：" + WAYBILL_NO_2 + "-2  2/3"));
        String receipt = print(web, "print_rh_hd:" + WAYBILL_PK_ID, 1);
        assertTrue(receipt, receipt.contains("回单") && receipt.contains("运单号：" + WAYBILL_NO)
                && receipt.contains("收：刘女士"));
    }

    @Test
    public void withoutPrinterOrWaybillThePageIsTold() {
        // A company code is stored as in connectedPage, but no printer address. The known waybill
        // then gets the not-connected toast, while id 999999 gets NODATA.
        SPUtils.put(app, "companyCode", BackEndData.COMPANY_CODE);
        WebViewActivity web = open();
        page(web).pagecontrol("print_main:" + WAYBILL_PK_ID);
        Harness.waitForToast("打印机未连接");
        page(web).pagecontrol("print_main:999999");
        Harness.waitForToast("NODATA");
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private WebViewActivity open() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("pageName", "打印")
                .putExtra("pageUrl", "https://www.service.example/aybsApp/x.html");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** Opens the printer screen from the title button and chooses the printer among the two listed. */
    private static SettingBTActivity choosePrinter(WebViewActivity web) {
        Harness.click(web, R.id.webView_blueToothBtn);
        SettingBTActivity screen = Harness.next(web, SettingBTActivity.class);
        ListView list = screen.findViewById(R.id.bt_list);
        assertEquals(2, list.getCount());
        // Bonded devices come from a HashSet, so the printer's row position is not fixed; pick
        // whichever row ends with its address.
        int i = list.getItemAtPosition(0).toString().endsWith(PRINTER) ? 0 : 1;
        assertEquals("ZP-3500\n" + PRINTER, list.getItemAtPosition(i));
        // Passing position and id both as i fires the list's item listener as a tap on that row
        // would.
        list.performItemClick(null, i, i);
        return screen;
    }

    private WebViewActivity connectedPage() {
        SPUtils.put(app, "companyCode", BackEndData.COMPANY_CODE);
        SharedPreferencesUtils.putStringPreferences(app, "BT_Address", PRINTER);
        WebViewActivity web = open();
        // The first second lets the saved-address reconnect start. The second, after the connected
        // toast, allows the same settling time the first test gives before checking the saved
        // state.
        idle(1);
        Harness.waitForToast(CONNECTED);
        idle(1);
        return web;
    }

    private static WebViewActivity.WebAppInterface page(WebViewActivity web) {
        // Returns the object WebViewActivity registered as the 'Android' JavaScript interface, so
        // calls on it act as the page's script would.
        return (WebViewActivity.WebAppInterface) shadowOf((WebView) web.findViewById(R.id.webView))
                .getJavascriptInterface("Android");
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds and runs every task that falls
        // due; zero runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean printName() {
        // Mode 0 is MODE_PRIVATE; the flag reads false when the app never wrote it.
        return app.getSharedPreferences("print_config", 0).getBoolean("printName", false);
    }

    private static BluetoothSocket socket() throws IOException {
        // Asks the shadow adapter for the printer's RFCOMM socket; the tests use it to reach the
        // socket the app connects through.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    // The socket's sink is a 1024-byte pipe: drain it while labels are written.
    private void readSocket() throws IOException {
        InputStream in = shadowOf(socket()).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
                // Loops until read returns -1 at end of stream (a 0 also stops it). Each chunk is
                // appended under the sink lock, so printed() never sees a half-written buffer.
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (sink) {
                        sink.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // the test has ended
            }
        });
        // A daemon thread, so a reader still blocked on the pipe does not keep the JVM alive after
        // the tests.
        reader.setDaemon(true);
        reader.start();
    }

    private String printed() {
        synchronized (sink) {
            // Decoded as GBK so the Chinese label text can be matched by the contains checks.
            return new String(sink.toByteArray(), Charset.forName("GBK"));
        }
    }

    private static int labels(String cpcl) {
        // Splitting 'A\r\nPRINT\r\nB\r\nPRINT\r\n' with limit -1 keeps the trailing empty piece:
        // three pieces, so 2 labels. With the default limit the empty piece is dropped and only 1
        // would be counted.
        return cpcl.split("\r\nPRINT\r\n", -1).length - 1;
    }

    /** The labels the page's print command sends to the printer. */
    private String print(WebViewActivity web, String command, int count) {
        synchronized (sink) {
            // Clearing first means only this command's labels are counted.
            sink.reset();
        }
        page(web).pagecontrol(command);
        // Waiting for at least count labels and then asserting exactly count also fails when extra
        // labels have already arrived. The whole CPCL text serves as the failure message.
        Harness.waitFor(command, () -> labels(printed()) >= count);
        String cpcl = printed();
        assertEquals(cpcl, count, labels(cpcl));
        return cpcl;
    }
}
