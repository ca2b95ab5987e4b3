/*
 * Broadcast receiver that logs the action it received and starts the Background service. It does
 * not check which action arrived, so any broadcast routed to it starts the service.
 */
package com.prirera.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirera.android.Background;
import com.prirera.android.utils.MyLog;

public class Boot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.i("RECEIVE BOOT", "Action " + intent.getAction());

		// se arranca el background
		Intent backgroundService = new Intent(context, Background.class);
		context.startService(backgroundService);
	}

}
