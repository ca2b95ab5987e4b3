/*
 * Activity with three ViewFlipper pages: an intro page, a keypad for the new PIN, and a second
 * keypad to confirm it. numericPasswordEntered, called by both KeypadFragment instances, keeps the
 * first entry and compares the second with it. On a match, mode 3 stores a hash of the PIN locally
 * as the safe-zone key. Modes 1 and 2 run CambiaClave off the UI thread to change the password on
 * the server and re-encrypt the user's stored private-key fields. The mode is read from
 * PrireRa.password_option_change_password in onCreate.
 */
package com.prirera.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.datos.Usuario;
import com.prirera.android.fragment.KeypadFragment;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.MyLog;

/**
 * Cambio de clave con el teclado numerico, en el modo de PrireRa.password_option_change_password:
 * 1, paso obligado de una clave de texto antigua a un PIN; 2, cambio de la clave de acceso; 3,
 * clave de la zona segura. La clave nueva se pide dos veces.
 */
public class ChangePassword extends HushHushActivity implements KeypadFragment.KeypadListener {

	/**
	 * 1, 2 or 3, taken from PrireRa; titulos is indexed with modo - 1, so any other value throws
	 * in onCreate.
	 */
	private int modo;
	private ViewFlipper vf;
	/**
	 * The first PIN entered; null means the next keypad entry is the first one.
	 */
	private String password1 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
		modo = PrireRa.password_option_change_password;
		vf = (ViewFlipper) findViewById(R.id.viewFlipper);

		int[] titulos = { R.string.Cambioapin, R.string.Cambiarclavedeacceso, R.string.Clavedezonasegura };
		((TextView) findViewById(R.id.tTitle1)).setText(titulos[modo - 1]);
		((Button) findViewById(R.id.bStart)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vf.showNext();
			}
		});
		findViewById(R.id.l2Back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vf.showPrevious();
			}
		});
		findViewById(R.id.l3Back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Going back from the confirmation page drops the first PIN, so the next entry
				// starts over.
				password1 = null;
				vf.showPrevious();
			}
		});

		final View dummy = findViewById(R.id.change_password_dummy_view);
		// Fragments are only added when none exist, so after a recreation the restored keypads are
		// kept.
		if (getSupportFragmentManager().findFragmentById(R.id.change_password_2_container) == null) {
			// Delayed 500 ms so that the dummy view has been laid out; its height sizes the
			// keypads, and before layout getHeight returns 0.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					replaceFragment(KeypadFragment.newInstance(dummy.getHeight()), R.id.change_password_2_container);
					replaceFragment(KeypadFragment.newInstance(dummy.getHeight()), R.id.change_password_3_container);
				}
			}, 500);
		}
		getSupportActionBar().setTitle(R.string.Configuracion);
	}

	@Override
	public void onBackPressed() {
		// El cambio de una clave antigua a un PIN es obligado.
		if (modo != 1) {
			super.onBackPressed();
		}
	}

	@Override
	public void numericPasswordEntered(String pin) {
		// First entry: for example, 1234 is kept and the confirmation page is shown.
		if (password1 == null) {
			password1 = pin;
			vf.showNext();
		} else if (!password1.equals(pin)) {
			Comunes.showCustomToast(this, R.drawable.icn_not_allowed, getString(R.string.Lasclaveshandeseridenticas), Toast.LENGTH_SHORT);
		} else if (modo == 3) {
			// Only the hash of the PIN is kept, in the static field and under "ZonaSegura", with
			// no server call.
			Background.v_pref_ZonaSegura = HHCifrador.hashPassword(pin.getBytes());
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ZonaSegura", Background.v_pref_ZonaSegura).commit();
			Comunes.showCustomToast(this, R.drawable.icn_check, getString(R.string.Clavecambiada), Toast.LENGTH_SHORT);
			finish();
		} else {
			// In modes 1 and 2 the hash of the PIN, not the PIN itself, becomes the new account
			// password.
			new CambiaClave().execute(HHCifrador.hashPassword(pin.getBytes()));
		}
	}

	/**
	 * Cambia la clave en el servicio y vuelve a cifrar con ella las claves guardadas del usuario.
	 */
	private class CambiaClave extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... nueva) {
			// The current password is read before anything changes, because the stored key parts
			// are decrypted with it.
			String vieja = PrireRa.v_userPassword;
			try {
				// The server is changed first; if it refuses, nothing local is touched and the
				// result is false.
				if (!JsonServiceAccessor.doCPSecure(PrireRa.v_usuario.getUsrId(), vieja, nueva[0])) {
					return false;
				}
				Usuario usuario = PrireRa.v_usuario;
				// Each of the four private-key parts is decrypted with the old password and
				// encrypted again with the new one.
				usuario.setDevPrivMod(recifra(usuario.getDevPrivMod(), vieja, nueva[0]));
				usuario.setDevPrivExp(recifra(usuario.getDevPrivExp(), vieja, nueva[0]));
				usuario.setDevPrivD(recifra(usuario.getDevPrivD(), vieja, nueva[0]));
				usuario.setDevPrivKey(recifra(usuario.getDevPrivKey(), vieja, nueva[0]));
				PrireRa.getSqllite().updateUser(usuario);
				// Set only after the database holds the re-encrypted parts, so the password in
				// memory matches the stored keys.
				PrireRa.v_userPassword = nueva[0];

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangePassword.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("passwordPin", true);
				// With "RecordarClave" on, the remembered password is replaced by the new hash,
				// encrypted with the Android id.
				if (prefs.getBoolean("RecordarClave", false)) {
					editor.putString("ClaveEntrar", HHCifrador.cifraPasswordHash(nueva[0], PrireRa.getAndroidId(ChangePassword.this)));
				}
				editor.commit();
				return true;
			} catch (Exception e) {
				MyLog.printStackTrace(e);
				return false;
			}
		}

		/**
		 * Base64 text in and Base64 text out; in between, the bytes are the plain key part.
		 */
		private String recifra(String dato, String vieja, String nueva) throws Exception {
			byte[] claro = HHCifrador.descifraDatosClaroAES(vieja, CodificadorBase64.decode(dato));
			return CodificadorBase64.encodeToString(HHCifrador.cifraDatosClaroAES(nueva, claro));
		}

		@Override
		protected void onPostExecute(Boolean cambiada) {
			// Runs on the UI thread, so it can show the toast and finish the activity.
			if (cambiada) {
				Comunes.showCustomToast(ChangePassword.this, R.drawable.icn_check, getString(R.string.Clavecambiada), Toast.LENGTH_SHORT);
				finish();
			} else {
				Comunes.showCustomToast(ChangePassword.this, R.drawable.icn_not_allowed, getString(R.string.Nosehapodidoconectarconelservidor), Toast.LENGTH_LONG);
			}
		}
	}
}
