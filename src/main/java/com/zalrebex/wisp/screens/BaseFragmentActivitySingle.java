package com.zalrebex.wisp.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.core.util.Logger;

/**
 * An activity that hosts one fragment screen: the class named by the intent's
 * ScreenService.EXTRA_SCREEN_CLASS, with the intent's extras as its arguments.
 */
public class BaseFragmentActivitySingle extends AbstractZangiActivity {
    private static final String TAG = BaseFragmentActivitySingle.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> screen = (Class<?>) getIntent().getSerializableExtra(ScreenService.EXTRA_SCREEN_CLASS);
        if (screen == null) {
            Logger.e(TAG, "no screen to show");
            finish();
            return;
        }
        // after a re-creation the fragment manager brings the fragment back itself
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, screen.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, screen.getCanonicalName())
                    .commit();
        }
    }
}
