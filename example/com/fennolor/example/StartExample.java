/*
 * Runs the SDK start-up under Robolectric and prints what happened at each step. It starts a local
 * AccountServer and builds YZFActivity2. It grants every permission that activity asked for, then
 * builds the activity it started using the same intent. It then pumps the main looper until the
 * SDK reports init or ten seconds pass. The finally block stops the server whichever step throws.
 */
package com.fennolor.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fennolor.sdk.CInterface.CInterface;
import com.fennolor.stubs.AccountServer;
import com.fennolor.yj.YZFActivity;
import com.fennolor.yj.YZFActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app. It runs the account-server stand-in, launches YZFActivity2,
 * answers its permission request, lets it open YZFActivity and prints the SDK's init result.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer(18080, "10086");
        server.start();
        try {
            Activity launcher = Robolectric.buildActivity(YZFActivity2.class).setup().get();
            String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
            System.out.println("YZFActivity2 asks for " + asked.length + " permissions; the user allows them");
            // A new int array holds only zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every requested permission reads as granted.
            int[] granted = new int[asked.length];
            shadowOf(launcher).grantPermissions(asked);
            // The result is handed straight to the activity with request code 1 and the
            // all-granted array.
            launcher.onRequestPermissionsResult(1, asked, granted);
            // This is null when the activity started nothing, and then the next line throws.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            System.out.println("YZFActivity2 opens " + next.getComponent().getShortClassName() + ", finishing: " + launcher.isFinishing());

            // Building YZFActivity from the captured intent keeps whatever extras YZFActivity2 put
            // in it.
            Robolectric.buildActivity(YZFActivity.class, next).setup();
            long deadline = System.currentTimeMillis() + 10000;
            // Replies from HttpUtil are posted to the main looper, which under Robolectric only
            // runs when idled. Each turn therefore idles it, then sleeps 10 ms to let the network
            // thread progress, for at most about 1000 turns.
            while (!CInterface.getSDK().isInit() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("SDK init " + (CInterface.getSDK().isInit() ? "succeeded" : "did not finish")
                    + ", channel " + CInterface.getSDK().getChannelName() + " " + CInterface.getSDK().getChannelId());
        } finally {
            server.stop();
        }
    }
}
