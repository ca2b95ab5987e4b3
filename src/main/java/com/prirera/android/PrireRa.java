/*
 * Application subclass holding process-wide static state: the current user and password hash, XMPP
 * connection flags and activity time, the user's key pair and ciphers, fonts, and pointers for
 * forwarding or sharing. onCreate sets up the XMPP library, the SQLite helper, the device id and
 * the debug flag. Lazy getters fill in any of these still missing. verificaCertificados unlocks
 * the user's private key material with a remembered or typed password and builds the RSA and AES
 * ciphers stored in the static fields. checkXMPPLastConnection clears the connection flags after a
 * period of idleness.
 */
package com.prirera.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.datos.Usuario;
import com.prirera.android.fragment.ContactosAdapter;
import com.prirera.android.service.HHSQLiteHelper;
import com.prirera.android.utils.MyLog;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.holoeverywhere.app.Application;
import org.holoeverywhere.widget.Toast;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;

public class PrireRa extends Application {

	/**
	 * Assigned in onCreate. getSqllite builds its helper from this field, so it depends on
	 * onCreate having run.
	 */
	private static PrireRa instance;
	public static Usuario v_usuario = null;
	public static String v_userPassword = null;
	public static Contacto v_usuariochat = null;
	/**
	 * Created in onCreate. getSqllite recreates it from instance if it is still null.
	 */
	private static HHSQLiteHelper v_sqllite = null;


	private static String android_id = null;

	public static Boolean connected = false;
	public static Boolean connecting = false;
	public static Boolean showSplash = true;

	/**
	 * Constante para el tamaño máximo de vídeo para enviar: 25MB
	 */
	public static final long MAXIMUM_VIDEO_SIZE = 25 * 1000 * 1000;

	public static Tracker mTracker = null;


	//############## Objeto XMPP #############//
	public static XMPPConnection connection;
	//############## Objeto XMPP #############//

	public static String url_eula = "http://www.legal.example/es/base_legales";

	public static Map<String, Contacto> contactosAgenda = new HashMap<String, Contacto>();

	public static ContactosAdapter contactosAdapter;


	// ############# CIFRADOR HUSHHUSH ################
	public static Cipher v_descifradorRsa = null;
	public static Cipher v_cifradorAES = null;
	public static Cipher v_descifradorAES = null;


	// ############# CIFRADOR HUSHHUSH ################
	// ############# GENERA DE CLAVES ################
	public static KeyPair keyPairUsuario = null;

	// ############# GENERA DE CLAVES ################

	// Puntero de mensaje a reenviar
	public static Mensaje v_mensajeReenviar = null;
	public static String v_anexoReenviar = null;
	public static Uri v_ficheroCompartir = null;
	public static Intent v_intentEnviar = null;

	// Contactos miembros del chat multiusuario
	public static List<Contacto> v_miembrosMuc = new ArrayList<Contacto>();

	public static int numContactos = 0;
	public static boolean haInvitado = false;

	/**
	 * Para comprobar si la app está en depuración
	 */
	public static boolean isDebuggable = false;

	// ULTIMA ACTIVIDAD EN CONEXION
	public static Long XMPPLastActivity = -1L;
	/**
	 * In milliseconds: 360000 ms is 6 minutes. XMPPLastActivity uses -1 to mean never recorded.
	 */
	public static long XMPPIdleTimeOut = 360000;

	public static Typeface typeAvenirReg = null;
	public static Typeface latoLight = null;

	public static int password_option_request_password = 1;
	public static int password_option_change_password = 1;

	public static Boolean v_chatprivados = false;

	/**
	 * Nos indica si se fuerza la actualizacion del menu en el tabhost
	 */
	public static boolean forceMenuUpdate = false;

	public static boolean hayMensajesPendietes = false;
	public static int numContactosVisibles = 0;
	public static int numChatsVisibles=0;

	public static ArrayList<Contacto> listaContactosActivity = null;

	public PrireRa getInstance() {
		return instance;
	}

	/**
	 * Normally returns the helper created in onCreate. The lazy branch covers calls made while the
	 * field is still null.
	 */
	public static HHSQLiteHelper getSqllite() {
		if (v_sqllite == null) {
			v_sqllite = new HHSQLiteHelper(instance);
		}
		return v_sqllite;
	}

	/**
	 * Caches the first non-null user read from the database. If the database has no user, the
	 * result stays null and every call queries again, which is why callers check for null.
	 */
	public static Usuario getUsuario(final Context contexto) {
		if (v_usuario == null) {
			v_usuario = getSqllite().getUser();
		}
		return v_usuario;
	}

	public static void updateXMPPLastActivity() {
		MyLog.i("CONEXIÓN", " Actualizala la hora de conexión");
		XMPPLastActivity = System.currentTimeMillis();
	}

	public static void checkXMPPLastConnection() {
		// With no recorded activity, now counts as the last activity, so the first check never
		// reports idleness.
		if (XMPPLastActivity == -1) {
			updateXMPPLastActivity();
		}

		// Example: activity 400,000 ms ago exceeds 360,000, so both flags become false. Math.abs
		// also treats a timestamp in the future as elapsed time.
		if (Math.abs(XMPPLastActivity - System.currentTimeMillis()) > XMPPIdleTimeOut) {
			connected = false;
			connecting = false;
			MyLog.i("CONEXIÓN", " CONEXIÓN CORTADA POR INACTIVIDAD EN EL SERVIDOR" + (System.currentTimeMillis() - XMPPLastActivity) / 1000);
			// Setting 0 rather than -1 means later checks measure from the epoch and keep
			// exceeding the timeout until updateXMPPLastActivity runs.
			XMPPLastActivity = 0L;
		} else {

			MyLog.i("CONEXIÓN", " CONEXIÓN CORRECTA. LLEVA: " + (System.currentTimeMillis() - XMPPLastActivity) / 1000);

		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Smack must be initialised before any XMPP connection is used.
		SmackAndroid.init(this);

		// Initialize Database
		v_sqllite = new HHSQLiteHelper(this);
		// Stores the device id so getAndroidId can skip recomputing it.
		PrireRa.android_id = Comunes.getDeviceId(this);

		Log.i("ANDROID_ID ES ", ":" + android_id);
		instance = this;

		// Get isDebuggable flag
		isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	/**
	 * Returns true only when every cipher was rebuilt. On a false return the cipher fields are
	 * left as they were.
	 */
	public static Boolean verificaCertificados(final String tpassword, final Context contexto) {
		try {
			// Cojo el usuario
			if (v_usuario == null) {
				v_usuario = getSqllite().getUser();
			}
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
			Boolean recordar = prefs.getBoolean("RecordarClave", false);
			String clave = prefs.getString("ClaveEntrar", null);
			Log.i("Hago login con clave recordada", (clave != null) + " - " + recordar);
			// A password stored while "remember" is off is erased, so it cannot be used to log in
			// automatically.
			if (!recordar && clave != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ClaveEntrar", null);
				editor.commit();
				clave = null;
			}

			byte[] privMod;
			byte[] privExp;
			byte[] privD;
			byte[] v_privKey;

			// Si tiene instanciada la clave codificamos con ella
			if (recordar && (clave != null) && (clave.length() != 0)) {
				// Picks which device id decrypts the stored password hash: the old-style id until
				// cambiadoIDD is set, the current id afterwards.
				Boolean cambiadoIDD = prefs.getBoolean("cambiadoIDD", false);
				Log.i("cambiadoIDD", " = " + cambiadoIDD);
				if (!cambiadoIDD) {
					v_userPassword = HHCifrador.descifraPasswordHash(clave, Comunes.getDeviceIdViejo(contexto));

				} else {
					v_userPassword = HHCifrador.descifraPasswordHash(clave, PrireRa.getAndroidId(contexto));
				}
			} else { // Sigue a la espera de clave
				// A typed password is hashed. A null or empty one shows the error toast and
				// returns false before any key material is touched.
				if ((tpassword != null) && (tpassword.length() != 0)) {
					v_userPassword = HHCifrador.hashPassword(tpassword.getBytes());

				} else {
					Toast.makeText(contexto, contexto.getResources().getString(R.string.IdentificacionIncorrecta), Toast.LENGTH_LONG).show();
					return false;
				}
			}

			// Each user field is Base64-decoded, then AES-decrypted with the password hash. An
			// exception here or in the steps below goes to the catch, which treats the password as
			// wrong.
			privMod = HHCifrador.descifraDatosClaroAES(v_userPassword, CodificadorBase64.decode(v_usuario.getDevPrivMod()));
			privExp = HHCifrador.descifraDatosClaroAES(v_userPassword, CodificadorBase64.decode(v_usuario.getDevPrivExp()));
			privD = HHCifrador.descifraDatosClaroAES(v_userPassword, CodificadorBase64.decode(v_usuario.getDevPrivD()));
			v_privKey = HHCifrador.descifraDatosClaroAES(v_userPassword, CodificadorBase64.decode(v_usuario.getDevPrivKey()));

			// makeKeys receives exponent, modulus and D in that order, as strings built from the
			// decrypted bytes.
			keyPairUsuario = HHCifrador.makeKeys(new String(privExp), new String(privMod), new String(privD));

			v_descifradorRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			v_descifradorRsa.init(Cipher.DECRYPT_MODE, keyPairUsuario.getPrivate());

			// The encrypt and decrypt AES ciphers are built from the same decrypted key bytes.
			v_cifradorAES = HHCifrador.getCifradorAES(v_privKey, Cipher.ENCRYPT_MODE);
			v_descifradorAES = HHCifrador.getCifradorAES(v_privKey, Cipher.DECRYPT_MODE);
			// The password prompt flag is cleared only after all ciphers are ready.
			Chatlist.pidePassword = false;

		} catch (final Exception e) {
			Log.e("ERORRRRRRrrrrrrrrrrrr", "La clave NO es correcta", e);
			// Es una clave incorrecta
			v_userPassword = null;
			Toast.makeText(contexto, contexto.getResources().getString(R.string.IdentificacionIncorrecta), Toast.LENGTH_LONG).show();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ClaveEntrar", null);
			editor.commit();

			return false;
		}

		return true;
	}

	public static void verificaSeguridad(final Context contexto) {
	}


	/**
	 * Devuelve el AndroidId del dispositivo asociado a la aplicación
	 */
	public static String getAndroidId(final Context contexto) {
		// Computed on first use if onCreate has not already filled it.
		if (android_id == null) {
			android_id = Comunes.getDeviceId(contexto);
		}
		MyLog.i("ANDROID_ID ES ", ":" + android_id);
		return android_id;
	}

	/**
	 * Both font getters decode their asset once and then return the shared cached object.
	 */
	public static Typeface getAvenirReg(final Context context) {
		if (typeAvenirReg == null) {
			typeAvenirReg = Typeface.createFromAsset(context.getAssets(), "Avenir_Regular.ttf");
		}
		return typeAvenirReg;
	}

	public static Typeface getLatoLight(final Context context) {
		if (latoLight == null) {
			latoLight = Typeface.createFromAsset(context.getAssets(), "latolight.ttf");
		}
		return latoLight;
	}


	/**
	 * Example: prefix "+34" and "600111222" give "+34600111222". A null number, one already
	 * starting with '+', or a null prefix is returned unchanged. A stored user is required, since
	 * its prefix is read directly.
	 */
	public static String getTelefonoConPrefijo(final Context contexto, final String telefono) {
		String tlfCompleto = telefono;
		final String prefijo = getUsuario(contexto).getTlfPref();
		if (telefono != null && !telefono.startsWith("+") && prefijo != null) {
			tlfCompleto = prefijo + telefono;
		}
		return tlfCompleto;
	}

}
