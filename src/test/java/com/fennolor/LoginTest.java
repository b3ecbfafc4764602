/*
 * Robolectric tests of login through the SDK's login screen. They cover password login, input
 * checks, Facebook and Google sign-in, server error replies, a guest binding a third-party account
 * and an expired signature. Results are read from heard entries such as "loginSucceed:…" or
 * "loginFailed:…", from the latest dialog and toast, and from FennoLorSDK.mAccountInfo.
 */
package com.fennolor;

import android.content.Intent;
import android.widget.EditText;

import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.plugin.ThirdSDKLoginResponse;
import com.fennolor.sdk.plugin.ThirdSDKUtils;
import com.fennolor.sdk.plugin.ZLLoginNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends SdkTestBase {

    @Test
    public void passwordLoginReachesTheGame() throws Exception {
        String alice = passwordLogin("alice", "pw-alice");
        assertTrue(alice.startsWith("loginSucceed:o"));
        assertEquals("alice", dialog());
        // The regex needs at least one character between "u" and "$fennolor".
        assertTrue(sdk.getAccount().getToken().endsWith("$sdk$1.0$10086"));
        assertTrue(sdk.getAccount().getUserId().matches("u.+\\$fennolor"));

        ZLLoginNewActivity screen = openLoginScreen();
        type(screen, "edit_username", "bob");
        type(screen, "edit_password", "pw-bob");
        click(screen, "button_login");
        // Logging in as bob from a fresh screen adds a third heard entry that differs from
        // alice's, and the screen closes.
        await(() -> heard.size() == 3);
        assertTrue(screen.isFinishing());
        assertNotEquals(alice, heard.get(2));
        assertEquals("bob", dialog());
    }

    @Test
    public void emptyFieldsAndWrongPasswordReachNoLogin() throws Exception {
        ZLLoginNewActivity screen = openLoginScreen();
        type(screen, "edit_username", "alice");
        // With the password left blank, the click stops at the input-empty toast.
        click(screen, "button_login");
        assertEquals(string("info_msg_input_empty"), toast());

        type(screen, "edit_password", "wrong");
        click(screen, "button_login");
        // A wrong password shows the server's message in a dialog and keeps the screen open.
        // Nothing reaches the game until back is pressed, which sends "loginFailed:Login failed!".
        await(() -> "wrong username or password".equals(dialog()));
        assertEquals(1, heard.size());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals("loginFailed:Login failed!", heard.get(1));

        // A "username" extra pre-fills the username field, and the agreement link opens the test
        // server's agreement URL.
        Intent filled = new Intent(game, ZLLoginNewActivity.class).putExtra("username", "carol");
        ZLLoginNewActivity reset = Robolectric.buildActivity(ZLLoginNewActivity.class, filled).setup().get();
        assertEquals("carol", ((EditText) reset.findViewById(FennoLorSDK.getResourceId("edit_username"))).getText().toString());
        click(reset, "txt_agreement");
        assertEquals("http://127.0.0.1:18080/agreement", shadowOf(reset).getNextStartedActivity().getDataString());
    }

    @Test
    public void thirdPartyLoginReachesTheGame() throws Exception {
        // The same flow runs once per button. The stored userData tells the two apart by showtype:
        // 6 after Facebook, 7 after Google.
        for (String button : new String[] { "button_facebook", "button_google" }) {
            ZLLoginNewActivity screen = openLoginScreen();
            click(screen, button);
            signIn(screen, "carol");
            int before = heard.size();
            await(() -> heard.size() > before);
            assertTrue(heard.get(before).startsWith("loginSucceed:o"));
            assertTrue(screen.isFinishing());
            assertEquals("carol", dialog());
            assertTrue(FennoLorSDK.mAccountInfo.getCurAccount().info.get("userData").contains("\"showtype\":"
                    + (button.equals("button_google") ? 7 : 6)));
        }
        assertNotEquals(heard.get(1), heard.get(2));
    }

    @Test
    public void thirdPartyLoginErrors() throws Exception {
        ZLLoginNewActivity screen = openLoginScreen();
        ThirdSDKLoginResponse response = new ThirdSDKLoginResponse(screen, "carol", "t", ThirdSDKUtils.PLATFORM_FB);
        // A 10072 reply shows its "err_messige" text when present. Without it, the dialog falls
        // back to "Request failed (error 10072)".
        response.onResponse("{\"rescode\":10072,\"err_messige\":\"account banned\"}");
        assertEquals("account banned", dialog());
        response.onResponse("{\"rescode\":10072}");
        assertEquals("Request failed (error 10072)", dialog());

        passwordLogin("alice", "pw-alice");
        // A network error on the response logs the current account out and shows the error string.
        response.onError("info_msg_network_error");
        assertFalse(FennoLorSDK.mAccountInfo.isLogined());
        assertEquals(string("info_msg_network_error"), dialog());

        int before = heard.size();
        click(screen, "button_google");
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled sign-in result reports nothing to the game.
        shadowOf(screen).receiveResult(started, android.app.Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(before, heard.size());
    }

    @Test
    public void guestBindsAThirdPartyAccount() throws Exception {
        passwordLogin("alice", "pw-alice");
        Map<String, String> guest = FennoLorSDK.mAccountInfo.getCurAccount().info;
        // These three fields put the SDK in guest-binding mode for the next third-party login and
        // name the guest by openid and token.
        FennoLorSDK.saveBindGuestOpenid = guest.get("userid");
        FennoLorSDK.saveBindGuestToken = guest.get("token");
        FennoLorSDK.is_guest_login_bind = true;

        ZLLoginNewActivity screen = openLoginScreen();
        click(screen, "button_facebook");
        signIn(screen, "dave");
        Map<String, String> account = new HashMap<String, String>();
        // Polls until the token is the guest's. After the bind the flag is cleared, the openid
        // stays the guest's, and userid becomes the current account's uni_userid.
        await(() -> {
            sdk.customAction("getAccountInfo", new HashMap<String, String>(), (action, params) -> account.putAll(params));
            return guest.get("token").equals(account.get("token"));
        });
        assertFalse(FennoLorSDK.is_guest_login_bind);
        assertEquals(guest.get("userid"), account.get("openid"));
        assertEquals(FennoLorSDK.mAccountInfo.getCurAccount().info.get("uni_userid"), account.get("userid"));
        assertTrue(FennoLorSDK.mAccountInfo.getCurAccount().info.get("userData").contains("\"showname\":\"dave\""));
    }

    @Test
    public void expiredSignatureIsDroppedAndFetchedAgain() throws Exception {
        // While signatures are expired, a login toasts about it, clears the local signature and
        // shows no dialog. The next click then logs in.
        server.expireSignatures();
        ZLLoginNewActivity screen = openLoginScreen();
        type(screen, "edit_username", "alice");
        type(screen, "edit_password", "pw-alice");
        click(screen, "button_login");
        await(() -> string("info_msg_sig_expired").equals(toast()));
        assertEquals("", FennoLorSDK.getLocalSignature());
        assertNull(dialog());

        click(screen, "button_login");
        await(() -> heard.size() == 2);
        assertTrue(heard.get(1).startsWith("loginSucceed:"));
    }
}
