/*
 * Shows a window that wakes the screen over the lock screen and closes itself on the first touch
 * or after 5000 ms, whichever comes first. sInstance holds the live activity between onCreate and
 * onDestroy.
 */
package com.zalrebex.wisp;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalrebex.zangi.core.util.NamedTimer;

import java.util.TimerTask;

public class WakeUpActivity extends Activity {

    public static String TAG = WakeUpActivity.class.getSimpleName();
    public static WakeUpActivity sInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let key input and touches outside the window reach
        // windows behind it. The other flags turn the screen on, keep it on, and show the window
        // over or dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        };
        // Scheduled 5000 ms ahead and never cancelled, so if a touch finishes the activity first,
        // the task still calls finish later.
        new NamedTimer("WakeUpActivity close timer").schedule(task, 5000);
    }

    @Override
    protected void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }
}
