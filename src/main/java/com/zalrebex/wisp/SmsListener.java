/*
 * Extracts verification codes and message text from incoming SMS broadcasts. For an SMS_RECEIVED
 * intent, each PDU in the pdus extra is decoded into a message. A body that mentions "wisp" in any
 * case yields its first standalone four-digit number as a pin broadcast, and every non-null body
 * is also broadcast as generic text. Both broadcasts are limited to this app's package.
 */
package com.zalrebex.wisp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.util.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {

    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Get the SMS message passed in
        final String action = intent.getAction();
        if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            SmsMessage[] messages = null;
            String sender = null;
            Bundle bundle = intent.getExtras();
            try {
                if (bundle != null) {
                    //---retrieve the SMS message received---
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        sender = messages[i].getOriginatingAddress();
                        String body = messages[i].getMessageBody();

                        if (body != null && body.toLowerCase().contains("wisp")) {

                            // The pattern matches exactly four digits between word boundaries. In
                            // "wisp code 4821." the match starts at index 10 and substring gives
                            // "4821", while "12345" has no match. Only the first match in a body
                            // is sent.
                            Pattern pattern = Pattern.compile("\\b\\d{4}\\b");
                            Matcher matcher = pattern.matcher(body);
                            if (matcher.find()) {
                                int start = matcher.start();
                                String pinCode = body.substring(start, start + 4);
                                Intent pinIntent = new Intent("com.zalrebex.wisp.pin_from_sms_receiver");
                                pinIntent.setPackage(context.getPackageName());
                                pinIntent.putExtra(AppConstants.pinCodeFromSmsAction, pinCode);
                                context.sendBroadcast(pinIntent);
                            }

                        }


                        // Sent for every non-null body, including those that already produced a
                        // pin above.
                        if (body != null) {
                            Intent smsIntent = new Intent("com.zalrebex.wisp.generic_sms_receiver");
                            smsIntent.setPackage(context.getPackageName());
                            smsIntent.putExtra("com.zalrebex.wisp.generic_sms_text", body);
                            context.sendBroadcast(smsIntent);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
