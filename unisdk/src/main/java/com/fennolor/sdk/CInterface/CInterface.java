/*
 * Static fields tie the game activity's calls together. The constructor stores the activity, and
 * init builds a new FennolorAboardSDK and inits it with that activity and a callback that only
 * logs each result. Resume and pause go to Adjust, and activity results go to the SDK that init
 * made. The other lifecycle calls only log.
 */
package com.fennolor.sdk.CInterface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.fennolor.sdk.core.open.SDKInterface;
import com.fennolor.sdk.core.util.LogUtil;
import com.fennolor.unisdk.FennolorAboardSDK;

/**
 * The game's side of the unisdk: creates the channel SDK, inits it with the game activity and
 * passes the activity's lifecycle on.
 */
public class CInterface {
	private static final String TAG = "CInterface";
	/**
	 * Only the constructor sets this, so construct a CInterface before calling init; otherwise
	 * init passes null.
	 */
	private static Activity mActivity;
	private static FennolorAboardSDK mSDK;

	public CInterface(Activity activity) {
		mActivity = activity;
	}

	/** The SDK object that init created, for the game's calls. */
	public static FennolorAboardSDK getSDK() {
		return mSDK;
	}

	public static void SetDebug(boolean debug) {
		LogUtil.debug = debug;
	}

	public static void init(int type, String param) {
		// Each call replaces mSDK with a fresh object, so a second init drops the first SDK.
		mSDK = new FennolorAboardSDK();
		mSDK.init(mActivity, new SDKInterface.CompleteCallBack() {
			@Override
			public void onComplete(String result, String msg) {
				LogUtil.i(TAG, "sdk " + result + ": " + msg);
			}
		});
	}

	public static void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate");
	}

	public static void onRestart() {
		LogUtil.d(TAG, "onRestart");
	}

	public static void onResume() {
		Adjust.onResume();
	}

	public static void onPause() {
		Adjust.onPause();
	}

	public static void onStop() {
		LogUtil.d(TAG, "onStop");
	}

	public static void onDestroy() {
		LogUtil.d(TAG, "onDestroy");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before init are dropped. The SDK gets a null callback, so nothing is
		// reported back from here.
		if (mSDK != null) {
			mSDK.onActivityResult(requestCode, resultCode, data, null);
		}
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		LogUtil.d(TAG, "onRequestPermissionsResult " + requestCode);
	}
}
