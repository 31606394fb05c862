/*
 * Builds MainActivity against the Harness back end and checks its tabs, update check, location
 * handling, push alias, permission and network prompts, reload flag and the account string handed
 * to pages. Helpers switch tabs and find the single visible fragment, count version requests in
 * the back end's log, and drain the application's started-activity queue looking for the update
 * screen. Location is tested by feeding hand-made AMap fixes straight into the screen's listener
 * rather than waiting for the location client. Tests that must see no update first set the
 * installed versionName to the server's APP_VERSION.
 */
package com.dh.aybs;

import static backend.BackEndData.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allenliu.versionchecklib.v2.ui.VersionDialogActivity;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.APSService;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.dh.aybs.fragment.HomeFragment;
import com.dh.aybs.fragment.MsgFragment;
import com.dh.aybs.fragment.MyFragment;
import com.dh.aybs.util.SPUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The update screen is started from the application context, so updateScreen reads this
     * object's started-activity queue rather than the activity's.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static ActivityController<MainActivity> start() {
        Harness.backEnd();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // Selects the tab and returns the one fragment not hidden.
    private static Fragment select(MainActivity main, int tab) {
        ((BottomNavigationBar) main.findViewById(R.id.bottomNavigationBar)).selectTab(tab);
        // Idling runs the fragment transaction triggered by the tab change before the fragments
        // are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                // Fails if two fragments are visible, because tabs switch by hiding and showing
                // fragments rather than replacing them.
                assertNull(shown);
                shown = f;
            }
        }
        // The visible fragment must sit in the R.id.fragment container.
        assertEquals(R.id.fragment, ((View) shown.getView().getParent()).getId());
        return shown;
    }

    private long versionRequests() {
        return Harness.backEnd().requests().stream().filter(r -> r.contains("/getAppLastVersion?system=aybs")).count();
    }

    private Intent updateScreen() {
        // Each read removes the intent from the queue, so intents before the update screen are
        // discarded and a later call finds only newer starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as the settings action, are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(VersionDialogActivity.class.getName())) {
                return i;
            }
        }
        return null;
    }

    private void location(MainActivity main, int error, double lat, double lon) {
        // Builds a fix by hand with the given error code and coordinates and hands it to the
        // screen's listener, bypassing the location client.
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(error);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        main.mLocationListener.onLocationChanged(fix);
    }

    @Test
    public void threeTabsKeepTheirFragmentsAndTheMessageTabCarriesTheBadge() {
        MainActivity main = start().get();
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Only the home fragment exists at first. The others are created on first selection and
        // then kept, so there are three afterwards and tab 0 returns the same instance.
        assertEquals(1, fragments.size());
        Fragment home = fragments.get(0);
        assertTrue(home instanceof HomeFragment && home.isVisible());
        assertTrue(select(main, 1) instanceof MsgFragment);
        assertTrue(select(main, 2) instanceof MyFragment);
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
        assertSame(home, select(main, 0));

        // textBadgeItem is reached through the class and belongs to tab index 1, the message tab.
        MainActivity.textBadgeItem.setText("3").show();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tabs = main.findViewById(R.id.bottom_navigation_bar_item_container);
        TextView badge = tabs.getChildAt(1).findViewById(R.id.fixed_bottom_navigation_badge);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void aServerVersionUnlikeTheInstalledOneOpensTheUpdateScreen() {
        start();
        Intent[] update = new Intent[1];
        // The version check answers asynchronously, so the test polls; the one-element array lets
        // the lambda hand the found intent out.
        Harness.waitFor("update screen", () -> (update[0] = updateScreen()) != null);
        assertEquals("版本更新", update[0].getStringExtra(VersionDialogActivity.EXTRA_TITLE));
        assertEquals("新版本已发布，请下载安装。", update[0].getStringExtra(VersionDialogActivity.EXTRA_CONTENT));
        // The installed version differs from the server's by default, so the update screen opens
        // with the back end's APK_URL.
        assertEquals(APK_URL, update[0].getStringExtra(VersionDialogActivity.EXTRA_URL));
    }

    @Test
    public void theSameVersionBringsNoUpdate() throws InterruptedException {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = APP_VERSION;
        long before = versionRequests();
        start();
        // Waits for exactly one version request, then idles for about 1.5 s of real time (30 × 50
        // ms) so that a late update screen or a second request would still show up.
        Harness.waitFor("version check", () -> versionRequests() == before + 1);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, versionRequests());
        assertNull(updateScreen());
    }

    @Test
    public void aLocationFixStoresTheCoordinatesAndAnErrorLeavesThem() throws Exception {
        MainActivity main = start().get();
        // AMap positions through its service; undeclared, it answers error 10 and never a fix.
        main.getPackageManager().getServiceInfo(new ComponentName(main, APSService.class), 0);
        // Error code 0 stores the coordinates as strings. A nonzero code, 12 here, leaves the
        // earlier ones in place.
        location(main, 0, 22.817, 108.366);
        assertEquals("22.817", SPUtils.getAsString(main, "latitude"));
        assertEquals("108.366", SPUtils.getAsString(main, "longitude"));
        location(main, 12, 1.5, 2.5);
        assertEquals("22.817", SPUtils.getAsString(main, "latitude"));
        assertEquals("108.366", SPUtils.getAsString(main, "longitude"));
    }

    @Test
    public void thePushAliasIsTheUserNameAndPermissionsAreAsked() {
        MainActivity main = Harness.loginAs(USER_PHONE);
        // The alias is read from the "jpush" preferences file.
        assertEquals(USER_NAME, main.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_REQUEST_CODE, asked.requestCode);
        // Without granted permissions, the screen requests its whole permission array under
        // PERMISSION_REQUEST_CODE.
        assertArrayEquals(main.permission, asked.requestedPermissions);
    }

    @Test
    public void grantedPermissionsAreNotAskedAndNoNetworkOffersTheSettings() {
        // the installed version is the server's, so no update screen starts before the settings
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = APP_VERSION;
        MainActivity connected = start().get();
        // With a network and no update due, the first start shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Granting every permission and removing the active network makes the second start ask for
        // nothing and show the network dialog instead.
        shadowOf(app).grantPermissions(connected.permission);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        assertNull(shadowOf(main).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络设置提示", shadowOf(dialog).getTitle().toString());
        // The positive button opens the wireless settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // the granted start runs one location client more, which ends with the screen
        Harness.assertLocationClients(2, 1);
        controller.destroy();
        Harness.assertLocationClients(1, 2);
    }

    @Test
    public void theReloadFlagRestartsMainOnResume() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        assertFalse(main.isFinishing());
        // With isReOpenDianWu set to "yes", the next resume finishes the screen, starts a fresh
        // MainActivity with isReload true, and clears the flag.
        SPUtils.put(main, "isReOpenDianWu", "yes");
        controller.pause().resume();
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("isReload", false));
        assertEquals("", SPUtils.getAsString(main, "isReOpenDianWu"));
    }

    @Test
    public void pagesGetTheStoredAccount() {
        MainActivity main = Harness.loginAs(USER_PHONE);
        String appToken = SPUtils.getAsString(main, "appToken");
        // The appToken stored at login is 32 characters long.
        assertEquals(32, appToken.length());
        // getUserInfo joins seven fields with commas: name, phone, real name, app token, company
        // code, then "0" and "1".
        assertEquals(String.join(",", USER_NAME, USER_PHONE, USER_REAL_NAME, appToken, COMPANY_CODE, "0", "1"),
                MainActivity.getUserInfo());
        assertTrue(MainActivity.isLogin());
        // isLogin turns false once userName is removed, though the other stored fields remain.
        SPUtils.remove(main, "userName");
        assertFalse(MainActivity.isLogin());
    }
}
