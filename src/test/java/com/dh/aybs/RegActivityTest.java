/*
 * Drives RegActivity against the back end that Harness.backEnd() sets up. It checks the SMS-code
 * button, the order of the registration checks, and what a successful registration stores and
 * opens. Requests are observed through the back end's request log, which sent() counts per phone,
 * and messages through ShadowToast.
 */
package com.dh.aybs;

import static backend.BackEndData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dh.aybs.util.SPUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registration. New phones 1390000100x are used only here. */
@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {

    private static RegActivity start() {
        Harness.backEnd();
        return Robolectric.buildActivity(RegActivity.class).setup().get();
    }

    private static long sent(String phone) {
        // Counts exact matches in the request log, so the phone is given without a +86 prefix; in
        // the first test '+8613900001001' is counted as '13900001001'.
        String call = "GET www.service.example/sendSmsCode?companyCode=gxwlgj&phoneNumber=" + phone;
        return Harness.backEnd().requests().stream().filter(call::equals).count();
    }

    private static void sendCode(RegActivity reg, String phone) {
        Harness.type(reg, R.id.et_phoneNumber, phone);
        Harness.click(reg, R.id.resendSmsBtn);
        // waitResendSms reaching 60 shows the countdown started; for a registered phone it stays
        // 0, as the second test checks.
        Harness.waitFor("countdown", () -> reg.waitResendSms == 60);
    }

    private static void register(RegActivity reg, String phone, String code, String name, String toast) {
        // Clearing toasts first keeps a toast from the previous step from satisfying this step's
        // wait.
        ShadowToast.reset();
        Harness.type(reg, R.id.et_phoneNumber, phone);
        Harness.type(reg, R.id.sms_Code, code);
        Harness.type(reg, R.id.et_realName, name);
        Harness.click(reg, R.id.reg_btn);
        Harness.waitForToast(toast);
    }

    @Test
    public void sendCodeToANewPhoneCountsDown() {
        RegActivity reg = start();
        Button button = reg.findViewById(R.id.resendSmsBtn);
        sendCode(reg, "+8613900001001");
        assertEquals(1, sent("13900001001"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time the button shows the countdown. The next 61 seconds run
        // it out and restore the send label, after which the button sends again.
        assertEquals("60s", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("发送验证码", button.getText().toString());
        Harness.click(reg, R.id.resendSmsBtn);
        Harness.waitFor("second send", () -> sent("13900001001") == 2);
    }

    @Test
    public void wrongOrRegisteredPhonesToastAndTheButtonStillSends() {
        RegActivity reg = start();
        Harness.type(reg, R.id.et_phoneNumber, "23900001001");
        Harness.click(reg, R.id.resendSmsBtn);
        // A number not starting with 1 is refused with a toast at once, with no waiting. The
        // 10-digit one after it sends nothing.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        Harness.type(reg, R.id.et_phoneNumber, "1390000100");
        Harness.click(reg, R.id.resendSmsBtn);
        assertEquals(0, sent("1390000100"));

        long before = sent(USER_PHONE);
        Harness.type(reg, R.id.et_phoneNumber, USER_PHONE);
        // On a registered phone, each click still sends one request and toasts, and the countdown
        // never starts.
        for (int i = 1; i <= 2; i++) {
            ShadowToast.reset();
            Harness.click(reg, R.id.resendSmsBtn);
            Harness.waitForToast("你已注册，请直接登录。");
            assertEquals(before + i, sent(USER_PHONE));
        }
        assertEquals(0, reg.waitResendSms);
    }

    @Test
    public void registeringStoresTheAccountAndOpensMain() {
        RegActivity reg = start();
        sendCode(reg, "13900001002");
        Harness.type(reg, R.id.sms_Code, Harness.backEnd().smsCode("13900001002"));
        Harness.type(reg, R.id.et_realName, "reg1002");
        // The agreement box is ticked last; the next test shows it is the first thing registration
        // checks.
        Harness.click(reg, R.id.mCheckBox);
        Harness.click(reg, R.id.reg_btn);
        Harness.waitFor("registered", reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals("yes", shadowOf(reg).getResultIntent().getStringExtra("login"));
        MainActivity main = Harness.next(reg, MainActivity.class);
        assertEquals("SUCCESS", SPUtils.getAsString(main, "LoginState"));
        assertEquals("reg1002", SPUtils.getAsString(main, "userName"));
        assertEquals("reg1002", SPUtils.getAsString(main, "realName"));
        assertEquals("13900001002", SPUtils.getAsString(main, "phoneNumber"));
        assertEquals(COMPANY_CODE, SPUtils.getAsString(main, "companyCode"));
        // Without a session token yet, the home title is the company name.
        TextView title = main.findViewById(R.id.app_Title);
        Harness.waitFor("home title", () -> COMPANY_NAME.equals(title.getText().toString()));
        // The first login check keeps the new account signed in.
        Harness.waitFor("login check", () -> Harness.backEnd().requests().stream()
                .anyMatch(r -> r.contains("loinUserUnique") && r.contains("13900001002")));
        // Half a second of wall-clock time lets the login-check answer arrive before the state is
        // read again.
        long answered = System.currentTimeMillis() + 500;
        Harness.waitFor("check answered", () -> System.currentTimeMillis() > answered);
        assertEquals("SUCCESS", SPUtils.getAsString(main, "LoginState"));
    }

    @Test
    public void registerChecksInOrderRefusalsToastAndReturnCloses() throws Exception {
        RegActivity reg = start();
        // Each step fixes the previous failure, so the toasts give the check order. It runs
        // agreement, phone format, code present, name present, name not a phone number even with
        // +86, phone already registered, name taken, then the code itself.
        register(reg, "", "", "", "请阅读并勾选用户协议及隐私政策");
        Harness.click(reg, R.id.mCheckBox);
        register(reg, "1390000100", "1", "n", "请输入正确的手机号码");
        register(reg, "13900001003", "", "n", "请输入正确的短信验证码");
        register(reg, "13900001003", "1", "", "请输入姓名");
        register(reg, "+8613900001003", "1", "13900001003", "用户名不能是手机号");
        // Code '1' is wrong, yet these two steps get the already-registered toasts, so both
        // lookups run before the code is verified.
        register(reg, USER_PHONE, "1", "reg1003", "该手机号已注册，请登录。");
        register(reg, "13900001003", "1", USER_NAME, "用户名已注册，请重新设置。");
        register(reg, "13900001003", "1", "reg1003", "验证码错误,请重试。");
        // A blank-looking name of one space passes the local name check and fails only at
        // registration.
        register(reg, "13900001003", "1", " ", "注册失败。");
        // With the back end's saveApplicantUser call failing, registration gives the retry toast,
        // the screen stays open and no login state is stored.
        Harness.gatewayError("saveApplicantUser", () -> register(reg, "13900001003", "1", "reg1003", "注册失败，请重试"));
        assertFalse(reg.isFinishing());
        assertEquals("", SPUtils.getAsString(reg, "LoginState"));

        Harness.click(reg, R.id.activity_ReturnBtn);
        assertTrue(reg.isFinishing());
    }
}
