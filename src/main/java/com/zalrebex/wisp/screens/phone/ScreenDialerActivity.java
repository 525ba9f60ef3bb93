/*
 * Builds the number pad when the screen is created and wires three kinds of click. Each of the
 * twelve key buttons inserts its text at the cursor, the delete key removes the character before
 * the cursor, and the call key trims the field and hands it to makeCall. The screen closes only
 * when makeCall accepts the number.
 */
package com.zalrebex.wisp.screens.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The number pad: digits typed or tapped into the number field, a key to delete the last one, and
 * a call button that calls the number. Opened from the recent-calls tab's button and when coming
 * back from a call (the FROM_CALL_ACTIVITY setting, cleared here).
 */
public class ScreenDialerActivity extends AbstractZangiActivity {

    private static final String TAG = ScreenDialerActivity.class.getCanonicalName();
    /**
     * The array's order is the order the buttons are added to the grid, and each entry is both the
     * button's label and the text it inserts.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    private EditText numberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dialer);
        // Reset as soon as the pad is created, whatever opened it.
        getConfigurationService().putBoolean("FROM_CALL_ACTIVITY", false, true);

        numberField = (EditText) findViewById(R.id.dialer_number);
        GridLayout keys = (GridLayout) findViewById(R.id.dialer_keys);
        for (final String key : KEYS) {
            Button button = new Button(this);
            button.setText(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getSelectionStart is -1 when the field has no cursor, so the key then goes
                    // at the end; otherwise it goes in at the cursor, e.g. "12|34" plus "5" gives
                    // "12534".
                    numberField.getText().insert(numberField.getSelectionStart() < 0 ? numberField.length()
                            : numberField.getSelectionStart(), key);
                }
            });
            keys.addView(button);
        }

        findViewById(R.id.dialer_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At position 0 there is no character before the cursor, so nothing is deleted.
                int end = numberField.getSelectionStart() < 0 ? numberField.length() : numberField.getSelectionStart();
                if (end > 0) {
                    numberField.getText().delete(end - 1, end);
                }
            }
        });

        findViewById(R.id.dialer_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberField.getText().toString().trim();
                Logger.d(TAG, "call from the number pad " + number);
                // When makeCall reports false, the pad stays open with the number kept for another
                // try.
                if (makeCall(number)) {
                    finish();
                }
            }
        });
    }
}
