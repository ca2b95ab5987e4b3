/*
 * Broadcast receiver that scans incoming SMS messages for an activation marker and passes the text
 * after it to Verifier.instance for checking. Other actions and other messages are ignored.
 */
package com.prirera.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.prirera.android.Verifier;
import com.prirera.android.utils.MyLog;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.i("RECEIVE SmsReceiver", "Action " + intent.getAction());

		if (intent.getAction().equals(
				"android.provider.Telephony.SMS_RECEIVED")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Each entry of the pdus extra is one raw PDU, so a message sent in several parts
				// arrives as several entries and each part is checked on its own.
				Object[] smsextras = (Object[]) bundle.get("pdus");
				for (int i = 0; i < smsextras.length; i++) {
					SmsMessage smsmsg = SmsMessage.createFromPdu((byte[]) smsextras[i]);

					String strMsgBody = smsmsg.getMessageBody();

					if (strMsgBody.contains("HushHush_Activation_Code")) {
						// The code is everything after the first colon, so a body of "Marker:1234"
						// gives "1234". With no colon, indexOf returns -1 and the whole body is
						// passed on.
						String strMessage = strMsgBody
								.substring(strMsgBody.indexOf(":") + 1);
						Verifier.instance.verificaCodigo(strMessage);
					}
				}
			}
		}
	}

}
