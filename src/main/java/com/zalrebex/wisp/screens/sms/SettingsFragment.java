package com.zalrebex.wisp.screens.sms;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * The chat settings opened from the chat list, kept where the code reads them: whether the user's
 * typing, read receipts and online status are sent and on which side the chat's conversation list
 * opens (storage settings), whether the quick chat pops up, whether a message to another chat
 * sounds, and the app's language (configuration).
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
        bind((CheckBox) root.findViewById(R.id.chat_list_left_checkbox), AppConstants.switchToLeftKey);
        bindConfiguration((CheckBox) root.findViewById(R.id.quick_chat_checkbox), AppConstants.quickChatEnableKey, true);
        bindConfiguration((CheckBox) root.findViewById(R.id.chat_sound_checkbox), AppConstants.chatSettingsSoundKey, false);
        bindLanguage((Spinner) root.findViewById(R.id.language_spinner));
        return root;
    }

    /**
     * The box shows the setting (on unless set off; the chat list's side off unless set on) and
     * stores each change; a change of the online status is sent at once.
     */
    private void bind(CheckBox box, final String key) {
        // The online status setting falls back to the configuration's, as the messaging service reads it.
        boolean defaultValue = !AppConstants.switchToLeftKey.equals(key)
                && (!"SHOW_ONLINE_STATUS".equals(key) || getConfigurationService().getBoolean(key, true));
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

    private void bindConfiguration(CheckBox box, final String key, boolean defaultValue) {
        box.setChecked(getConfigurationService().getBoolean(key, defaultValue));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.d(TAG, key + " = " + isChecked);
                getConfigurationService().putBoolean(key, isChecked, true);
            }
        });
    }

    /**
     * The language choice: "default" follows the phone. A new choice is stored and applied at once,
     * and the screen is rebuilt in it.
     */
    private void bindLanguage(Spinner spinner) {
        final List<String> codes = Arrays.asList(getResources().getStringArray(R.array.language_codes));
        final String current = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        spinner.setSelection(Math.max(codes.indexOf(current), 0), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String code = codes.get(position);
                if (code.equals(getConfigurationService().getString(AppConstants.languageCodeKey, "default"))) {
                    return;
                }
                Logger.d(TAG, "language = " + code);
                getConfigurationService().putString(AppConstants.languageCodeKey, code, true);
                getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, true, true);
                MainZangiActivity.setLocale(getActivity(), code.equals("default") ? Resources.getSystem().getConfiguration().locale.getLanguage() : code);
                getActivity().recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
