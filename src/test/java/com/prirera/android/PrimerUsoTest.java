/*
 * Drives the app as a first-time user under Robolectric: lanzador and arranca start it as the
 * launcher would, rellenaRegistro fills the registration wizard, registra sends its summary and
 * waits for the stored user, and usuarioNuevo adds the code check and the PIN unlock. The helpers
 * build on one another, so each later one assumes the screen the earlier one leaves, and
 * SistemaTest reuses usuarioNuevo and teclea. State is read from PrireRa's static fields, and
 * where the answer can come after a tap the tests wait on it with hasta instead of asserting at
 * once.
 */
package com.prirera.android;

import static com.prirera.android.Dispositivo.escribe;
import static com.prirera.android.Dispositivo.espera;
import static com.prirera.android.Dispositivo.hasta;
import static com.prirera.android.Dispositivo.pulsa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A new user's first run: the start, the registration wizard, the verification with the code and
 * the unlock with the PIN, against the servers of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimerUsoTest {

	/**
	 * Runs before every test, so each one begins after Dispositivo.reinicia.
	 */
	@Before
	public void antes() throws Exception {
		Dispositivo.reinicia();
	}

	/**
	 * Picks a random mobile number on each call: nextInt(89999999) gives 0 to 89999998, so the sum
	 * is 10000000 to 99999998 and always has eight digits; 0 gives "610000000".
	 */
	static String telefonoNuevo() {
		return "6" + (10000000 + new Random().nextInt(89999999));
	}

	/**
	 * Asks the package manager for the app's own launch intent, so the first screen is the
	 * activity the manifest marks for the launcher.
	 */
	static Intent lanzador() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/**
	 * Starts the app from that intent and returns the screen Dispositivo.sigue leads to; callers
	 * cast it, for example to Register for a new user.
	 */
	static Activity arranca() {
		return Dispositivo.sigue(Dispositivo.lanza(lanzador()));
	}

	/**
	 * Every character must be a digit, because c - '0' indexes teclas and any other character
	 * falls outside 0..9 and throws; "2468" presses 2, 4, 6 and 8, then enter.
	 */
	static void teclea(Activity a, String pin) {
		int[] teclas = { R.id.login_button_0, R.id.login_button_1, R.id.login_button_2, R.id.login_button_3, R.id.login_button_4,
				R.id.login_button_5, R.id.login_button_6, R.id.login_button_7, R.id.login_button_8, R.id.login_button_9 };
		// With a ViewFlipper, only its current page is searched, so a keypad on a hidden page is
		// not found and tecla fails instead of pressing it; without one, the whole window is
		// searched.
		View pagina = a.findViewById(R.id.viewFlipper) != null
				? ((android.widget.ViewFlipper) a.findViewById(R.id.viewFlipper)).getCurrentView() : a.getWindow().getDecorView();
		for (char c : pin.toCharArray()) {
			tecla(pagina, teclas[c - '0']);
		}
		tecla(pagina, R.id.login_registered_enter_button);
		espera(400);
	}

	/** A key of the keypad, which the user presses only while it is shown. */
	private static void tecla(View pagina, int id) {
		View v = pagina.findViewById(id);
		// A hidden or missing key fails the test here, because performClick would also work on a
		// view the user cannot see.
		assertTrue("the keypad isn't shown", v != null && v.isShown());
		v.performClick();
	}

	/** The wizard up to the summary, by phone. */
	static Register rellenaRegistro(String nombre, String telefono, String pin, String confirmacion) {
		return rellenaRegistro((Register) arranca(), nombre, telefono, pin, confirmacion);
	}

	/** The wizard, from the first page of the Register on screen, up to the summary. */
	static Register rellenaRegistro(Register r, String nombre, String telefono, String pin, String confirmacion) {
		espera(700);
		pulsa(r, R.id.P1bNewUser);
		escribe(r, R.id.P2eName, nombre);
		pulsa(r, R.id.P2bNext);
		escribe(r, R.id.P3eMobile, telefono);
		pulsa(r, R.id.P3bNext);
		// The PIN is keyed twice, first the choice and then the confirmation;
		// registerRefusesEmptyNameAndDifferentPins passes two different values to reach the
		// mismatch message.
		teclea(r, pin);
		teclea(r, confirmacion);
		return r;
	}

	/** Registers a new user by phone and leaves the app on the Verifier. */
	static Verifier registra(String nombre, String telefono, String pin) {
		return registra(rellenaRegistro(nombre, telefono, pin, pin));
	}

	/** Sends the summary of the wizard on screen; the screens that the app started before it are passed by. */
	static Verifier registra(Register r) {
		// The name is read before sending, because the wait below compares it with the login of
		// the stored user to tell this registration apart.
		String nombre = ((TextView) r.findViewById(R.id.P2eName)).getText().toString();
		// Empties Robolectric's record of the activities this Register has started, so only the
		// ones started after the summary is sent remain in it.
		while (org.robolectric.Shadows.shadowOf(r).getNextStartedActivity() != null) {
		}
		// The user exists only once hasta sees v_usuario with this login; the two taps alone don't
		// prove it.
		pulsa(r, R.id.P6bNext);
		pulsa(r, R.id.P7bNext);
		hasta("registro", () -> PrireRa.v_usuario != null && nombre.equals(PrireRa.v_usuario.getUsrLogin()), 20000);
		return (Verifier) Dispositivo.sigue(r);
	}

	/** Registers, verifies with the logged code and unlocks with the PIN: the user is logged in. */
	static Chatlist usuarioNuevo(String nombre, String pin) throws Exception {
		return usuarioNuevo((Register) arranca(), nombre, pin);
	}

	/**
	 * From the Register on screen: registers, verifies with the logged code and unlocks with the
	 * PIN, which the app asks; the user is logged in to Prosody as itself.
	 */
	static Chatlist usuarioNuevo(Register r, String nombre, String pin) throws Exception {
		// Each new user gets a fresh phone number, and the same PIN is given as both the choice
		// and the confirmation.
		Verifier v = registra(rellenaRegistro(r, nombre, telefonoNuevo(), pin, pin));
		// The code comes from Dispositivo.codigoDe for the stored user id, not from an SMS.
		escribe(v, R.id.codigoSMS, Dispositivo.codigoDe(PrireRa.v_usuario.getUsrId()));
		pulsa(v, R.id.bOpen);
		// Verification counts as done once the device private key is stored; only then is the
		// Chatlist looked for.
		hasta("verificacion", () -> PrireRa.v_usuario.getDevPrivKey() != null, 20000);
		Chatlist c = (Chatlist) Dispositivo.sigue(v);
		espera(500);
		// The Chatlist asks for the PIN before it logs in, so the PIN chosen at registration
		// unlocks it.
		teclea(c, pin);
		hasta("conexion", () -> PrireRa.connected && PrireRa.connection != null
				&& (PrireRa.v_usuario.getUsrId() + "@messenger.example").equals(String.valueOf(PrireRa.connection.getUser()).split("/")[0]), 30000);
		return c;
	}

	@Test
	public void startShowsRegisterFirstPage() {
		Activity pantalla = arranca();
		assertTrue(pantalla instanceof Register);
		TextView nuevo = (TextView) pantalla.findViewById(R.id.P1bNewUser);
		// Checks that the button's text is among the visible text of the window, not only that the
		// view exists.
		assertTrue(Dispositivo.textoVisible(pantalla.getWindow().getDecorView()).contains(nuevo.getText()));
	}

	@Test
	public void registerStoresUserAndOpensVerifierForThePhone() {
		String telefono = telefonoNuevo();
		Verifier v = registra("Ana", telefono, "1234");
		assertEquals("Ana", PrireRa.v_usuario.getUsrLogin());
		assertTrue(((TextView) v.findViewById(R.id.tTextReg)).getText().toString().endsWith(telefono));
	}

	@Test
	public void registerRefusesEmptyNameAndDifferentPins() {
		Register r = (Register) arranca();
		pulsa(r, R.id.P1bNewUser);
		// An empty name leaves Next disabled, so the wizard cannot move on.
		escribe(r, R.id.P2eName, "");
		assertFalse(r.findViewById(R.id.P2bNext).isEnabled());
		// A second launch runs the whole wizard with a confirmation that differs; it must end in
		// the mismatch toast with no stored user.
		r = rellenaRegistro("Ana", telefonoNuevo(), "1234", "4321");
		assertEquals(r.getString(R.string.Lasclaveshandeseridenticas), textoToast());
		assertNull(PrireRa.v_usuario);
	}

	@Test
	public void verifyWithLoggedCodeStoresKeysAndWrongCodeIsRefused() throws Exception {
		Verifier v = registra("Beto", telefonoNuevo(), "5678");
		// A code with a letter in it cannot match, so the app answers with the wrong-code toast
		// and keeps no private key.
		escribe(v, R.id.codigoSMS, "000000x");
		pulsa(v, R.id.bOpen);
		hasta("respuesta", () -> v.getString(R.string.Codigointroducidoincorrecto).equals(textoToast()), 20000);
		assertNull(PrireRa.v_usuario.getDevPrivKey());

		// The same screen then accepts the logged code, stores the PIN and leads to the Chatlist.
		escribe(v, R.id.codigoSMS, Dispositivo.codigoDe(PrireRa.v_usuario.getUsrId()));
		pulsa(v, R.id.bOpen);
		hasta("verificacion", () -> PrireRa.v_usuario.getDevPrivKey() != null, 20000);
		assertNotNull(PrireRa.v_usuario.getUsrPin());
		assertTrue(Dispositivo.sigue(v) instanceof Chatlist);
	}

	@Test
	public void unlockWithPinLogsInToProsody() throws Exception {
		usuarioNuevo("Carla", "24680");
		assertEquals(PrireRa.v_usuario.getUsrId() + "@messenger.example", PrireRa.connection.getUser().split("/")[0]);
	}

	/** An incoming SMS as the phone's radio hands it over (a GSM SMS-DELIVER PDU, UCS-2 text). */
	static byte[] sms(String remitente, String texto) throws Exception {
		// Example: the sender "34600000000" has 11 digits, so its length byte is 11. An F pads it
		// to 12 characters, and each pair is written with its digits swapped, so "34" becomes 0x43
		// and the final "0F" becomes 0xF0.
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04, (byte) remitente.length(), (byte) 0x91 });
		String digitos = remitente.length() % 2 == 0 ? remitente : remitente + "F";
		for (int i = 0; i < digitos.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digitos.charAt(i + 1) + digitos.charAt(i), 16));
		}
		pdu.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x71, 0x31, 0x21, 0x00, 0x00 });
		byte[] datos = texto.getBytes("UTF-16BE");
		// The UTF-16BE text takes two bytes per character, and its byte count goes out in one byte
		// through write(int), which keeps only the low eight bits, so the count is exact up to 255
		// bytes.
		pdu.write(datos.length);
		pdu.write(datos);
		return pdu.toByteArray();
	}

	@Test
	public void smsWithActivationCodeFillsTheCode() throws Exception {
		Verifier v = registra("Dani", telefonoNuevo(), "1357");
		String codigo = Dispositivo.codigoDe(PrireRa.v_usuario.getUsrId());
		// The PDU travels in the "pdus" extra of an SMS_RECEIVED broadcast, and its text is the
		// activation prefix followed by the code.
		v.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { sms("34600000000", "HushHush_Activation_Code:" + codigo) }));
		espera(200);
		assertEquals(codigo, ((TextView) v.findViewById(R.id.codigoSMS)).getText().toString());
		assertTrue(v.findViewById(R.id.bOpen).isShown());
	}

	@Test
	public void resendAfterCountdownSendsNewCodeAndCancelGoesBackToRegister() throws Exception {
		Verifier v = registra("Eva", telefonoNuevo(), "9753");
		String primero = Dispositivo.codigoDe(PrireRa.v_usuario.getUsrId());
		assertFalse(v.findViewById(R.id.bResend).isEnabled());
		// The user reads the SMS in another app and comes back during the countdown.
		Dispositivo.saleYVuelve(1000);
		// The long limit covers the whole countdown; until it ends, Resend stays disabled, as
		// asserted above.
		hasta("fin de la cuenta atras", () -> v.findViewById(R.id.bResend).isEnabled(), 100000);
		pulsa(v, R.id.bResend);
		// codigoDe returns a new value only once a new code has been issued, so the test waits
		// until it differs from the first.
		hasta("codigo nuevo", () -> !primero.equals(codigoNuevo()), 20000);

		// Back during verification asks for confirmation; the right button drops the registration,
		// which empties v_usuario and returns the app to the Register.
		pulsa(v, R.id.lBack);
		dialogoCon(R.id.alertDialog_buttonRight).findViewById(R.id.alertDialog_buttonRight).performClick();
		hasta("baja", () -> PrireRa.v_usuario == null, 20000);
		assertTrue(Dispositivo.sigue(v) instanceof Register);
	}

	/**
	 * Wraps codigoDe so it can be called inside the lambda given to hasta; any failure propagates
	 * as an IllegalStateException.
	 */
	static String codigoNuevo() {
		try {
			return Dispositivo.codigoDe(PrireRa.v_usuario.getUsrId());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void unlockWithTextPasswordAndWithRememberedPassword() throws Exception {
		usuarioNuevo("Fede", "8642");
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With passwordPin false, the app asks for the password in a text dialog instead of
		// showing the keypad; the PIN typed there logs in, and passwordPin must then be true
		// again.
		prefs.edit().putBoolean("passwordPin", false).commit();
		Dispositivo.reinicia();
		Chatlist c = (Chatlist) Dispositivo.lanza(lanzador());
		// Leaving and coming back asks once, not twice.
		Dispositivo.saleYVuelve(300);
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.password) != null).count());
		android.app.Dialog dialogo = dialogoCon(R.id.password);
		((TextView) dialogo.findViewById(R.id.password)).setText("8642");
		dialogo.findViewById(R.id.baceptar).performClick();
		hasta("conexion", () -> PrireRa.connected, 30000);
		assertTrue(prefs.getBoolean("passwordPin", false));

		// Stores the password hash, wrapped with the device id, under ClaveEntrar; the next launch
		// must then log in with no input and load the user's key pair.
		prefs.edit().putBoolean("RecordarClave", true).putString("ClaveEntrar",
				com.prirera.android.cifer.HHCifrador.cifraPasswordHash(PrireRa.v_userPassword, PrireRa.getAndroidId(c))).commit();
		Dispositivo.reinicia();
		Dispositivo.lanza(lanzador());
		hasta("conexion", () -> PrireRa.connected, 30000);
		assertNotNull(PrireRa.keyPairUsuario);
	}

	/** The dialog on screen that holds this view. */
	static android.app.Dialog dialogoCon(int id) {
		// Dialogs that Robolectric recorded but that are already closed are skipped; the first one
		// still showing that holds the view is returned.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) {
				return d;
			}
		}
		throw new AssertionError("no dialog shows " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
	}

	static String textoToast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// Returns null when no toast was shown or the toast has no view; otherwise the text comes
		// from its R.id.text child or, if there is none, from the view itself.
		if (t == null || t.getView() == null) {
			return null;
		}
		TextView texto = (TextView) t.getView().findViewById(R.id.text);
		return (texto != null ? texto : (TextView) t.getView()).getText().toString();
	}
}
