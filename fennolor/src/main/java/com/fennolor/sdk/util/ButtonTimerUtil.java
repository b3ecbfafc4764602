/*
 * Shows a per-second countdown on one Button at a time. The button, handler, runnable and
 * remaining count live in static fields, so only one countdown exists in the whole process.
 * startTimer cancels any running countdown, then posts a runnable that redraws the button and
 * reschedules itself each second until the count drops below zero; stopTimer then restores the
 * button.
 */
package com.fennolor.sdk.util;

import android.os.Handler;
import android.widget.Button;

public class ButtonTimerUtil {

	private static final String TAG = ButtonTimerUtil.class.getSimpleName();
	private static Handler mHander ;
	private static Runnable mTimer;
	private static Button curButton ;
	private static String   endStr ;
	/**
	 * The value -1 means no countdown; the runnable finishes once the count is below zero.
	 */
	private static int mtimers = -1 ;

	public static boolean timer_running_flag = false ;

	/**
	 *
	 * @param fixBtn 需要控制的button
	 * @param times  需要loop的时间
	 * @param timeString  倒计时显示时间后面的文字
	 */
	public static void startTimer(final Button fixBtn, int times , final String timeString , final String finshStr )
	{
		// Re-enables any earlier button and sets its finish text before the new button takes over
		// the shared fields.
		stopTimer();
		mtimers = times ;
		// A no-argument Handler binds to the calling thread's Looper, so this must be called on a
		// thread that has one, normally the UI thread.
		mHander = new Handler();
		curButton = fixBtn ;
		endStr =  finshStr ;
		mTimer = new Runnable() {

			@Override
			public void run() {
				// With times 3, the button shows 3, 2, 1 and 0 a second apart; the fifth run,
				// about four seconds after the start, shows the finish text.
				if( mtimers >= 0 ){
					fixBtn.setEnabled(false);
					fixBtn.setText( String.valueOf( mtimers ) + " " + timeString );
					mtimers -- ;
					mHander.postDelayed(mTimer, 1000);
					LogUtil.LogD("cur left time: " + mtimers );
				}else{
					mtimers = -1 ;
					fixBtn.setEnabled(true);
					fixBtn.setText(finshStr);
					stopTimer();
				}
			}
		} ;
		fixBtn.setText(String.valueOf(mtimers) + " " + timeString  );
		mHander.postDelayed(mTimer, 0);
		timer_running_flag = true ;
	}


	public static void stopTimer()
	{
		if( null != mHander )
		{
			mHander.removeCallbacks(mTimer);
			mHander = null ;
		}
		if ( null != mTimer )
			mTimer = null ;
		if( null != curButton ){
			curButton.setEnabled(true);
			curButton.setText(endStr);
		}
		mtimers = -1 ;
		timer_running_flag = false ;
	}
}
