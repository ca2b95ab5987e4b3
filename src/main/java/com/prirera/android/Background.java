/*
 * Android service that, once started, asks Connector to connect when both a password and a user
 * are known, and asks the system to restart it with START_STICKY. It keeps a static reference to
 * itself so other code can check whether it is running or use it as a Context. Its static v_pref_*
 * fields copy values from the default SharedPreferences. leePreferencias reloads them, and
 * initPreferences writes the defaults first, so code that edits preferences must call one of them
 * for the fields to follow. initSync registers one contacts observer per process, which sets the
 * "SyncContacts" flag.
 */
package com.prirera.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;

import com.prirera.android.service.Connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Servicio que mantiene la conexion XMPP mientras la aplicacion esta desbloqueada y guarda los
 * ajustes (v_pref_*) que leen las demas pantallas.
 */
public class Background extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy; isInstanceCreated and getInstance read it.
	 */
	private static Background instance = null;
	/**
	 * Bound to the main looper, so connection callbacks and the contacts observer run on the UI
	 * thread, whatever thread uses this handler.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static so that initSync registers the observer only once per process.
	 */
	private static ContentObserver observadorAgenda = null;

	public static boolean v_pref_ClaveActivar = false;
	public static String v_pref_ZonaSegura = null;
	/**
	 * Boxed Boolean, but initialised non-null, so reading it unboxed before leePreferencias runs
	 * still sees true.
	 */
	public static Boolean v_pref_NotifRecepcion = true;
	public static Boolean v_pref_NotifLectura = true;
	public static Boolean v_pref_NotifUltima = true;
	public static boolean v_pref_RecordarClave = false;
	public static Boolean v_pref_notif_sonido = true;
	public static String v_pref_notif_sonidouri = null;
	public static boolean v_pref_introenvia = false;
	/**
	 * Null when no "textsize" preference is stored; otherwise the stored string parsed as an
	 * integer.
	 */
	public static Integer v_pref_textsize = null;
	public static Boolean v_pref_ForzarSSL = false;

	/** Vista de cada mensaje con subida o descarga en curso, por id de mensaje. */
	public static Map<String, View> mensajesProgress = new ConcurrentHashMap<String, View>();
	/**
	 * Time in milliseconds of the last status-bar notification, set by Comunes.notifica.
	 */
	public static long lastNotification = 0;

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	public static Context getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		leePreferencias(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Connecting needs both the password in memory and a saved user; otherwise the service
		// stays alive without trying to connect.
		if (PrireRa.v_userPassword != null && PrireRa.getUsuario(this) != null) {
			Connector.connectRunable(this, mHandler);
		}
		// If the process is killed, the system recreates the service and calls onStartCommand
		// again, which retries the connection.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to the service; it is only started.
		return null;
	}

	/** Ajustes por defecto; con reset se borran antes todos los guardados. */
	public static void initPreferences(boolean reset, Context contexto) {
		if (reset) {
			// clear() removes every stored key, including ones that are not settings, such as
			// "passwordPin" or "versionBloqueada"; commit writes them synchronously before the
			// defaults are applied.
			PreferenceManager.getDefaultSharedPreferences(contexto).edit().clear().commit();
		}
		// With readAgain false, the defaults from R.xml.preferences are applied only the first
		// time; after a reset it is true, so they are written again.
		PreferenceManager.setDefaultValues(contexto, R.xml.preferences, reset);
		leePreferencias(contexto);
	}

	public static void leePreferencias(Context contexto) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		v_pref_ClaveActivar = prefs.getBoolean("ClaveActivar", false);
		v_pref_ZonaSegura = prefs.getString("ZonaSegura", null);
		v_pref_NotifRecepcion = prefs.getBoolean("NotifRecepcion", true);
		v_pref_NotifLectura = prefs.getBoolean("NotifLectura", true);
		v_pref_NotifUltima = prefs.getBoolean("NotifUltima", true);
		v_pref_RecordarClave = prefs.getBoolean("RecordarClave", false);
		v_pref_notif_sonido = prefs.getBoolean("notif_sonido", true);
		v_pref_notif_sonidouri = prefs.getString("notif_sonidouri", null);
		v_pref_introenvia = prefs.getBoolean("introenvia", false);
		String tamano = prefs.getString("textsize", null);
		// "textsize" is stored as a string, so "18" becomes 18; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException out of this method.
		v_pref_textsize = tamano == null ? null : Integer.valueOf(tamano);
		v_pref_ForzarSSL = prefs.getBoolean("ForzarSSL", false);
	}

	/** Si cambia la agenda del telefono, los contactos se vuelven a sincronizar al conectar. */
	public static synchronized void initSync(final Context contexto) {
		// The check inside the synchronized method makes repeated calls harmless, so only the
		// first context passed in is captured.
		if (observadorAgenda == null) {
			observadorAgenda = new ContentObserver(mHandler) {
				@Override
				public void onChange(boolean selfChange) {
					// Any change only sets the "SyncContacts" flag; no syncing happens here.
					PreferenceManager.getDefaultSharedPreferences(contexto).edit().putBoolean("SyncContacts", true).commit();
				}
			};
			// notifyForDescendants is true, so changes to single contact rows under CONTENT_URI
			// also fire the observer.
			contexto.getApplicationContext().getContentResolver().registerContentObserver(
					ContactsContract.Contacts.CONTENT_URI, true, observadorAgenda);
		}
	}
}
