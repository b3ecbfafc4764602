/*
 * Posts the phone-check, captcha and password-reset forms to the account server that SdkTestBase
 * starts, and hands each reply to the SDK's response classes. Those classes show dialogs or
 * toasts, send captchas and run button countdowns. Replies come on other threads and reach the UI
 * only as the main looper runs, so each check waits with await. The server's stored captcha plays
 * the part of the SMS the user would read.
 */
package com.fennolor;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.plugin.GetCaptchaResponse;
import com.fennolor.sdk.plugin.ReSetPasswordCheckPhoneResponse;
import com.fennolor.sdk.plugin.ReSetPasswordResponse;
import com.fennolor.sdk.plugin.RegistCheckPhoneResponse;
import com.fennolor.sdk.plugin.ZLLoginNewActivity;
import com.fennolor.sdk.util.ButtonTimerUtil;
import com.fennolor.sdk.util.MD5Util;
import com.fennolor.sdk.util.RSAUtil;
import com.fennolor.sdk.util.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The register and reset screens are not in the code: these tests post their requests as those screens would. */
public class PhoneAndCaptchaTest extends SdkTestBase {

    private Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Button button(Activity screen, String label) {
        Button button = new Button(screen);
        button.setText(label);
        return button;
    }

    /**
     * Callers pass keys and values in pairs. The reply reaches the listener later, so its effect
     * must be awaited.
     */
    private static void post(String path, HttpResponseListener response, String... keysAndValues) {
        HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + path, StringUtil.ofTable(keysAndValues), response);
    }

    @Test
    public void registerPhoneCheckSendsCaptchaAndCountsDown() throws Exception {
        Activity screen = screen();
        Button getCode = button(screen, "Get code");
        // The number is unregistered, so check_phone answers 0 and stores no captcha. The
        // six-digit captcha checked next comes from the captcha request that follows.
        post("/api/check_phone", new RegistCheckPhoneResponse(screen, "13800000001", getCode), "cellphone", "13800000001");
        await(() -> string("info_captcha_sent").equals(toast()));
        assertTrue(server.captcha("13800000001").matches("\\d{6}"));
        assertFalse(getCode.isEnabled());
        assertEquals("60 s", getCode.getText().toString());
        // idleFor moves the looper clock: 30 of the 60 seconds pass, leaving 30. Another 31 make
        // 61, past the end of the count, so the button is enabled with its label back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30 s", getCode.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(getCode.isEnabled());
        assertEquals("Get code", getCode.getText().toString());
    }

    @Test
    public void registerPhoneCheckAndCaptchaErrors() throws Exception {
        Activity screen = screen();
        server.addUser("13800000002", "pw");
        post("/api/check_phone", new RegistCheckPhoneResponse(screen, "13800000002", button(screen, "Get code")),
                "cellphone", "13800000002");
        await(() -> "phone number registered".equals(dialog()));
        // This reply is fed straight to onResponse. With no errormsg, the dialog builds its text
        // from the code, here 10050. With an errormsg, as in the next reply, that text is shown as
        // sent.
        new RegistCheckPhoneResponse(screen, "13800000002", button(screen, "Get code")).onResponse("{\"retcode\":10050}");
        assertEquals("Request failed (error 10050)", dialog());
        new GetCaptchaResponse(screen, button(screen, "Get code"), "smscaptcha").onResponse("{\"retcode\":10011,\"errormsg\":\"bad\"}");
        assertEquals("bad", dialog());
        assertNull(server.captcha("13800000002"));
    }

    @Test
    public void resetPhoneCheckAsksCaptchaOnlyForARegisteredNumber() throws Exception {
        Activity screen = screen();
        server.addUser("13800000003", "pw");
        post("/api/check_phone", new ReSetPasswordCheckPhoneResponse(screen, "13800000004", button(screen, "Get code")),
                "cellphone", "13800000004");
        // An unregistered number answers 0 here, and the reset response then neither toasts nor
        // asks for a captcha. settle gives any late toast time to appear.
        settle();
        assertNull(toast());
        assertNull(server.captcha("13800000004"));

        post("/api/check_phone", new ReSetPasswordCheckPhoneResponse(screen, "13800000003", button(screen, "Get code")),
                "cellphone", "13800000003");
        await(() -> server.captcha("13800000003") != null);

        post("/api/check_phone", new ReSetPasswordCheckPhoneResponse(screen, "138", button(screen, "Get code")), "cellphone", "138");
        // Three digits fail the server's eleven-digit check with 10011, which is shown as the
        // phone-number toast, not a dialog.
        await(() -> string("error_phonenum").equals(toast()));
    }

    @Test
    public void resetPasswordOpensTheLoginScreen() throws Exception {
        Activity screen = screen();
        server.addUser("13800000005", "old-pw");
        post("/api/get_sms_captcha", new GetCaptchaResponse(screen, button(screen, "Get code"), "smscaptcha"), "cellphone", "13800000005");
        await(() -> server.captcha("13800000005") != null);
        // Built as the SDK sends it: the MD5 is joined with the time and RSA-encrypted with the
        // app key. The server decrypts it and keeps the part before "|" as the stored MD5.
        String passwd = RSAUtil.RSAEncode(HttpConstant.getAppKey(), RSAUtil.getPasswordWithTime(MD5Util.MD5Encode("new-pw", "")));

        post("/api/reset_password", new ReSetPasswordResponse(screen, "13800000005", "new-pw"),
                "cellphone", "13800000005", "captcha", "000000x", "passwd", passwd);
        await(() -> "wrong captcha".equals(dialog()));

        // The failed reset removed the stored captcha before comparing, so a new one must be
        // requested and awaited.
        post("/api/get_sms_captcha", new GetCaptchaResponse(screen, button(screen, "Get code"), "smscaptcha"), "cellphone", "13800000005");
        await(() -> server.captcha("13800000005") != null);
        post("/api/reset_password", new ReSetPasswordResponse(screen, "13800000005", "new-pw"),
                "cellphone", "13800000005", "captcha", server.captcha("13800000005"), "passwd", passwd);
        // Success finishes the screen and starts the login screen with the phone number as
        // username. The login with new-pw then proves the server stored the new MD5.
        await(screen::isFinishing);
        assertEquals(string("info_msg_change_succeed"), toast());
        assertEquals("13800000005", nextStarted(screen, ZLLoginNewActivity.class, false).getStringExtra("username"));
        assertTrue(passwordLogin("13800000005", "new-pw").startsWith("loginSucceed:"));
    }

    @Test
    public void secondCountdownGivesTheFirstButtonBack() {
        Activity screen = screen();
        Button first = button(screen, "One");
        Button second = button(screen, "Two");
        ButtonTimerUtil.startTimer(first, 10, "s", "One");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isEnabled());
        ButtonTimerUtil.startTimer(second, 10, "s", "Two");
        shadowOf(Looper.getMainLooper()).idle();
        // Starting the second countdown ends the first, which gets its label and enabled state
        // back.
        assertTrue(first.isEnabled());
        assertEquals("One", first.getText().toString());
        assertEquals("10 s", second.getText().toString());
        // Stops the countdown that is still running, so it cannot tick into later tests.
        ButtonTimerUtil.stopTimer();
    }

    @Test
    public void transportErrorsShowHttpUtilsText() throws Exception {
        Activity screen = screen();
        post("/api/no_such_path", new GetCaptchaResponse(screen, button(screen, "Get code"), "smscaptcha"));
        await(() -> string("info_msg_server_error").equals(dialog()));
        server.stop();
        post("/api/check_phone", new ReSetPasswordCheckPhoneResponse(screen, "13800000006", button(screen, "Get code")));
        await(() -> string("info_msg_network_error").equals(dialog()));
        // A new server goes back in the field, like the one startSdk makes, so the @After step has
        // a running server to stop.
        server = new com.fennolor.stubs.AccountServer(18080, "10086");
        server.start();
    }
}
