package com.fennolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.plugin.ZLLoginNewActivity;
import com.fennolor.stubs.AccountServer;
import com.fennolor.stubs.SignInStandIn;
import com.fennolor.unisdk.FennolorAboardSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A game activity with FennolorAboardSDK inited against the account-server stand-in, and a user's steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AccountServer server;
    protected Activity game;
    protected FennolorAboardSDK sdk;
    /** What the game's callback heard, as "result:msg". */
    protected final List<String> heard = new ArrayList<String>();

    @Before
    public void startSdk() throws Exception {
        server = new AccountServer(18080, "10086");
        server.start();
        server.addUser("alice", "pw-alice");
        server.addUser("bob", "pw-bob");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new FennolorAboardSDK();
        // Each callback is kept as result and message joined by ":", so a logout with an empty
        // message reads "logoutSucceed:".
        sdk.init(game, (result, msg) -> heard.add(result + ":" + msg));
        // Init talks to the server over HTTP, so tests start only once isInit turns true.
        await(sdk::isInit);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Checks the condition first, so a condition already true returns without running the looper.
     * Otherwise each round runs queued main-thread work and sleeps 10 ms, failing with "timed out"
     * after 10 seconds.
     */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, for steps that must not lead anywhere. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        // Waits on the clock alone, so the looper runs for about 500 ms. That is under await's
        // 10-second limit, so it never times out.
        await(() -> System.currentTimeMillis() > end);
    }

    protected ZLLoginNewActivity openLoginScreen() {
        sdk.login();
        return Robolectric.buildActivity(ZLLoginNewActivity.class, nextStarted(game, ZLLoginNewActivity.class, false)).setup().get();
    }

    protected static void type(Activity activity, String id, String text) {
        ((EditText) activity.findViewById(FennoLorSDK.getResourceId(id))).setText(text);
    }

    protected static void click(Activity activity, String id) {
        activity.findViewById(FennoLorSDK.getResourceId(id)).performClick();
    }

    /** Logs in with a password on a new login screen and waits for the game to hear it. */
    protected String passwordLogin(String name, String password) throws InterruptedException {
        ZLLoginNewActivity screen = openLoginScreen();
        type(screen, "edit_username", name);
        type(screen, "edit_password", password);
        // Counting the entries before the click lets the wait end on the reply to this login, not
        // on earlier callbacks such as init.
        int before = heard.size();
        click(screen, "button_login");
        await(() -> heard.size() > before);
        return heard.get(heard.size() - 1);
    }

    /** The user signs in on the platform stand-in that the activity started, which gets the result back. */
    protected static Intent signIn(Activity from, String account) {
        Intent started = nextStarted(from, SignInStandIn.class, true);
        SignInStandIn signIn = Robolectric.buildActivity(SignInStandIn.class, started).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(account);
        layout.getChildAt(1).performClick();
        // Hands the sign-in screen's result code and intent to the starting activity, as Android
        // would on return.
        shadowOf(from).receiveResult(started, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return shadowOf(signIn).getResultIntent();
    }

    /** The next activity of that class that was started (for a result), skipping others. */
    protected static Intent nextStarted(Activity from, Class<?> cls, boolean forResult) {
        // Pops started intents until one names the class. Any passed over are consumed, so later
        // calls cannot see them. For results, the peek keeps .intent from being read on an empty
        // queue. Returns null when none matches.
        for (Intent intent; (intent = forResult ? (shadowOf(from).peekNextStartedActivityForResult() == null ? null
                : shadowOf(from).getNextStartedActivityForResult().intent) : shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A latest dialog that is no longer showing counts as none.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String string(String name) {
        return FennoLorSDK.getResourceString(name);
    }
}
