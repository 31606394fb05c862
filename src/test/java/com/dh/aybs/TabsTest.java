/*
 * Checks the messages tab and the mine tab of MainActivity. Each tab is reached through
 * showFragment and driven through its WebView's 'Android' JavaScript interface. Messages commands
 * are verified through the second bottom-bar item's badge, the back end's unread count and the
 * URLs the messages WebView loaded. Mine commands are verified by their effect on the cache
 * directory, the stored login fields and the next started activity.
 */
package com.dh.aybs;

import static com.dh.aybs.HomeFragmentTest.fragment;
import static com.dh.aybs.HomeFragmentTest.started;
import static com.dh.aybs.HomeFragmentTest.urls;
import static com.dh.aybs.Harness.backEnd;
import static com.dh.aybs.Harness.loginAs;
import static com.dh.aybs.Harness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.BackEnd;

import com.dh.aybs.fragment.MsgFragment;
import com.dh.aybs.fragment.MyFragment;
import com.dh.aybs.util.SPUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The messages tab and the mine tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeFragmentTest.Web.class)
public class TabsTest {
    private static final String PHONE = "13900007201";

    private static TextView badge(MainActivity main) {
        ViewGroup tabs = main.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container);
        // Child 1 is the messages tab, the same index tab() passes for MsgFragment.
        return tabs.getChildAt(1).findViewById(com.ashokvarma.bottomnavigation.R.id.fixed_bottom_navigation_badge);
    }

    private static View tab(MainActivity main, Class<? extends Fragment> type, int index) {
        // showFragment runs first so the fragment is shown and has a view to return.
        main.showFragment(index);
        return fragment(main, type).getView();
    }

    @Test
    public void pageSetsTheBadgeAndClearingEmptiesIt() {
        MainActivity main = loginAs(BackEnd.SITE_PHONE);
        View msg = tab(main, MsgFragment.class, 1);
        WebView web = msg.findViewById(R.id.baseWebView);
        ((MsgFragment.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).pagecontrol("message:5");
        // The page's 'message:5' command sets the badge text to 5 and makes it visible.
        assertEquals("5", badge(main).getText().toString());
        assertEquals(View.VISIBLE, badge(main).getVisibility());

        msg.findViewById(R.id.clearMsgBtn).performClick();
        waitForToast("消息清理完成");
        assertEquals(0, backEnd().unread(BackEnd.SITE_PHONE));
        assertEquals("0", badge(main).getText().toString());
        List<String> urls = urls(web);
        // Clearing reloads the list: newsList.html is loaded twice in all, and the last load is
        // one of them.
        assertEquals(2, urls.stream().filter(u -> u.startsWith(HomeFragmentTest.S + "aybsApp/newsList.html?t=")).count());
        assertTrue(urls.get(urls.size() - 1).startsWith(HomeFragmentTest.S + "aybsApp/newsList.html?t="));
    }

    @Test
    public void pullReloadsTheMessages() throws Exception {
        MainActivity main = loginAs(HomeFragmentTest.registered(PHONE));
        View msg = tab(main, MsgFragment.class, 1);
        HomeFragmentTest.pull(msg.findViewById(R.id.refreshLayout));
        assertEquals(1, shadowOf((WebView) msg.findViewById(R.id.baseWebView)).getReloadInvocations());
    }

    @Test
    public void minePageClearsCacheKeepingLoginThenLogsOut() throws Exception {
        MainActivity main = loginAs(HomeFragmentTest.registered(PHONE));
        View my = tab(main, MyFragment.class, 2);
        MyFragment.WebAppInterface page = (MyFragment.WebAppInterface)
                shadowOf((WebView) my.findViewById(R.id.myWebView)).getJavascriptInterface("Android");
        // A file in a subdirectory checks that clearing removes nested entries, not only top-level
        // files.
        File cached = new File(main.getCacheDir(), "pages/old.js");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1});

        page.pagecontrol("clearCache");
        // clearCache leaves the cache directory empty but keeps the stored phone number.
        assertEquals(0, main.getCacheDir().list().length);
        assertEquals(PHONE, SPUtils.getAsString(main, "phoneNumber"));
        assertEquals("缓存清理完成", ShadowToast.getTextOfLatestToast());

        page.pagecontrol("exitLogin");
        // exitLogin blanks the phone and login state, starts LoginActivity and finishes the main
        // screen.
        assertEquals("", SPUtils.getAsString(main, "phoneNumber"));
        assertEquals("", SPUtils.getAsString(main, "LoginState"));
        assertNotNull(started(main, LoginActivity.class.getName()));
        assertTrue(main.isFinishing());
    }
}
