/*
 * Handles push-service callbacks. On registration it reports the registration id to the web
 * service for the locally stored user and records the outcome in default shared preferences under
 * "PushId" and "pushRenovado". On a message it reads an id prefix before '|' and checks the local
 * database. A message already stored produces no alert; otherwise it posts a notification that
 * opens Chatlist, with sound chosen from static settings in Background. Errors and unregistration
 * are only logged.
 */
package com.prirera.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.prirera.android.custom.CustomProject;
import com.prirera.android.custom.CustomStrings;
import com.prirera.android.service.JsonServiceAccessor;

import java.util.Calendar;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG = "GCMIntentService";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static Handler mHandler = new Handler();

	/**
	 * The system creates the service through this no-argument constructor, which hands SENDER_ID
	 * to the base class.
	 */
	public GCMIntentService() {
		super(SENDER_ID);
	}

	public GCMIntentService(final String senderId) {
		super(senderId);
	}

	@Override
	public void onError(final Context context, final String errorId) {
		Log.i(LOG, "REGISTRATION: Error -> " + errorId);

	}

	@Override
	public void onMessage(final Context context, final Intent intent) {
		// The "message" extra is passed on as is. Failures while building the notification are
		// caught inside handleMessage.
		final String msg = intent.getExtras().getString("message");
		Log.i(LOG, "Mensaje: " + msg);
		handleMessage(context, msg);
	}

	@Override
	public void onRegistered(final Context contexto, final String regId) {
		Log.i(LOG, "REGISTRATION: Registrado OK. -> " + regId);
		// run() is called directly, so the web-service call and preference write happen on the
		// callback's own thread rather than being posted anywhere.
		final Runnable servicio = new Runnable() {
			@Override
			public void run() {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
				final SharedPreferences.Editor editor = prefs.edit();
				// Only one path stores the id: a user exists and send_gcm_id returns true, giving
				// PushId=regId and pushRenovado=true. A missing user or a refused call both set
				// PushId to null and pushRenovado to false.
				if (PrireRa.getUsuario(contexto) != null) {
					Log.i(LOG, "INICIO REGISTRO EN WS. -> " + regId);
					if (JsonServiceAccessor.send_gcm_id(PrireRa.getUsuario(contexto).getUsrId(), regId)) {
						editor.putString("PushId", regId);
						editor.putBoolean("pushRenovado", true);
					} else {
						editor.putString("PushId", null);
						editor.putBoolean("pushRenovado", false);
						Log.i(LOG, "JSON CONTESTA QUE NO.......... -> " + regId);
					}
				} else {
					editor.putString("PushId", null);
					editor.putBoolean("pushRenovado", false);
					Log.i(LOG, "NO TENGO USUARIO.......... -> " + regId);
				}
				// commit() writes the two edits together and synchronously before the callback
				// returns.
				editor.commit();
			}
		};
		servicio.run();
	}

	@Override
	public void onUnregistered(final Context context, final String regId) {
		Log.i(LOG, "REGISTRATION: Desregistrado OK.");
	}

	/**
	 * Any exception from parsing or notifying is logged and swallowed, so a malformed push never
	 * propagates out of onMessage.
	 */
	private void handleMessage(final Context context, final String mensaje) {
		try {
			notificaMensajesNuevos(context, mensaje);
		} catch (final Exception e) {
			Log.i("En handleMessage", "Error capturado", e);
		}
	}

	private void notificaMensajesNuevos(final Context context, final String mensaje) {
		String idMensaje = null;
		// For "42|hello" the id is "42". A message without '|' keeps the id null, which skips the
		// duplicate check and always notifies.
		if (mensaje.contains("|")) {
			idMensaje = mensaje.substring(0, mensaje.indexOf("|"));
		}
		Log.i("PUSH", idMensaje + " Llega push");
		if (idMensaje != null && PrireRa.getSqllite().existeMensaje(idMensaje)) {
			Log.i("PUSH", idMensaje + " Ya tengo el mesaje y no saco notificacion");
		} else {
			final String title = CustomStrings.getAppName(context);
			final String message = context.getResources().getString(R.string.Tienemensajesnuevos);
			final int iconId = CustomProject.getIdIconNotify();
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

			Notification notification = new Notification(iconId, message, System.currentTimeMillis());

			// ACTION_MAIN plus CATEGORY_LAUNCHER make the tap start Chatlist the way the launcher
			// would.
			final Intent notifIntent = new Intent(context, Chatlist.class);
			notifIntent.setAction(android.content.Intent.ACTION_MAIN);
			notifIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);
			notification.setLatestEventInfo(context, title, message, contentIntent);
			notification.ledARGB = 0xFFF200;
			// The LED blinks 100 ms on and 100 ms off. ONLY_ALERT_ONCE stops repeat sound or
			// vibration when the same notification is updated, and AUTO_CANCEL removes it once
			// tapped.
			notification.ledOnMS = 100;
			notification.ledOffMS = 100;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			try {
				// Records when this notification fired before the sound is chosen.
				Background.lastNotification = Calendar.getInstance().getTimeInMillis();
				// Sound is added only when enabled. A non-empty stored URI is used as the custom
				// sound. A null or empty URI, or a parse exception, falls back to the default
				// sound, and so does any exception thrown by the outer block.
				if (Background.v_pref_notif_sonido) {
					if (Background.v_pref_notif_sonidouri != null && Background.v_pref_notif_sonidouri.length() > 0) {
						try {
							notification.sound = Uri.parse(Background.v_pref_notif_sonidouri);
						} catch (final Exception e) {
							notification.defaults |= Notification.DEFAULT_SOUND;
						}
					} else {
						notification.defaults |= Notification.DEFAULT_SOUND;
					}
				}
			} catch (final Exception e) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			// The fixed id 1 makes each new notification replace the previous one instead of
			// stacking.
			notificationManager.notify(1, notification);
		}
	}

}
