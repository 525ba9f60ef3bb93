package com.zalrebex.wisp.screens.sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The chat settings opened from the chat list: whether the user's typing, read receipts and online
 * status are sent, kept as the storage settings the messaging service reads.
 */
public class SettingsFragment extends BaseScreenFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    public SettingsFragment() {
        setScreenTag(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chat_settings_fragment, container, false);
        bind((CheckBox) root.findViewById(R.id.show_typing_checkbox), "SHOW_TYPING");
        bind((CheckBox) root.findViewById(R.id.show_seen_checkbox), "SHOW_SEEN");
        bind((CheckBox) root.findViewById(R.id.show_online_status_checkbox), "SHOW_ONLINE_STATUS");
        return root;
    }

    /**
     * The box shows the setting (on unless set off) and stores each change; a change of the online
     * status is sent at once.
     */
    private void bind(CheckBox box, final String key) {
        // The online status setting falls back to the configuration's, as the messaging service reads it.
        boolean defaultValue = !"SHOW_ONLINE_STATUS".equals(key) || getConfigurationService().getBoolean(key, true);
        box.setChecked(getStorageService().getBoolSetting(key, defaultValue));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.d(TAG, key + " = " + isChecked);
                getStorageService().saveSetting(key, String.valueOf(isChecked));
                if ("SHOW_ONLINE_STATUS".equals(key)) {
                    getMessagingService().sendOnlineStatus();
                }
            }
        });
    }
}
