/*
 * Fills the drawer with the user's name and number on each resume and rewrites the balance line
 * after each "com.zalrebex.wisp.GET_BALANCE_REQUEST" broadcast. The receiver is registered in
 * onResume and unregistered in onPause, so requests are heard only while the fragment is resumed.
 * Each broadcast starts an AsyncTask that asks NetworkService for the balance in doInBackground
 * and writes the text in onPostExecute, on the main thread.
 */
package com.zalrebex.wisp.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.settings.more.settings.MyAccountFragment;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.messaging.service.ProfileManager;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The home screen's drawer: the account (its tap opens My account) and the balance, fetched from the service
 * on each com.zalrebex.wisp.GET_BALANCE_REQUEST (the drawer's opening, a purchase).
 */
public class HomeDrawerFragment extends BaseScreenFragment {
    private static final String TAG = HomeDrawerFragment.class.getCanonicalName();

    private TextView nameText;
    private TextView numberText;
    private TextView balanceText;

    /**
     * Starts a new fetch for every broadcast; no balance is kept between requests, and a failed
     * fetch leaves the previous text on screen.
     */
    private final BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AsyncTask<Void, Void, ServiceResult<ZangiUserBalance>>() {
                @Override
                protected ServiceResult<ZangiUserBalance> doInBackground(Void... params) {
                    // Runs off the main thread; the result is only touched in onPostExecute.
                    return NetworkService.getInstance().getUserBalance(true);
                }

                @Override
                protected void onPostExecute(ServiceResult<ZangiUserBalance> result) {
                    // A null result, a result that is not ok, a missing body and a view that was
                    // never created are all logged and skipped; the log message carries an empty
                    // string when result itself is null.
                    if (result == null || !result.isOk() || result.getBody() == null || balanceText == null) {
                        Logger.error(TAG, "no balance " + (result == null ? "" : result.getMessage()));
                        return;
                    }
                    // The drawer_balance string is formatted with the balance as its first
                    // argument and the currency as its second.
                    balanceText.setText(getString(R.string.drawer_balance, result.getBody().balance, result.getBody().currency));
                }
            }.execute();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_drawer, container, false);
        nameText = (TextView) rootView.findViewById(R.id.drawer_name);
        numberText = (TextView) rootView.findViewById(R.id.drawer_number);
        balanceText = (TextView) rootView.findViewById(R.id.drawer_balance);
        rootView.findViewById(R.id.drawer_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up drawer_layout in the host activity's layout, so this fragment expects
                // to sit inside a DrawerLayout with that id; the drawer is closed before the
                // account screen is shown.
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawer.closeDrawers();
                getScreenService().show(MyAccountFragment.class);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The number is read from configuration with an empty default, then formatted and shown
        // with a leading "+".
        String number = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        // The profile's name, or the your_name string when ProfileManager gives the default.
        nameText.setText(ProfileManager.getNameOrDefault(getProfileService().getCurrentProfile(), getString(R.string.your_name)));
        numberText.setText("+" + ScreenUtils.formatNumber(number));
        // Must stay paired with the unregister call in onPause: unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().registerReceiver(balanceReceiver, new IntentFilter("com.zalrebex.wisp.GET_BALANCE_REQUEST"));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(balanceReceiver);
        super.onPause();
    }
}
