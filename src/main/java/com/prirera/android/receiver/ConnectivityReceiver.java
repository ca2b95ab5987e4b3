package com.prirera.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.prirera.android.Background;
import com.prirera.android.Comunes;
import com.prirera.android.PrireRa;
import com.prirera.android.service.Connector;
import com.prirera.android.utils.MyLog;

public class ConnectivityReceiver extends BroadcastReceiver {

	private static Handler mHandler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.i("RECEIVE ConnectivityReceiver", "Action " + intent.getAction());
		// si hay acceso a internet por wifi o por datos
		if (Connector.checkInternetConnection(context)) {
			// se arranca el background
			if (!Background.isInstanceCreated()) {
				Intent backgroundService = new Intent(context, Background.class);
				context.startService(backgroundService);
			}
			// cerramos por si hay abierta
			Connector.closeConenction();
			Integer mPendiente = PrireRa.getSqllite()
					.getNumeroMensajesSendingOPendientes();
			// si se cayo con mensajes pendientes
			if (mPendiente > 0) {
				// si esta en memoria el usuario
				if (PrireRa.v_usuario != null) {
					Connector.connectRunable(context, mHandler);
				} else {
					// cogemos los datos del usuario
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					boolean recordar = prefs.getBoolean("RecordarClave", false);
					String clave = prefs.getString("ClaveEntrar", null);
					// compueba que tenga user name y pass
					if (recordar && clave != null && clave.length() > 0) {
						if (PrireRa.verificaCertificados("", context))
							Connector.connectRunable(context, mHandler);
						else
							Comunes.notifica_mensajesporenviar(mPendiente,
									context);
					} else
						Comunes.notifica_mensajesporenviar(mPendiente, context);
				}
			}
		} else {
			// cerramos por si hay abierta
			Connector.closeConenction();
		}
	}

}
