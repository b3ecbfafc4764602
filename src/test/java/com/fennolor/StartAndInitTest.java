/*
 * Checks the game's launch path. The launcher activity requests permissions and hands off to the
 * game activity, which inits the SDK, picks its mode from adjustModel meta-data, gates input,
 * keeps a crash handler and logs its lifecycle. Further tests cover the SDK's own init with its
 * fallback server address, logout and config getters. Tests read Robolectric's logs and started
 * intents and the callbacks SdkTestBase records in heard. The tests that change process-wide
 * state, the default crash handler and the manifest meta-data, put it back in finally blocks.
 */
package com.fennolor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fennolor.sdk.CInterface.CInterface;
import com.fennolor.sdk.core.open.SDKInterface;
import com.fennolor.stubs.AccountServer;
import com.fennolor.unisdk.FennolorAboardSDK;
import com.fennolor.yj.YZFActivity;
import com.fennolor.yj.YZFActivity2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndInitTest extends SdkTestBase {
    /**
     * The eight permissions handed back in the denied result. The launcher's request is checked to
     * hold the same count.
     */
    private static final String[] PERMISSIONS = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE };

    @Test
    public void launcherAsksForDeniedPermissionsThenOpensTheGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        YZFActivity2 launcher = Robolectric.buildActivity(YZFActivity2.class).setup().get();
        assertEquals(8, shadowOf(launcher).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launcher.getRequestedOrientation());
        assertFalse(launcher.isFinishing());
        // Drops one started intent, if any, so the next read gets the one the permission result
        // starts.
        shadowOf(launcher).getNextStartedActivity();

        // A denial still starts the game activity and finishes the launcher.
        launcher.onRequestPermissionsResult(1, PERMISSIONS, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(YZFActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        YZFActivity2 granted = Robolectric.buildActivity(YZFActivity2.class).setup().get();
        // With all eight granted there is no request, and the game starts at once.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(YZFActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameActivityInitsTheSdkStartsAdjustAndGatesInput() throws Exception {
        ShadowLog.clear();
        ActivityController<YZFActivity> controller = Robolectric.buildActivity(YZFActivity.class).setup();
        YZFActivity activity = controller.get();
        assertTrue(CInterface.getSDK().getActivity() == activity);
        await(() -> CInterface.getSDK().isInit());
        // The sandbox mode follows the adjustModel meta-data, which the meta-data test puts back
        // to "sandbox".
        assertTrue(ShadowLog.getLogsForTag("Adjust").toString().contains("SANDBOX"));

        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Before InitFinish, key, touch and generic motion events are all reported as consumed.
        // After it, key and generic motion events pass through.
        assertTrue(activity.dispatchKeyEvent(key));
        assertTrue(activity.dispatchTouchEvent(touch));
        assertTrue(activity.onGenericMotionEvent(touch));
        activity.InitFinish();
        assertFalse(activity.dispatchKeyEvent(key));
        assertFalse(activity.onGenericMotionEvent(touch));

        Intent share = new Intent(Intent.ACTION_SEND);
        activity.startActivityForResult(share, 42);
        // RESULT_OK is -1, which is why the log check expects "activity result 42: -1".
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(5, new String[0], new int[0]);
        controller.pause().stop().restart().destroy();
        String logs = ShadowLog.getLogsForTag("CInterface").toString() + ShadowLog.getLogsForTag("fennolor");
        for (String step : new String[] { "onCreate", "onRequestPermissionsResult 5", "onStop", "onRestart", "onDestroy", "activity result 42: -1" }) {
            assertTrue(step, logs.contains(step));
        }
    }

    @Test
    public void aCrashInAnyThreadStillReachesTheHandlerBeforeTheGames() throws Exception {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reported = new ArrayList<Throwable>();
        // This handler is installed before the game activity is created. The worker's exception
        // must still reach it, whatever the activity does with the handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reported.add(ex));
        try {
            Robolectric.buildActivity(YZFActivity.class).setup();
            Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); });
            worker.start();
            // The handler runs on the failing thread before that thread ends, so after join the
            // report is in the list.
            worker.join();
            assertEquals("worker failed", reported.get(0).getMessage());
        } finally {
            // Restores the handler so later tests in the same JVM do not record into this list.
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void adjustModeAndMissingTokenFollowTheManifest() throws Exception {
        // This is the application info that Robolectric's package manager gives the app. Its
        // metaData bundle is the manifest meta-data the activity reads, and it is changed in place
        // here.
        ApplicationInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        Bundle metaData = app.metaData;
        try {
            ShadowLog.clear();
            metaData.putString("adjustModel", "live");
            Robolectric.buildActivity(YZFActivity.class).setup();
            assertTrue(ShadowLog.getLogsForTag("Adjust").toString().contains("PRODUCTION"));

            ShadowLog.clear();
            // Without adjustToken the problem is only logged. With no meta-data at all, it is also
            // shown as a toast.
            metaData.remove("adjustToken");
            Robolectric.buildActivity(YZFActivity.class).setup();
            assertTrue(ShadowLog.getLogsForTag("ZLSDK_ENG_Application").toString().contains("adjustToken"));
            assertNull(toast());

            app.metaData = null;
            Robolectric.buildActivity(YZFActivity.class).setup();
            assertTrue(toast().contains("adjustToken"));
        } finally {
            // The same bundle was changed in place, so restoring it also means writing back the
            // removed token and the original mode.
            app.metaData = metaData;
            metaData.putString("adjustToken", "fnl2y8jq4k0w");
            metaData.putString("adjustModel", "sandbox");
        }
    }

    @Test
    public void initIsHeardOnceAndFallsBackToTheBackUpUrl() throws Exception {
        assertEquals(1, heard.size());
        assertEquals("initSucceed:sdk init success info", heard.get(0));
        server.stop();

        // Only port 18081 answers now, so this init can succeed only through the second address
        // the SDK tries.
        server = new AccountServer(18081, "10086");
        server.start();
        FennolorAboardSDK backUp = new FennolorAboardSDK();
        List<String> backUpHeard = new ArrayList<String>();
        backUp.init(game, (result, msg) -> backUpHeard.add(result));
        await(backUp::isInit);
        assertEquals(1, backUpHeard.size());
        server.stop();

        FennolorAboardSDK neither = new FennolorAboardSDK();
        // With neither port answering, any call of the callback throws through fail().
        neither.init(game, (result, msg) -> fail());
        settle();
        assertFalse(neither.isInit());

        // The first URL is back: the next init moves round to it.
        server = new AccountServer(18080, "10086");
        server.start();
        FennolorAboardSDK again = new FennolorAboardSDK();
        // A null callback is accepted here; only isInit is waited on.
        again.init(game, null);
        await(again::isInit);
    }

    private static void fail() {
        throw new AssertionError("init reported");
    }

    @Test
    public void logoutIsHeard() {
        sdk.logout();
        // The message is empty, so the joined entry ends at the colon.
        assertEquals("logoutSucceed:", heard.get(heard.size() - 1));
    }

    @Test
    public void gettersAnswerFromTheConfig() {
        HashMap<String, String> request = new HashMap<String, String>();
        assertEquals("fennolor", sdk.customAction("getChannelType", request, null));
        assertEquals("10086", sdk.customAction("getAppId", request, null));
        assertEquals("7", sdk.customAction("getChannelID", request, null));
        assertEquals("10086", sdk.getChannelAppid());
        assertEquals("", sdk.getPayInfo("any"));
        // The host URL points at the same port that startSdk's server listens on.
        assertEquals("http://127.0.0.1:18080/usercenter", sdk.customAction("server_host_url", request, null));
        List<String> answered = new ArrayList<String>();
        SDKInterface.CustomActionCallBack cb = (action, params) -> answered.add(action);
        assertEquals("", sdk.customAction("noSuchAction", request, cb));
        // The unknown action returns "" and calls the callback with "onUnhandledAction" as its
        // action, not the name asked for.
        assertEquals("[onUnhandledAction]", answered.toString());
    }
}
