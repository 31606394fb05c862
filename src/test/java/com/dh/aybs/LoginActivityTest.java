/*
 * Runs LoginActivity against the Harness back end and checks what it sends, toasts, stores and
 * starts. Because the back end's request log outlives a single test, sent counts exact SMS-code
 * requests for one phone, and tests compare counts taken before and after. The resend countdown
 * runs on the main looper, so idle advances that clock to move it. login walks the whole SMS flow
 * and returns before the screen reacts, so callers wait on the outcome. Network failures are
 * produced by running taps inside Harness.gatewayError, which makes the named endpoint fail for
 * the duration of the block.
 */
package com.dh.aybs;

import static backend.BackEndData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import backend.BackEnd;
import com.dh.aybs.util.SPUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * setup runs the screen up to resumed, so a stored login is already acted on when get returns.
     */
    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static long sent(String phone) {
        // Matches the exact logged request. companyCode is fixed, and the phone is sent without
        // any +86 prefix, so "+86" input counts under the bare number.
        String call = "GET www.service.example/sendSmsCode?companyCode=gxwlgj&phoneNumber=" + phone;
        return Harness.backEnd().requests().stream().filter(call::equals).count();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Sends a code to the phone, types it and taps login with the agreement box ticked.
    private static LoginActivity login(String phone) {
        BackEnd server = Harness.backEnd();
        LoginActivity login = start();
        Harness.type(login, R.id.login_phone, phone);
        Harness.click(login, R.id.resendSmsBtn);
        // The send is asynchronous. waitResendSms turning positive means the countdown has
        // started, which the flow takes as the code having been issued.
        Harness.waitFor("SMS code", () -> login.waitResendSms > 0);
        // smsCode reads the code the back end issued for this phone, so the login matches without
        // a fixed code.
        Harness.type(login, R.id.login_sms_code, server.smsCode(phone));
        Harness.click(login, R.id.mCheckBox);
        Harness.click(login, R.id.login_btn);
        return login;
    }

    @Test
    public void storedLoginOpensMainDirectly() {
        // With LoginState stored as SUCCESS, the screen starts MainActivity and finishes during
        // setup, without showing a login.
        SPUtils.put(org.robolectric.RuntimeEnvironment.getApplication(), "LoginState", "SUCCESS");
        LoginActivity login = start();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void sendCodeStripsPlus86CountsDownAndSendsAgainAfter() {
        // Taking the count first makes the test independent of earlier requests for this phone in
        // the log.
        long before = sent(USER_PHONE);
        LoginActivity login = start();
        Button button = login.findViewById(R.id.resendSmsBtn);
        Harness.type(login, R.id.login_phone, "+86" + USER_PHONE);
        Harness.click(login, R.id.resendSmsBtn);
        // waitResendSms holds the seconds left in the countdown, starting at 60.
        Harness.waitFor("countdown", () -> login.waitResendSms == 60);
        assertEquals(before + 1, sent(USER_PHONE));
        // The toast shows the number as typed, with +86, although the request went out without it.
        assertEquals("短信验证码已发送至+86" + USER_PHONE, ShadowToast.getTextOfLatestToast());
        // One second of looper time lets the first countdown tick draw the label as 60s.
        idle(1);
        assertEquals("60s", button.getText().toString());
        // A tap during the countdown sends nothing, as the unchanged count below confirms.
        Harness.click(login, R.id.resendSmsBtn);
        // 61 seconds covers the whole 60-second countdown, after which the button shows its
        // initial label again.
        idle(61);
        assertEquals("发送验证码", button.getText().toString());
        assertEquals(before + 1, sent(USER_PHONE));

        // Once the countdown has ended, a tap sends again, bringing the count to before + 2.
        Harness.click(login, R.id.resendSmsBtn);
        Harness.waitFor("second send", () -> sent(USER_PHONE) == before + 2);
    }

    @Test
    public void badNumbersAndFailedSendsLeaveTheButtonReady() throws Exception {
        LoginActivity login = start();
        // Ten digits fail the local format check, so nothing is sent and the toast is already
        // there right after the click.
        Harness.type(login, R.id.login_phone, "1380000000");
        Harness.click(login, R.id.resendSmsBtn);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // Each refusal is tried twice to show that a failed send leaves the button usable, not
        // stuck in a countdown.
        sendTwice(login, NEW_PHONE, "账号不存在");
        // This number passes the local check and is sent, as sendTwice's count shows, but the back
        // end refuses it with a different toast than an unknown account gets.
        sendTwice(login, "23800000001", "短信验证码发送失败");
        Harness.type(login, R.id.login_phone, USER_PHONE);
        // While sendSmsCode fails, two taps in a row each give the retry toast, so a network error
        // also leaves the button ready.
        Harness.gatewayError("sendSmsCode", () -> {
            for (int i = 0; i < 2; i++) {
                // Reset so waitForToast can only match a toast from this tap, not the identical
                // one from the previous round.
                ShadowToast.reset();
                Harness.click(login, R.id.resendSmsBtn);
                Harness.waitForToast("验证码发送失败，请重试");
            }
        });
    }

    private static void sendTwice(LoginActivity login, String phone, String toast) {
        long before = sent(phone);
        Harness.type(login, R.id.login_phone, phone);
        for (int i = 1; i <= 2; i++) {
            ShadowToast.reset();
            Harness.click(login, R.id.resendSmsBtn);
            Harness.waitForToast(toast);
            // Each tap reaches the back end exactly once.
            assertEquals(before + i, sent(phone));
        }
    }

    @Test
    public void smsLoginStoresTheAccountAndOpensMain() {
        // loginAs runs the full SMS login and returns the main screen; the checks then read what
        // the login stored in preferences.
        MainActivity main = Harness.loginAs(USER_PHONE);
        assertEquals("SUCCESS", SPUtils.getAsString(main, "LoginState"));
        assertEquals(USER_NAME, SPUtils.getAsString(main, "userName"));
        assertEquals(USER_REAL_NAME, SPUtils.getAsString(main, "realName"));
        assertEquals(USER_PHONE, SPUtils.getAsString(main, "phoneNumber"));
        assertEquals(COMPANY_CODE, SPUtils.getAsString(main, "companyCode"));
        assertEquals("1", SPUtils.getAsString(main, "userPost"));
        // The stored token is the one the back end issued for this phone.
        assertEquals(Harness.backEnd().token(USER_PHONE), SPUtils.getAsString(main, "userToken"));
    }

    @Test
    public void loginChecksInOrderAndToastsRefusals() throws Exception {
        Harness.backEnd();
        LoginActivity login = start();
        // The order of checks is agreement box, phone format, then code format. These three
        // refusals are local and shown at once.
        Harness.click(login, R.id.login_btn);
        assertEquals("请阅读并勾选服务协议及社区使用协议", ShadowToast.getTextOfLatestToast());
        Harness.click(login, R.id.mCheckBox);
        Harness.click(login, R.id.login_btn);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // A +86 prefix passes the phone check here too, so the next refusal concerns the code.
        Harness.type(login, R.id.login_phone, "+86" + USER_PHONE);
        Harness.click(login, R.id.login_btn);
        assertEquals("请输入正确的短信验证码", ShadowToast.getTextOfLatestToast());
        // A well-formed but wrong code goes to the server, so its refusal toast arrives
        // asynchronously and is waited for.
        Harness.type(login, R.id.login_sms_code, "x1");
        Harness.click(login, R.id.login_btn);
        Harness.waitForToast("验证码错误");
        // With an unregistered number, the back end's account refusal is toasted.
        Harness.type(login, R.id.login_phone, NEW_PHONE);
        Harness.click(login, R.id.login_btn);
        Harness.waitForToast("账号不存在");
        Harness.gatewayError("loginWithSMS", () -> {
            Harness.click(login, R.id.login_btn);
            Harness.waitForToast("网络异常，请重试");
        });
        // None of the refusals finishes the screen or stores a login state.
        assertFalse(login.isFinishing());
        assertEquals("", SPUtils.getAsString(login, "LoginState"));
    }

    @Test
    public void severalAccountsOpenTheChoicePageUnlessTheFirstIsBs() {
        // MULTI_PHONE has several accounts. Instead of the main screen, the login opens an account
        // choice page with the phone in its query, then finishes.
        LoginActivity multi = login(MULTI_PHONE);
        Harness.waitFor("choice page", multi::isFinishing);
        Intent page = shadowOf(multi).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.service.example/aybsApp/choiceAccount.html?phoneNumber=" + MULTI_PHONE,
                page.getStringExtra("pageUrl"));
        // The token is already stored before any account is chosen.
        assertEquals(Harness.backEnd().token(MULTI_PHONE), SPUtils.getAsString(multi, "userToken"));

        // For BS_PHONE, login is refused with a toast and the screen stays open.
        LoginActivity bs = login(BS_PHONE);
        Harness.waitForToast("当前账号不允许登录app");
        assertFalse(bs.isFinishing());
    }

    @Test
    public void linksRegisterAndBackTwiceToExit() {
        LoginActivity login = start();
        Harness.click(login, R.id.fwxyBtn);
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("服务协议", page.getStringExtra("pageName"));
        // Only the prefix is compared; the value after t= isn't checked.
        assertTrue(page.getStringExtra("pageUrl").startsWith("https://www.service.example/aybsApp/serviceAgreement.html?t="));
        Harness.click(login, R.id.yszcBtn);
        page = shadowOf(login).getNextStartedActivity();
        assertEquals("隐私政策", page.getStringExtra("pageName"));
        assertTrue(page.getStringExtra("pageUrl").startsWith("https://www.service.example/aybsApp/yszc.html?t="));
        Harness.click(login, R.id.go_to_reg_btn);
        assertEquals(RegActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The first back press only toasts, and a second one right after finishes the screen.
        login.onBackPressed();
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
