/*
 * Robolectric tests for the account-binding screen, driven through the SDK's custom actions. Each
 * test logs in, triggers an action and builds the bind activity from the Intent the SDK starts. It
 * then clicks buttons and waits for labels or account info to change. Row state is read from the
 * "txt_bind_<platform>_connect" labels, and account info from the callback of the "getAccountInfo"
 * action.
 */
package com.fennolor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.fennolor.sdk.http.ZLCallbackListener;
import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.plugin.ZLBindAccountActivity;
import com.fennolor.sdk.plugin.ZLLoginNewActivity;
import com.fennolor.stubs.SignInStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BindScreenTest extends SdkTestBase {

    /**
     * The lookup runs as the await condition. The one-element array lets the lambda hand out the
     * found Intent, because a lambda cannot assign a local variable.
     */
    private ZLBindAccountActivity openBindScreen(String action, HashMap<String, String> request) throws Exception {
        sdk.customAction(action, request, null);
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted(game, ZLBindAccountActivity.class, false)) != null);
        return Robolectric.buildActivity(ZLBindAccountActivity.class, started[0]).setup().get();
    }

    private static String state(ZLBindAccountActivity screen, String platform) {
        return ((TextView) screen.findViewById(FennoLorSDK.getResourceId("txt_bind_" + platform + "_connect"))).getText().toString();
    }

    private Map<String, String> accountInfo() {
        Map<String, String> account = new HashMap<String, String>();
        // The map is read as soon as customAction returns, so it holds only what the callback had
        // added by then.
        sdk.customAction("getAccountInfo", new HashMap<String, String>(), (action, params) -> account.putAll(params));
        return account;
    }

    @Test
    public void bindScreenShowsTheAccountsBindInfo() throws Exception {
        passwordLogin("alice", "pw-alice");
        ZLBindAccountActivity screen = openBindScreen("showBindInfo", new HashMap<String, String>());
        // Right after alice's own login, the zloong row shows connected and neither third party is
        // bound.
        assertEquals(string("plugin_bind_connected"), state(screen, "zloong"));
        assertEquals(string("plugin_bind_disconnected"), state(screen, "facebook"));
        assertEquals(string("plugin_bind_disconnected"), state(screen, "google"));
        assertEquals(FennoLorSDK.getResourceId("sdk_img_connected_blank", "drawable"), shadowOf(screen.findViewById(
                FennoLorSDK.getResourceId("button_bind_zloong")).getBackground()).getCreatedFromResId());

        // Alice's info is kept before bob logs in, so the "getBindInfo" request can name an
        // account other than the current one.
        Map<String, String> alice = FennoLorSDK.mAccountInfo.getCurAccount().info;
        passwordLogin("bob", "pw-bob");
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("openid", alice.get("userid"));
        request.put("token", alice.get("token"));
        openBindScreen("getBindInfo", request);
        // The screen takes its openid from the request, not from the logged-in bob.
        assertEquals(alice.get("userid"), ZLBindAccountActivity.curOpenId);

        // With no extras the screen closes at once and toasts about the missing bind info. With
        // userData but no token it also closes.
        ZLBindAccountActivity empty = Robolectric.buildActivity(ZLBindAccountActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertTrue(toast().contains("curBindInfo is null"));
        Intent noToken = new Intent(game, ZLBindAccountActivity.class).putExtra("userData", "{}").putExtra("openid", "o1");
        assertTrue(Robolectric.buildActivity(ZLBindAccountActivity.class, noToken).setup().get().isFinishing());
        assertTrue(toast().contains("userData is null"));
    }

    @Test
    public void bindAndUnbindThirdPartyAccounts() throws Exception {
        passwordLogin("alice", "pw-alice");
        Map<String, String> alice = FennoLorSDK.mAccountInfo.getCurAccount().info;
        ZLBindAccountActivity screen = openBindScreen("showBindInfo", new HashMap<String, String>());
        click(screen, "button_bind_facebook");
        signIn(screen, "erin");
        // Signing in to Facebook as "erin" binds it, and the account info keeps alice's token and
        // openid.
        await(() -> string("plugin_bind_connected").equals(state(screen, "facebook")));
        await(() -> alice.get("token").equals(accountInfo().get("token")));
        assertEquals(alice.get("userid"), accountInfo().get("openid"));

        // With no active network, clicking Google only toasts the no-network message and starts no
        // sign-in activity. The network is then restored for the steps below.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(screen, "button_bind_google");
        assertEquals(string("info_msg_has_no_network"), toast());
        assertNull(nextStarted(screen, SignInStandIn.class, true));
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(true);

        // Unbinding the zloong account leaves Facebook bound and moves the account's openid away
        // from alice's.
        click(screen, "button_bind_zloong");
        await(() -> string("plugin_bind_disconnected").equals(state(screen, "zloong")));
        assertEquals(string("plugin_bind_connected"), state(screen, "facebook"));
        await(() -> !alice.get("userid").equals(accountInfo().get("openid")));

        // Facebook is now the only bound account, so unbinding it is refused with a toast.
        click(screen, "button_bind_facebook");
        assertEquals(string("unbind_last_account_error"), toast());
    }

    @Test
    public void bindAZlAccountToAThirdPartyLogin() throws Exception {
        // Logs in through Google as "frank"; the login is complete once heard holds two entries.
        ZLLoginNewActivity login = openLoginScreen();
        click(login, "button_google");
        signIn(login, "frank");
        await(() -> heard.size() == 2);
        List<Integer> codes = new ArrayList<Integer>();
        // Wraps the game's listener so every callback code is recorded and still passed on.
        ZLCallbackListener game = FennoLorSDK.mListener;
        FennoLorSDK.mListener = (code, response) -> {
            codes.add(code);
            game.onResponse(code, response);
        };

        ZLBindAccountActivity screen = openBindScreen("showBindInfo", new HashMap<String, String>());
        // Two rounds bind a zloong account. The first succeeds with a toast. The second gets the
        // "username taken" dialog and is backed out of.
        for (String password : new String[] { "pw-frank", "pw-again" }) {
            boolean first = password.equals("pw-frank");
            click(screen, "button_bind_zloong");
            Intent started = nextStarted(screen, ZLLoginNewActivity.class, false);
            assertEquals("usercenter_bind", started.getStringExtra("netertype"));
            ZLLoginNewActivity bind = Robolectric.buildActivity(ZLLoginNewActivity.class, started).setup().get();
            type(bind, "edit_username", "frank-zl");
            type(bind, "edit_password", password);
            click(bind, "button_login");
            await(() -> first ? codes.contains(0) : "username taken".equals(dialog()));
            if (first) {
                assertEquals(string("info_register_success"), toast());
            } else {
                bind.onBackPressed();
            }
        }
        // Over both rounds exactly two codes, 11 then 0, reach the game; the refused round adds
        // none. The shown name becomes the bound username.
        assertEquals("[11, 0]", codes.toString());
        assertEquals("frank-zl", FennoLorSDK.mAccountInfo.getCurAccount().info.get("showname"));
    }

    @Test
    public void closeBackOutsideTouchAndUserCenter() throws Exception {
        passwordLogin("alice", "pw-alice");
        ZLBindAccountActivity screen = openBindScreen("showBindInfo", new HashMap<String, String>());
        // A touch far outside the window is consumed without closing the screen.
        assertTrue(screen.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, -500, -500, 0)));
        assertFalse(screen.isFinishing());

        click(screen, "txt_usercenter");
        // The user-center link opens as a VIEW Intent whose openid query is the current user id,
        // and the "showUserCenter" action opens the same URI.
        Intent userCenter = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, userCenter.getAction());
        assertEquals(FennoLorSDK.mAccountInfo.getCurAccount().info.get("userid"), userCenter.getData().getQueryParameter("openid"));
        sdk.customAction("showUserCenter", new HashMap<String, String>(), null);
        assertEquals(userCenter.getData(), shadowOf(game).getNextStartedActivity().getData());

        // The close button and the back key each finish the screen and clear is_bind_account_flag.
        // Back reports the key as not handled.
        FennoLorSDK.is_bind_account_flag = true;
        click(screen, "button_close");
        assertTrue(screen.isFinishing());
        assertFalse(FennoLorSDK.is_bind_account_flag);

        ZLBindAccountActivity again = openBindScreen("showBindInfo", new HashMap<String, String>());
        FennoLorSDK.is_bind_account_flag = true;
        assertFalse(again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(again.isFinishing());
        assertFalse(FennoLorSDK.is_bind_account_flag);
    }
}
