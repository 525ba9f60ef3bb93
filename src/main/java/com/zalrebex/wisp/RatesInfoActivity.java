/*
 * Hosts RatesFragment in R.layout.rate_info_activity, adding it only on a first creation, and
 * closes itself when the back key reaches processKeyDown.
 */
package com.zalrebex.wisp;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalrebex.wisp.screens.settings.RatesFragment;

public class RatesInfoActivity extends AbstractZangiActivity {

    private final String TAG = RatesInfoActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_info_activity);
        // A recreated activity gets its RatesFragment back from the saved state.
        if (savedInstanceState == null) {
            RatesFragment ratesFragment = new RatesFragment();
            // commitAllowingStateLoss skips the saved-state check, and executePendingTransactions
            // runs the add at once, so the fragment is attached before onCreate returns.
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, ratesFragment).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity and returns true; any other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return false;
    }
}
