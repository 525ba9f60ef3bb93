/*
 * Shows the stored referral code when the fragment opens. Done trims the field, stores it, hides
 * the keyboard and closes the hosting activity. Leaving any other way stores nothing.
 */
package com.zalrebex.wisp.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.util.AppConstants;

/**
 * Where the user enters the referral code that a friend gave; it is kept for the next registration.
 */
public class ReferralCodeFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.referral_code_fragment, container, false);
        final EditText codeEdit = (EditText) rootView.findViewById(R.id.referral_code_edit);
        // The field is empty when no code has been stored yet.
        codeEdit.setText(getConfigurationService().getString(AppConstants.PREFS_REFERRAL_CODE_KEY, ""));
        rootView.findViewById(R.id.referral_code_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field stores an empty string, replacing any earlier code.
                getConfigurationService().putString(AppConstants.PREFS_REFERRAL_CODE_KEY, codeEdit.getText().toString().trim());
                hideKeyboard(codeEdit);
                // This closes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
        return rootView;
    }
}
