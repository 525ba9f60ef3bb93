package com.zalrebex.wisp.screens.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.navigation.NavigationAction;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.callback.RegistrationCallback;
import com.zalrebex.zangi.core.database.dao.CountriesDao;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.RegistrationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registration: the user picks a country, enters a number and asks for a verification code by SMS
 * or by a call; then enters the code (an SMS holding it fills it in through SmsListener's PIN
 * broadcast). The service answers a right code with the account's password; the account is then
 * activated with it, the credentials are stored and the home screen opens (or, when started for a
 * result, the result BUNDLE_REGISTRATION_FINISH_RESULT_KEY = SHOW_HOME_SCREEN tells the caller to open
 * it). The step to start at comes in BUNDLE_REGISTRATION_ENUM_KEY: ENTER_USER_ID for the whole
 * registration; ENTER_PASSWORD_SCREEN and RESET_PASSWORD confirm the registered number by a new code,
 * which gives the account a new password.
 */
public class RegistrationActivity extends AppCompatActivity {

    private static final String TAG = RegistrationActivity.class.getCanonicalName();

    /**
     * Where the screen starts.
     */
    public enum RegistrationStep {
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        RESET_PASSWORD
    }

    private final RegistrationService registrationService = new RegistrationServiceImpl();

    private RegistrationStep step;
    private List<Country> countries = new ArrayList<>();

    private Spinner countrySpinner;
    private EditText numberField;
    private EditText codeField;
    private View numberLayout;
    private View codeLayout;
    private View progress;
    private TextView messageView;

    private String phone;
    private String username;
    private String zipCode;
    private String countryName;
    private boolean codeByCall;

    private final BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pin = intent.getStringExtra(AppConstants.pinCodeFromSmsAction);
            Logger.d(TAG, "code from an SMS");
            if (pin != null && codeLayout.getVisibility() == View.VISIBLE) {
                codeField.setText(pin);
                verifyCode();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);

        countrySpinner = (Spinner) findViewById(R.id.registration_country);
        numberField = (EditText) findViewById(R.id.registration_number);
        codeField = (EditText) findViewById(R.id.registration_code);
        numberLayout = findViewById(R.id.registration_number_layout);
        codeLayout = findViewById(R.id.registration_code_layout);
        progress = findViewById(R.id.registration_progress);
        messageView = (TextView) findViewById(R.id.registration_message);

        findViewById(R.id.registration_sms_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode(false);
            }
        });
        findViewById(R.id.registration_call_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode(true);
            }
        });
        findViewById(R.id.registration_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });

        // SmsListener sends the PIN inside the app's package only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pinReceiver, new IntentFilter("com.zalrebex.wisp.pin_from_sms_receiver"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pinReceiver, new IntentFilter("com.zalrebex.wisp.pin_from_sms_receiver"));
        }

        step = (RegistrationStep) getIntent().getSerializableExtra("BUNDLE_REGISTRATION_ENUM_KEY");
        if (step == null) {
            step = RegistrationStep.ENTER_USER_ID;
        }
        Logger.i(TAG, "registration step " + step);

        if (step == RegistrationStep.ENTER_USER_ID) {
            showCountries();
        } else {
            confirmRegisteredNumber();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pinReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back from the code goes back to the number, when the number was entered here
        if (keyCode == KeyEvent.KEYCODE_BACK && step == RegistrationStep.ENTER_USER_ID
                && codeLayout.getVisibility() == View.VISIBLE) {
            showNumberStep();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills the country list and selects the country the service places the user in.
     */
    private void showCountries() {
        countries = new CountriesDao(this).getAll();
        List<String> titles = new ArrayList<>();
        for (Country country : countries) {
            titles.add(country.getTitle() + " (+" + country.getCode() + ")");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);

        registrationService.fetchAccountInfo(new RegistrationCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ServiceResult result) {
                // the user's own choice stays once a number is typed
                if (isFinishing() || result == null || !result.isOk() || numberField.length() > 0) {
                    return;
                }
                Object iso = ((Map) result.getBody()).get("countryCode");
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).getIso().equalsIgnoreCase(String.valueOf(iso))) {
                        countrySpinner.setSelection(i);
                        break;
                    }
                }
            }
        });
    }

    /**
     * The registered account's number, to be confirmed by a code sent by SMS.
     */
    private void confirmRegisteredNumber() {
        ConfigurationService config = App.getInstance().getConfigurationService();
        username = config.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        phone = config.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "");
        zipCode = config.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        countryName = config.getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
        numberLayout.setVisibility(View.GONE);
        sendCode(false);
    }

    private void requestCode(boolean byCall) {
        int position = countrySpinner.getSelectedItemPosition();
        if (position < 0 || position >= countries.size()) {
            messageView.setText(R.string.registration_invalid_number);
            return;
        }
        Country country = countries.get(position);
        String zip = String.valueOf(country.getCode());
        String number = PhoneNumbers.toNumberWithoutPlus(numberField.getText().toString().trim(), zip);
        if (number == null || number.length() <= zip.length() || !number.startsWith(zip)) {
            messageView.setText(R.string.registration_invalid_number);
            return;
        }
        zipCode = zip;
        countryName = country.getTitle();
        username = number;
        phone = number.substring(zip.length());
        sendCode(byCall);
    }

    private void sendCode(final boolean byCall) {
        codeByCall = byCall;
        registrationService.requestSmsCode(phone, username, byCall, new Answer() {
            @Override
            void onOk(ServiceResult result) {
                showCodeStep();
                messageView.setText(getString(R.string.registration_code_sent, "+" + username));
            }
        });
    }

    private void verifyCode() {
        String code = codeField.getText().toString().trim();
        if (code.isEmpty()) {
            return;
        }
        registrationService.verifyCode(phone, code, username, codeByCall, new Answer() {
            @Override
            void onOk(ServiceResult result) {
                activate((String) result.getBody());
            }
        });
    }

    /**
     * Signs in with the password the service gave; on success stores the credentials.
     */
    private void activate(final String password) {
        // activateAccount's pair is the username and its password
        registrationService.activateAccount(username, password, new Answer() {
            @Override
            void onOk(ServiceResult result) {
                registrationService.saveCredentials(new Credentials(username, password), phone, zipCode, countryName,
                        step == RegistrationStep.ENTER_USER_ID);
                // the password of the registration is the generated one (status 1); one confirmed here, asked for
                // from My account, is the user's own, which My account reads through DataManager.getPasswordRecord
                App.getInstance().getStorageService().saveSetting(AppConstants.passwordStatusKey + zipCode + phone,
                        step == RegistrationStep.ENTER_USER_ID ? "1" : "2");
                finishRegistration();
            }
        });
    }

    private void finishRegistration() {
        Logger.i(TAG, "registered " + username);
        Intent result = new Intent();
        result.putExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY", NavigationAction.SHOW_HOME_SCREEN);
        setResult(RESULT_OK, result);
        if (getCallingActivity() == null) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        finish();
    }

    private void showNumberStep() {
        codeField.setText("");
        messageView.setText("");
        codeLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.VISIBLE);
    }

    private void showCodeStep() {
        numberLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the progress while a request runs, and the service's refusal or the lost connection.
     */
    private abstract class Answer implements RegistrationCallback {

        @Override
        public void onStart() {
            progress.setVisibility(View.VISIBLE);
            messageView.setText("");
        }

        @Override
        public void onResult(ServiceResult result) {
            if (isFinishing()) {
                return;
            }
            progress.setVisibility(View.GONE);
            if (result == null) {
                messageView.setText(R.string.registration_no_connection);
            } else if (!result.isOk()) {
                Logger.w(TAG, "refused: " + result.getMessage());
                messageView.setText(result.getMessage());
            } else {
                onOk(result);
            }
        }

        abstract void onOk(ServiceResult result);
    }
}
