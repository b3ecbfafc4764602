/*
 * Acts as a short-lived entry screen that, on API 26 and above, makes sure eight runtime
 * permissions have been asked for before handing off to YZFActivity; below API 26 it hands off at
 * once. Every hand-off starts YZFActivity and finishes this activity. After a permission request,
 * the result callback hands off whatever the user chose, so a refusal does not stop the game from
 * starting.
 */
package com.fennolor.yj;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class YZFActivity2 extends Activity 
{

	public static final String TAG = "Unity";
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // The threshold is API 26, so every older version skips the permission check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	checkAndRequestPermission();
        }
        else
        {
            StartMainActivity();
        }
	}
	
    protected void checkAndRequestPermission() 
    {
        int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
        int permissionCheck3 = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        int permissionCheck4 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int permissionCheck5 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheck6 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheck7 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
        int permissionCheck8 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        // checkSelfPermission returns either granted or denied, so requiring that none is denied
        // means all eight are already granted.
        if (permissionCheck1 != PackageManager.PERMISSION_DENIED
        	 && permissionCheck2 != PackageManager.PERMISSION_DENIED
        	 && permissionCheck3 != PackageManager.PERMISSION_DENIED
        	 && permissionCheck4 != PackageManager.PERMISSION_DENIED
        	 && permissionCheck5 != PackageManager.PERMISSION_DENIED
        	 && permissionCheck6 != PackageManager.PERMISSION_DENIED
        	 && permissionCheck7 != PackageManager.PERMISSION_DENIED
        	 && permissionCheck8 != PackageManager.PERMISSION_DENIED)
        {
        	Log.i("VietUnityPlayer", "not requestPermissions");
        	StartMainActivity();
        }
        else
        {
        	Log.i("VietUnityPlayer", "requestPermissions");
        	// All eight are requested again even when only one is missing; the system prompts only
        	// for those not yet granted.
        	String[] permissions = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO, 
        			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE };
        	// Request code 1 is never checked when the result arrives.
        	super.requestPermissions(permissions, 1);
        }
    }

    @Override
    protected void onResume()
    {
        // Forces landscape on every resume, before the superclass's onResume runs.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        super.onResume();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) 
	{
		Log.i("Permissions", "Permissions result");
		StartMainActivity();
	}
  
    private void StartMainActivity()
    {
        Intent intent = new Intent(this, YZFActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so pressing Back in the game does not return to it.
        finish();
    }
}
