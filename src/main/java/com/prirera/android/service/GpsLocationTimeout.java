package com.prirera.android.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.prirera.android.Chat;
import com.prirera.android.Comunes;
import com.prirera.android.PrireRa;
import com.prirera.android.R;
import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.utils.MyLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for location updates from up to two providers and sends the position once, either on the
 * first GPS fix or when TIME_OUT_GPS (20 s) runs out, whichever comes first.
 */
public class GpsLocationTimeout implements LocationListener {

	// MILISEGUNDOS QUE LE DAMOS AL GPS PARA RESOLVER LA POSICION
	private static final long TIME_OUT_GPS = 20 * 1000; // 20 segundos

	/**
	 * These fields are static, so every instance shares them; stopLocationUpdateAndTimer clears
	 * them for all instances.
	 */
	private static Float lat = null;
	private static Float lng = null;
	private static Boolean hayGps = false;

	private LocationManager locationManager; // conexion al servicio de Locations

	protected Timer timerTimeout; // timer que se ejecuta una vez al agotarse el tiempo de espera

	private Context contexto;
	
	private Handler mHandler = new Handler();
	
	/* Constructor */
	public GpsLocationTimeout(Context context) {
		contexto = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = null;
		// Creamos objeto "Criteria" para establecer parametros de proveedor de Location
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_LOW);
		// Buscar mejor proveedor para criterio asignado,
		// solo entre los proveedores activos
		provider = locationManager.getBestProvider(criteria, true);
		// The same Criteria object is reused, so provider was chosen with ACCURACY_LOW and
		// providerMedium with ACCURACY_MEDIUM. Both lookups may return the same provider.
		criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
		String providerMedium = locationManager.getBestProvider(criteria,true);
		if (providerMedium != null) {
			MyLog.i("************* GpsLocationTimeout",
				"EL 11111111111111111111");
			// Minimum interval 1000 ms and minimum distance 2 m; the low-accuracy provider below
			// uses 15000 ms and 2 m.
			locationManager.requestLocationUpdates(providerMedium, 1000,2, this);
		}

		if (provider != null) {
			MyLog.i("************* GpsLocationTimeout",
					"EL 22222222222222222222222222");
				locationManager.requestLocationUpdates(provider, 15000, 2, this);
		}

		timerTimeout = new Timer();
		// The Timer fires on its own thread. Posting to mHandler runs sendPosition on the thread
		// that built this object, which must therefore have a Looper for new Handler() to work.
		timerTimeout.schedule(new TimerTask() {
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						sendPosition(context);
					}
				});
			}
		}, TIME_OUT_GPS);
	}

	@Override
	public void onLocationChanged(Location location) {
		lat = (float) location.getLatitude();
		lng = (float) location.getLongitude();

		/*
		 * si es el gps enviamos ya la posicion, ya que es una buena
		 * posicion; si es con otro proveedor esperamos mejor posicion
		 */
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			// Only a GPS fix sends at once. Other providers just update lat and lng and wait for
			// the timeout.
			hayGps = true;
			sendPosition(contexto);
		}
	}

	/**
	 * If no fix has arrived, the strings stay null and the task reports failure rather than being
	 * skipped.
	 */
	private void sendPosition(Context contexto) {
		try {
			String snglatitud = null;
			String snglongitud = null;

			if (lat != null) {
				snglatitud = String.valueOf(lat);
			}
			if (lng != null) {

				snglongitud = String.valueOf(lng);
			}

			// The argument order must match the casts of params[0] to params[3] in
			// ObtenerUbicacion.doInBackground.
			ConcurrentAsyncTask.execute(new ObtenerUbicacion(), snglatitud,
					snglongitud, hayGps, contexto);
			// The position is sent once: later fixes and the timeout send nothing more.
			stopLocationUpdateAndTimer();

		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Disabling any single provider sends the position known so far and stops every update and the
	 * timeout, including those from the other provider.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		sendPosition(contexto);
		// Ante desactivación del proveedor, cerramos conexión con GPS, etc
		stopLocationUpdateAndTimer();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}


	/**
	 * Permite parar las actualizaciones de GPS y Red y el timer de timeout
	 */
	public void stopLocationUpdateAndTimer() {
		locationManager.removeUpdates(this);
		lat = null;
		lng = null;
		hayGps = false;

		// paramos el timer de timeaout
		if (timerTimeout != null) {
			// Cancelling keeps the timeout from sending a second time after a send triggered by
			// GPS, and it ends the timer thread.
			timerTimeout.cancel();
			timerTimeout.purge();
			timerTimeout = null;
		}
	}

	private class ObtenerUbicacion extends AsyncTask<Object, Integer, Boolean> {

		Context contexto = null;

		String latitud = null;
		String longitud = null;
		String v_mensaje = null;

		@Override
		protected Boolean doInBackground(Object... params) {

			Boolean hayPosicion = false;

			try {
				latitud = (String) params[0];
				longitud = (String) params[1];
				Boolean gps = (Boolean) params[2];
				contexto = (Context) params[3];
				// The failure text is set first, so it is the result whenever either coordinate is
				// missing.
				v_mensaje = contexto.getResources().getString(
						R.string.Nohasidoposibleenviarposicion);

				// Si la latitud o la longitud son nulas no enviamos
				if (latitud != null && longitud != null) {
					hayPosicion = true;
					try {
						byte[] miniaturab = JsonServiceAccessor.doGetUbicacion(
								(PrireRa.getUsuario(contexto)).getUsrId(),
								latitud, longitud, gps);

						// Format is |LAT|x|LNG|y|IMAGE|base64|, with the position passed to the task.
						v_mensaje = "|LAT|" + latitud + "|LNG|" + longitud + "|IMAGE|"
								+ CodificadorBase64.encodeToString(miniaturab)
								+ "|";
					} catch (Exception ex) {
						MyLog.printStackTrace(ex);
						hayPosicion = false;
						v_mensaje = contexto.getResources().getString(
								R.string.Nohasidoposibleenviarposicion);
					}

				}
			} catch (Exception e) {
				MyLog.printStackTrace(e);
				hayPosicion = false;
				v_mensaje = contexto.getResources().getString(
						R.string.Nohasidoposibleenviarposicion);
			}

			return hayPosicion;
		}

		@Override
		protected void onPostExecute(Boolean hayPosicion) {

			try {

				// The message is encrypted with v_cifradorAES and then Base64-encoded before it is
				// stored in the messages table.
				byte[] textoCifradoLocal = PrireRa.v_cifradorAES
						.doFinal(v_mensaje.getBytes("UTF-8"));
				String textoCifradoLocal64 = CodificadorBase64
						.encodeToString(textoCifradoLocal);

				// ACTUALIZAR TABLA MENSAJES CON EL ESTADO DE LA
				// POSICION
				int actualizados = PrireRa.getSqllite()
						.updateMensajesPosicionPendiente(textoCifradoLocal64,
								hayPosicion);

				// The chat is refreshed and the pending timer restarted only when at least one row
				// changed.
				if (actualizados > 0) {
					if (Chat.refrescador != null
							&& PrireRa.v_usuariochat != null) {
						
						Chat.refrescador.run();
					}
					Comunes.startTimerPendientes(contexto, mHandler);
				}
			} catch (Exception e) {
				MyLog.printStackTrace(e);
			}

			// paramos las actualizaciones de posicion y timer
			stopLocationUpdateAndTimer();
		}

	}

}
