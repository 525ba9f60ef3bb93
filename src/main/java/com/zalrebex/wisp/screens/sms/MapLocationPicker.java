/*
 * Collects location fixes and sends the best one to the open chat. onCreate seeds the fix from the
 * last known GPS and network locations. onResume subscribes to providers that are both present and
 * enabled, and onPause unsubscribes. Every fix, seeded or live, passes through onLocationChanged,
 * which filters it, shows it and enables Send. sendLocation reads the current conversation from
 * the messaging service and closes the screen whatever the outcome.
 */
package com.zalrebex.wisp.screens.sms;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.util.Logger;

import java.util.Locale;

/**
 * Finds where the device is and, on Send, sends that place to the open chat as a location
 * message ("latitude*longitude").
 */
public class MapLocationPicker extends AppCompatActivity implements LocationListener {
    private static final String TAG = MapLocationPicker.class.getSimpleName();

    private LocationManager locationManager;
    private TextView locationText;
    private Button sendButton;
    /**
     * The fix that will be sent; it stays null until the first non-null fix arrives.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_location_picker);
        setTitle(R.string.location_title_grid);
        locationText = (TextView) findViewById(R.id.location_picker_text);
        sendButton = (Button) findViewById(R.id.location_picker_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLocation();
            }
        });
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is checked first and network second; a null last-known location is dropped in
            // onLocationChanged.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    onLocationChanged(locationManager.getLastKnownLocation(provider));
                }
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "No location permission: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                    // Asks for updates at most once every 1000 ms with no minimum distance; the
                    // listener is this activity.
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, this);
                }
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "No location permission: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the requests in onResume, so no fixes arrive while the screen is paused.
        locationManager.removeUpdates(this);
    }

    /** Keeps the newer fix, or the more accurate one of the same time. */
    @Override
    public void onLocationChanged(Location newLocation) {
        if (newLocation == null) {
            return;
        }
        // A fix is dropped only if it is both older and no more accurate. With a current fix at
        // time 100 and accuracy 20 m: a fix at 90 with 30 m is dropped, a fix at 90 with 10 m is
        // kept, and a fix at 110 with 50 m is kept.
        if (location != null && newLocation.getTime() < location.getTime()
                && newLocation.getAccuracy() >= location.getAccuracy()) {
            return;
        }
        location = newLocation;
        // Locale.US forces a dot as the decimal separator; the display is rounded to five places,
        // for example "40.71280, -74.00600".
        locationText.setText(String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude()));
        sendButton.setEnabled(true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void sendLocation() {
        Conversation chat = MainApp.getInstance().getMessagingService().getCurrentConversation();
        // Sending needs both a fix and an open chat; otherwise the caller gets RESULT_CANCELED.
        if (location != null && chat != null) {
            // Unlike the display, the payload uses the full double values joined by "*", for
            // example "40.7128*-74.006".
            MainApp.getInstance().getMessagingService().createLocationMessage(chat.getJid(),
                    location.getLatitude() + "*" + location.getLongitude(), chat.isGroup(), "");
            setResult(Activity.RESULT_OK);
        } else {
            Logger.e(TAG, "No location or no open chat to send it to");
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
