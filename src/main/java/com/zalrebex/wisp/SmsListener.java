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

/**
 * Reads incoming SMS, broadcasts every body inside this package, and extracts a 4-digit PIN from
 * messages mentioning "wisp".
 */
public class SmsListener extends BroadcastReceiver {

    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Get the SMS message passed in
        final String action = intent.getAction();
        // Only the SMS_RECEIVED action is handled. Each PDU is treated as its own message.
        if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            SmsMessage[] msgs = null;
            String msg_from = null;
            Bundle bundle = intent.getExtras();
            try {
                if (bundle != null) {
                    //---retrieve the SMS message received---
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        msg_from = msgs[i].getOriginatingAddress();
                        String msgBody = msgs[i].getMessageBody();

                        // Case-insensitive match, so "WISP" and "Wisp" also qualify.
                        if (msgBody != null && msgBody.toLowerCase().contains("wisp")) {

                            // Takes the first standalone run of exactly four digits. In "Wisp code
                            // 1234" it finds "1234"; "12345" does not match.
                            Pattern patern = Pattern.compile("\\b\\d{4}\\b");
                            Matcher matcher = patern.matcher(msgBody);
                            if (matcher.find()) {
                                int strt = matcher.start();
                                String pinCode = msgBody.substring(strt, strt + 4);
                                Intent in = new Intent("com.zalrebex.wisp.pin_from_sms_receiver");
                                in.setPackage(context.getPackageName());
                                in.putExtra(AppConstants.pinCodeFromSmsAction, pinCode);
                                context.sendBroadcast(in);
                            }

                        }


                        // Sent for every non-null body, including those that produced a PIN.
                        if (msgBody != null) {
                            Intent in = new Intent("com.zalrebex.wisp.generic_sms_receiver");
                            in.setPackage(context.getPackageName());
                            in.putExtra("com.zalrebex.wisp.generic_sms_text", msgBody);
                            context.sendBroadcast(in);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
