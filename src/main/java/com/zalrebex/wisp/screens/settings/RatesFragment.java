/*
 * Has two independent forms: a number's call rate and a country's call and SMS prices. Both share
 * one progress view and one result text. A click checks its input, disables its own button, shows
 * the progress and starts an AsyncTask. The task's onPostExecute re-enables the button and shows
 * either the body or the service's message. onDestroyView cancels both tasks so that no result
 * reaches a destroyed view.
 */
package com.zalrebex.wisp.screens.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;

/**
 * Call rates: the price a minute of a call out to the number typed, with the number's country, and
 * a country's prices of a call minute and an SMS, as the rates service tells them.
 */
public class RatesFragment extends Fragment {
    private static final String TAG = RatesFragment.class.getSimpleName();

    private EditText numberInput;
    private EditText countryInput;
    private Button checkButton;
    private Button countryButton;
    private View progress;
    private TextView resultText;
    /**
     * Holds the last task each button started, so onDestroyView can cancel it.
     */
    private RateTask rateTask;
    private CountryTask countryTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rates_fragment, container, false);
        numberInput = (EditText) root.findViewById(R.id.rates_number);
        checkButton = (Button) root.findViewById(R.id.rates_check);
        progress = root.findViewById(R.id.rates_progress);
        resultText = (TextView) root.findViewById(R.id.rates_result);
        countryInput = (EditText) root.findViewById(R.id.rates_country);
        countryButton = (Button) root.findViewById(R.id.rates_country_check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number goes into the request's address, so only its digits are sent.
                String number = numberInput.getText().toString().replaceAll("[^0-9]", "");
                // Input with no digits at all, like "+-", ends up empty and is refused without
                // sending a request.
                if (number.length() == 0) {
                    resultText.setText(R.string.rates_enter_number);
                    return;
                }
                // The button stays disabled until onPostExecute, so this form cannot start a
                // second request while one is running.
                checkButton.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
                resultText.setText("");
                rateTask = new RateTask();
                rateTask.execute(number);
            }
        });
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The country text is only trimmed, not filtered, e.g. " Spain " is sent as
                // "Spain".
                String country = countryInput.getText().toString().trim();
                if (country.length() == 0) {
                    resultText.setText(R.string.rates_enter_country);
                    return;
                }
                countryButton.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
                resultText.setText("");
                countryTask = new CountryTask();
                countryTask.execute(country);
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(false) lets a running request finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so the destroyed view's widgets are left alone.
        if (rateTask != null) {
            rateTask.cancel(false);
        }
        if (countryTask != null) {
            countryTask.cancel(false);
        }
    }

    private class RateTask extends AsyncTask<String, Void, ServiceResult<RateRequestItem>> {

        @Override
        protected ServiceResult<RateRequestItem> doInBackground(String... numbers) {
            try {
                // numbers[0] is the single argument given to execute. An IOException becomes null,
                // which onPostExecute shows as the generic failure.
                return NetworkService.getInstance().getRates(numbers[0], false);
            } catch (IOException e) {
                Logger.e(TAG, "rates not read: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResult<RateRequestItem> result) {
            checkButton.setEnabled(true);
            progress.setVisibility(View.GONE);
            if (result == null) {
                resultText.setText(R.string.rates_failed);
            } else if (!result.isOk() || result.getBody() == null) {
                // A refusal, or an OK result with no body, shows the service's message, or the
                // generic failure when there is no message.
                resultText.setText(result.getMessage() != null ? result.getMessage() : getString(R.string.rates_failed));
            } else {
                RateRequestItem rate = result.getBody();
                // rates_result is formatted with country, code and price in that order, so the
                // string resource's placeholders must follow that order.
                resultText.setText(getString(R.string.rates_result, rate.country, rate.code, rate.price));
            }
        }
    }

    /**
     * A country's prices; the number, when one is typed, is the service's fallback for an unknown country.
     */
    private class CountryTask extends AsyncTask<String, Void, ServiceResult<CountryPriceItem>> {
        /**
         * Read when the task is constructed, on the main thread at the click, so later edits to
         * the number field do not affect this request. It is empty when no digits are typed.
         */
        private final String number = numberInput.getText().toString().replaceAll("[^0-9]", "");

        @Override
        protected ServiceResult<CountryPriceItem> doInBackground(String... countries) {
            try {
                return NetworkService.getInstance().getCountryPrices(countries[0], number, false);
            } catch (IOException e) {
                Logger.e(TAG, "country prices not read: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResult<CountryPriceItem> result) {
            countryButton.setEnabled(true);
            progress.setVisibility(View.GONE);
            if (result == null) {
                resultText.setText(R.string.rates_failed);
            } else if (!result.isOk() || result.getBody() == null) {
                resultText.setText(result.getMessage() != null ? result.getMessage() : getString(R.string.rates_failed));
            } else {
                CountryPriceItem prices = result.getBody();
                // rates_country_result takes country, call price and SMS price in that order.
                resultText.setText(getString(R.string.rates_country_result, prices.country, prices.callPrice, prices.smsPrice));
            }
        }
    }
}
