/*
 * Hosts the Unity player: it loads the native library, forwards lifecycle, activity-result and
 * permission callbacks to static CInterface methods, and starts Adjust tracking when the manifest
 * holds an adjustToken. onCreate blocks all key, touch and generic motion input, and only
 * InitFinish opens the gate, so the game ignores the user until InitFinish is called. A default
 * uncaught-exception handler is installed that passes each crash to the handler that was the
 * default before it.
 */
package com.fennolor.yj;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.unity3d.player.UnityPlayerActivity;
import com.fennolor.sdk.CInterface.CInterface;

public class YZFActivity extends UnityPlayerActivity {
    private static final String TAG = "ZLSDK_ENG_Application";
    /**
     * Every input override reads this gate, and it becomes true only through InitFinish.
     */
    protected boolean bEnableInput = false;
    static {
        // Runs once when the class is initialised, so the native library is loaded before any
        // instance's onCreate; if the library is missing, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("AngelicaMobile");
    }


    protected CInterface uniInterface =null;


    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        // Cleared before super.onCreate so that input arriving while the Unity player sets up is
        // already blocked.
        bEnableInput = false;
        super.onCreate(savedInstanceState);
        // The handler is constructed before it is installed, so its previous field captures the
        // default that was in place until now, not the new handler itself.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        // The instance is kept in uniInterface, but every later call in this class goes through
        // CInterface's static methods.
        uniInterface = new CInterface(YZFActivity.this);
        CInterface.SetDebug(true);
        CInterface.init(0,"");
        CInterface.onCreate(savedInstanceState);


        // adjust start
        try {
            // GET_META_DATA is needed for metaData to be filled; with no meta-data entries
            // metaData is null, getString throws, and the catch below handles it.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            String adjustToken = applicationInfo.metaData.getString("adjustToken");
            String adjustModel = applicationInfo.metaData.getString("adjustModel");
            // An absent or empty token skips the whole Adjust setup, and the rest of onCreate
            // carries on unaffected.
            if (adjustToken == null || TextUtils.isEmpty(adjustToken)){
                Log.e(TAG, "读取adjustToken错误！不 使用adjust数据上报功能！");
            } else {
                String adjustEnvironment = null;
                // matches treats its argument as a regular expression that must cover the whole
                // string, so only exactly "sandbox" picks the sandbox environment; "Sandbox",
                // "sandbox-test" or a missing value all select production.
                if (adjustModel != null && adjustModel.matches("sandbox")) {
                    adjustEnvironment = AdjustConfig.ENVIRONMENT_SANDBOX;
                } else adjustEnvironment = AdjustConfig.ENVIRONMENT_PRODUCTION;

                AdjustConfig config = new AdjustConfig(this, adjustToken, adjustEnvironment);

                // change the log level
                config.setLogLevel(LogLevel.VERBOSE);
                // set Listener for Attribution change delegate
                config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                    // Every listener registered on this config only writes to the debug log, and
                    // none feeds data back into the game.
                    @Override
                    public void onAttributionChanged(AdjustAttribution attribution) {
                        // called when your attribution data changes.
                        Log.d(TAG, "adjust Attribution callback called!");
                        Log.d(TAG, "adjust Attribution: " + attribution.toString());
                    }
                });
                // set delegate for Event Tracking succeeded
                config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
                    @Override
                    public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                        // called when adjust has successfully tracked an event.
                        // adjust provides you with the event success data
                        Log.d(TAG, "adjust Event success callback called!");
                        Log.d(TAG, "adjust Event success data: " + eventSuccessResponseData.toString());
                    }
                });
                // set Delegate for Event Tracking failed:
                config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
                    @Override
                    public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
                        // called when adjust has failed to track an event.
                        // adjust provides you with the event failure data
                        Log.d(TAG, "adjust Event failure callback called!");
                        Log.d(TAG, "adjust Event failure data: " + eventFailureResponseData.toString());
                    }
                });
                // set Delegate for Session Tracking succeeded:
                config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                    @Override
                    public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                        // called when adjust has successfully tracked a session.
                        // adjust provides you with the session success data.
                        Log.d(TAG, "adjust Session success callback called!");
                        Log.d(TAG, "adjust Session success data: " + sessionSuccessResponseData.toString());
                    }
                });
                // set Delegate for Session Tracking failed:
                config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
                    @Override
                    public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                        // called when adjust has failed to track a session
                        // adjust provides you with the session failure data.
                        Log.d(TAG, "adjust Session failure callback called!");
                        Log.d(TAG, "adjust Session failure data: " + sessionFailureResponseData.toString());
                    }
                });
                // set Delegate for Deferred Deep Linking:
                config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
                    @Override
                    public boolean launchReceivedDeeplink(Uri deeplink) {
                        // called when a deferred deep link is received
                        // returning true lets the deep link be launched
                        Log.d(TAG, "adjust Deferred deep link callback called!");
                        Log.d(TAG, "adjust Deep link URL: " + deeplink);
                        return true;
                    }
                });
                // Lets Adjust keep sending tracked data while the app is in the background.
                config.setSendInBackground(true);

                // Starts the SDK with the finished config, so every listener and option has to be
                // set before this call.
                Adjust.onCreate(config);
            }
        } catch (Exception e) {
            // Any failure in the block, such as missing application info or a missing meta-data
            // bundle, lands here; it only leaves Adjust off, and the activity keeps running.
            Log.e(TAG, "sdk初始化失败，读取adjustToken错误！");
            Toast.makeText(getApplicationContext(), "sdk初始化失败，读取adjustToken错误！", Toast.LENGTH_SHORT).show();
        }
        // adjust end

    }


    /**
     * Each lifecycle override calls super first and then forwards the same event to CInterface.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        CInterface.onRestart();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        CInterface.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        CInterface.onPause();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        CInterface.onStop();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        CInterface.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unchanged, whatever its request code.
        CInterface.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the superclass handles a new intent; CInterface is not told about it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * A non-static inner class, so each instance also holds a reference to the enclosing activity.
     */
    public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Context con_;
        /** The handler this one replaces, which still ends the process and reports the crash. */
        private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        public UncaughtExceptionHandler(Context con) {
            this.con_ = con;
            // Logs the context's string form under an empty tag.
            Log.i("", con_.toString());
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // When no handler was installed before this one, nothing further is done with the
            // exception.
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * Opens the input gate; nothing in this class calls it, and no method closes the gate again.
     */
    public void InitFinish() {
        bEnableInput = true;
    }
    /**
     * Returning true marks the event as consumed, so while the gate is closed neither Unity nor
     * the default Activity handling sees it; the overrides below repeat the same check.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!bEnableInput)
        {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!bEnableInput)
        {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!bEnableInput)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!bEnableInput)
        {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!bEnableInput)
        {
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (!bEnableInput)
        {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * TargetApi only marks the method for API level M; results go straight to CInterface, and
     * super is not called.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        CInterface.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
