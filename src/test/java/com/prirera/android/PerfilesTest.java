/*
 * Robolectric tests of the profile screens, the PIN-protected settings, PIN changes, account
 * deletion, the find-us links, the rate dialog and the tutorial. fotoDeCamara fakes a camera shot
 * with an EXIF rotation and runs it through the real crop activity, and oscuro and derecha check
 * that the saved photo ends up upright. ajustes opens the settings by typing the PIN, and
 * preferencia clicks a preference by its key. reabre restarts the device and launches the app
 * again, and botonDeValoracion uses it to reach the rate dialog. State lives across restarts in
 * the default shared preferences, the separate rate preferences file and static PrireRa fields,
 * and the tests read all three.
 */
package com.prirera.android;

import static com.prirera.android.ChatTest.par;
import static com.prirera.android.Dispositivo.espera;
import static com.prirera.android.Dispositivo.hasta;
import static com.prirera.android.Dispositivo.pulsa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.prirera.android.datos.Contacto;
import com.prirera.android.service.JsonServiceAccessor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The own profile, a contact's profile, the settings behind the PIN, the change of the PINs, the
 * deletion of the account, and the "find us" links, rate dialog and tutorials.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerfilesTest extends ConPares {

	/**
	 * The app keeps flags such as NotifLectura, RecordarClave, passwordPin and ClaveEntrar here.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void atras(Activity a) {
		// Sends a BACK key-down event through onKeyDown rather than calling onBackPressed, then
		// waits 500 ms.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		espera(500);
	}

	/** Takes a photo with the camera of the photo dialog, and crops it as CropImage does. */
	static void fotoDeCamara(Activity a) throws Exception {
		// Button2 of the photo dialog picks the camera. The camera request's EXTRA_OUTPUT names
		// the file where an 800x600 picture is written.
		PrimerUsoTest.dialogoCon(R.id.button2).findViewById(R.id.button2).performClick();
		Intent camara = AnexosTest.pedido(a);
		File tomada = new File(((Uri) camara.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(tomada.toPath(), AnexosTest.foto(800, 600));
		// The phone was held upright: the camera says that the picture is to be turned a quarter to the right.
		android.media.ExifInterface exif = new android.media.ExifInterface(tomada.getAbsolutePath());
		// Tags the shot with ROTATE_90, so the app must turn it before storing it.
		exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// After the camera result comes a crop request. It runs in a real CropImage activity built
		// by Robolectric, and that activity's result intent is fed back.
		shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
		Intent recorte = AnexosTest.pedido(a);
		Activity recortador = Robolectric.buildActivity(eu.janmuller.android.simplecropimage.CropImage.class, recorte).setup().get();
		shadowOf(a).receiveResult(recorte, Activity.RESULT_OK, shadowOf(recortador).getResultIntent());
	}

	/** Whether the picture is dark at that point, given as fractions of its width and height. */
	static boolean oscuro(byte[] imagen, double x, double y) {
		android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(imagen, 0, imagen.length);
		// Points are given as fractions: (0.75, 0.25) on a 600x800 bitmap reads pixel (450, 200).
		// A pixel counts as dark when R+G+B is below 150 out of 765.
		int c = b.getPixel((int) (b.getWidth() * x), (int) (b.getHeight() * y));
		return android.graphics.Color.red(c) + android.graphics.Color.green(c) + android.graphics.Color.blue(c) < 150;
	}

	/** The camera's dark top left quarter, turned upright, is at the top right. */
	static void derecha(byte[] imagen) {
		assertTrue(oscuro(imagen, 0.75, 0.25) && !oscuro(imagen, 0.25, 0.25));
	}

	@Test
	public void ownProfileIsStoredSentAndSeenByTheOtherUser() throws Exception {
		Par bea = par("Bea");
		Chatlist c = ContactosTest.conAgenda("Ana", bea);
		bea.conecta();
		ContactosTest.delMenu(c, R.id.menu_edit_imageview);
		UserProfile perfil = Dispositivo.abierta(c, UserProfile.class);
		perfil.findViewById(R.id.iEdit).performClick();
		Dialog dialogo = PrimerUsoTest.dialogoCon(R.id.eState);
		((TextView) dialogo.findViewById(R.id.eName)).setText("Ana Maria");
		((TextView) dialogo.findViewById(R.id.eState)).setText("de viaje");
		dialogo.findViewById(R.id.baceptar).performClick();
		perfil.findViewById(R.id.lAvatar).performClick();
		fotoDeCamara(perfil);
		// Toggles the read receipts and private rows. Going back then sends the profile, and the
		// wait needs a message with subject "NCTC" at Bea.
		pulsa(perfil, R.id.lShowRead);
		pulsa(perfil, R.id.lPrivate);
		atras(perfil);
		hasta("perfil enviado", () -> bea.recibidos.stream().anyMatch(m -> "NCTC".equals(m.getSubject())), 20000);

		// The read-receipt toggle is stored as NotifLectura false.
		assertTrue(!prefs().getBoolean("NotifLectura", true));
		assertEquals("Ana Maria", PrireRa.getSqllite().getUser().getUsrLogin());
		// Bea reads the profile from the service signed with her own key, so this is what another
		// user sees.
		Contacto visto = bea.como(() -> JsonServiceAccessor.doGetPerfil(bea.id, PrireRa.v_usuario.getUsrId()));
		assertEquals("Ana Maria", visto.getCtNombre());
		assertEquals("de viaje", visto.getCtMiestado());
		assertTrue(visto.getCtImage() != null);
		byte[] suya = bea.como(() -> JsonServiceAccessor.doGetFotoPerfil(bea.id, PrireRa.v_usuario.getUsrId()));
		// The stored photo must measure 600, the height of the shot, and stand upright.
		assertEquals(600, AnexosTest.lado(suya));
		derecha(suya);
	}

	@Test
	public void contactProfileActsOnTheContactAndTheHeaderShowsItsFullPhoto() throws Exception {
		Par bea = par("Bea");
		byte[] completa = AnexosTest.foto(640, 640);
		// The profile carries a 90x90 thumbnail. The && runs the upload of the full 640x640 photo
		// only when the profile call returns true.
		bea.como(() -> JsonServiceAccessor.doMiPerfil(bea.id, "Bea", "en clase", null, "es", "0", AnexosTest.foto(90, 90))
				&& JsonServiceAccessor.doPutFoto(bea.id, completa));
		Chat chat = ChatTest.chatCon(bea);
		bea.envia("hola", 1);
		hasta("recepcion", () -> ChatTest.textos(chat).contains("hola"), 10000);
		chat.getSupportActionBar().getCustomView().findViewById(R.id.lContactPhoto).performClick();
		// dialogoCon throws AssertionError while no such dialog shows. Catching it keeps the poll
		// going instead of failing.
		hasta("foto completa", () -> {
			try {
				return PrimerUsoTest.dialogoCon(R.id.profileImage) != null;
			} catch (AssertionError e) {
				return false;
			}
		}, 10000);
		android.widget.ImageView foto = (android.widget.ImageView) PrimerUsoTest.dialogoCon(R.id.profileImage).findViewById(R.id.profileImage);
		// The header's dialog shows the full 640-wide photo, not the 90-wide thumbnail.
		assertEquals(640, ((android.graphics.drawable.BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
		PrimerUsoTest.dialogoCon(R.id.profileImage).dismiss();

		chat.findViewById(R.id.layoutCabecera).performClick();
		ContactProfile perfil = Dispositivo.abierta(chat, ContactProfile.class);
		assertEquals("en clase", ((TextView) perfil.findViewById(R.id.eEstado)).getText().toString());
		perfil.findViewById(R.id.eTelefono).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(perfil).getNextStartedActivity().getAction());
		perfil.findViewById(R.id.lHid).performClick();
		// The lHid row copies the contact's pin to the clipboard.
		assertEquals(bea.pin, ((android.content.ClipboardManager) perfil.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
		// Toggles the secure, location and notify rows. The lock row is clicked twice:
		// isBloqueadoUsuario must read 1 after the first click and 0 after the second.
		pulsa(perfil, R.id.iSecure);
		pulsa(perfil, R.id.lAllowLoc);
		pulsa(perfil, R.id.lNotify);
		pulsa(perfil, R.id.lLock);
		hasta("bloqueo", () -> Integer.valueOf(1).equals(Comunes.isBloqueadoUsuario(PrireRa.getSqllite().getContacto(bea.id))), 5000);
		pulsa(perfil, R.id.lLock);
		hasta("desbloqueo", () -> Integer.valueOf(0).equals(Comunes.isBloqueadoUsuario(PrireRa.getSqllite().getContacto(bea.id))), 5000);
		// Deleting the chat is confirmed with the right button, which is why the chat must end up
		// empty.
		pulsa(perfil, R.id.lDelete);
		PrimerUsoTest.dialogoCon(R.id.alertDialog_buttonRight).findViewById(R.id.alertDialog_buttonRight).performClick();
		perfil.findViewById(R.id.iEdit).performClick();
		Dialog dialogo = PrimerUsoTest.dialogoCon(R.id.baceptar);
		((TextView) dialogo.findViewById(R.id.ttexto)).setText("Beatriz");
		dialogo.findViewById(R.id.baceptar).performClick();
		atras(perfil);

		// The contact is read back after leaving the profile. The new name and the toggled flags
		// are checked, and the lock must be released.
		Contacto guardado = PrireRa.getSqllite().getContacto(bea.id);
		assertEquals("Beatriz", guardado.getCtNombre());
		assertEquals(Integer.valueOf(1), guardado.getCtPrivate());
		assertEquals(Integer.valueOf(1), guardado.getCtParental());
		assertEquals(Contacto.NOTIFICAR_SI, guardado.getCtNotifLectura());
		assertEquals(Integer.valueOf(0), guardado.getCtLock());
		hasta("chat vacio", () -> ChatTest.textos(chat).isEmpty(), 5000);
	}

	/** The settings, opened from the drawer behind the PIN. */
	static Configuracion ajustes(Chatlist c, String pin) {
		ContactosTest.delMenu(c, R.id.menu_settings_button);
		// The settings item asks for the PIN, which is typed into the chat list.
		PrimerUsoTest.teclea(c, pin);
		return Dispositivo.abierta(c, Configuracion.class);
	}

	/** Clicks the row of the preference with that key. */
	static void preferencia(Configuracion conf, String clave) {
		// Walks the adapter's items rather than the visible children, so preferences scrolled out
		// of view are found as well. The view passed to performItemClick comes from getView. A
		// missing key fails the test.
		android.widget.ListView lista = (android.widget.ListView) conf.findViewById(android.R.id.list);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			Object p = lista.getAdapter().getItem(i);
			if (p instanceof android.preference.Preference && clave.equals(((android.preference.Preference) p).getKey())) {
				lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
				espera(300);
				return;
			}
		}
		throw new AssertionError("no preference " + clave);
	}

	static Chatlist reabre() throws Exception {
		// Restarts the device state, launches the app again and waits 500 ms.
		Dispositivo.reinicia();
		Chatlist c = (Chatlist) Dispositivo.lanza(PrimerUsoTest.lanzador());
		espera(500);
		return c;
	}

	@Test
	public void rememberedPasswordSetInTheSettingsOpensTheAppWithoutThePin() throws Exception {
		Chatlist c = PrimerUsoTest.usuarioNuevo("Ana", "1234");
		Configuracion conf = ajustes(c, "1234");
		preferencia(conf, "RecordarClave");
		conf.onBackPressed();
		espera(500);
		// The toggled preference must have reached Background's static flag. After a restart the
		// app must connect with no PIN typed.
		assertTrue(Background.v_pref_RecordarClave);
		reabre();
		hasta("conexion sin PIN", () -> PrireRa.connected, 30000);
	}

	static void nuevoPin(ChangePassword cambio, String pin) {
		// Waits 700 ms before pressing start, then types the new PIN once and once more to
		// confirm.
		espera(700);
		pulsa(cambio, R.id.bStart);
		PrimerUsoTest.teclea(cambio, pin);
		PrimerUsoTest.teclea(cambio, pin);
	}

	@Test
	public void changedPinsUnlockAfterARestartAndTheOldOneDoesNot() throws Exception {
		Chatlist c = PrimerUsoTest.usuarioNuevo("Ana", "1234");
		Configuracion conf = ajustes(c, "1234");
		preferencia(conf, "ChangePassword");
		ChangePassword cambio = Dispositivo.abierta(conf, ChangePassword.class);
		espera(700);
		pulsa(cambio, R.id.bStart);
		PrimerUsoTest.teclea(cambio, "5678");
		PrimerUsoTest.teclea(cambio, "5679");
		// Mismatched PINs give a toast. Typing 5678 again then completes the change, so only the
		// confirmation is asked again.
		assertEquals(cambio.getString(R.string.Lasclaveshandeseridenticas), PrimerUsoTest.textoToast());
		PrimerUsoTest.teclea(cambio, "5678");
		hasta("clave cambiada", cambio::isFinishing, 10000);
		// The second preference sets the PIN of the private zone, separate from the login PIN.
		preferencia(conf, "ChangeSecurePassword");
		nuevoPin(Dispositivo.abierta(conf, ChangePassword.class), "2468");

		Chatlist otra = reabre();
		// After a restart the old PIN 1234 must not connect, and the new 5678 must.
		PrimerUsoTest.teclea(otra, "1234");
		espera(2000);
		assertTrue(!PrireRa.connected);
		PrimerUsoTest.teclea(otra, "5678");
		hasta("conexion", () -> PrireRa.connected, 30000);
		// Switching to the secure zone refuses the login PIN and accepts the secure one, 2468.
		ContactosTest.delMenu(otra, R.id.menu_switch_secure_zone_button);
		PrimerUsoTest.teclea(otra, "5678");
		assertTrue(!PrireRa.v_chatprivados);
		PrimerUsoTest.teclea(otra, "2468");
		assertTrue(PrireRa.v_chatprivados);
	}

	@Test
	public void anOldPasswordMustBeChangedToAPinBeforeGoingOn() throws Exception {
		PrimerUsoTest.usuarioNuevo("Ana", "1234");
		// Puts the preferences in the older form: no passwordPin flag, a remembered password, and
		// ClaveEntrar holding the password hashed with the device id.
		prefs().edit().remove("passwordPin").putBoolean("RecordarClave", true).putString("ClaveEntrar",
				com.prirera.android.cifer.HHCifrador.cifraPasswordHash(PrireRa.v_userPassword, PrireRa.getAndroidId(RuntimeEnvironment.getApplication()))).commit();
		Chatlist c = reabre();
		ChangePassword cambio = Dispositivo.abierta(c, ChangePassword.class);
		// Back must not close the change screen until a PIN has been set.
		cambio.onBackPressed();
		assertTrue(!cambio.isFinishing());
		nuevoPin(cambio, "9753");
		hasta("clave cambiada", cambio::isFinishing, 10000);
		assertTrue(prefs().getBoolean("passwordPin", false));

		// With the password no longer remembered, the new PIN must unlock the app after a restart.
		prefs().edit().putBoolean("RecordarClave", false).commit();
		PrimerUsoTest.teclea(reabre(), "9753");
		hasta("conexion", () -> PrireRa.connected, 30000);
	}

	@Test
	public void deletingTheAccountChecksThePasswordAndWipesEverything() throws Exception {
		Chatlist c = PrimerUsoTest.usuarioNuevo("Ana", "1234");
		Configuracion conf = ajustes(c, "1234");
		preferencia(conf, "AccountDelete");
		DeleteUser borra = Dispositivo.abierta(conf, DeleteUser.class);
		Dispositivo.escribe(borra, R.id.tpassword, "4321");
		pulsa(borra, R.id.beliminar);
		// A wrong password is refused with a toast before anything is deleted.
		assertEquals(borra.getString(R.string.PasswordIncorrecta), PrimerUsoTest.textoToast());
		Dispositivo.escribe(borra, R.id.tpassword, "1234");
		pulsa(borra, R.id.beliminar);
		hasta("cuenta borrada", () -> PrireRa.v_usuario == null, 20000);
		Register registro = Dispositivo.abierta(borra, Register.class);
		// The service log must hold a deleteuser call that answered 200 0. Afterwards either the
		// preferences are empty or ClaveEntrar is gone, and no user remains in the database.
		assertTrue(Dispositivo.logServicio().contains("deleteuser -> 200 0"));
		assertTrue(prefs().getAll().isEmpty() || !prefs().contains("ClaveEntrar"));
		assertEquals(null, PrireRa.getSqllite().getUser());

		// A new account in the same run gives its own PIN and logs in as itself.
		Chatlist c2 = PrimerUsoTest.usuarioNuevo(registro, "Bea", "5678");

		// The user leaves the screen once the service has deleted the account, before the screen
		// has its answer: the account is wiped all the same.
		conf = ajustes(c2, "5678");
		preferencia(conf, "AccountDelete");
		borra = Dispositivo.abierta(conf, DeleteUser.class);
		Dispositivo.escribe(borra, R.id.tpassword, "5678");
		assertTrue(borra.findViewById(R.id.beliminar).isShown());
		// Splitting with limit -1 keeps trailing empty parts, so the length is one more than the
		// number of matches: a log with one deleteuser line gives 2.
		int borradas = Dispositivo.logServicio().split("deleteuser -> 200 0", -1).length;
		borra.findViewById(R.id.beliminar).performClick();
		// Polls every 20 ms, for at most 20 s, until a new deleteuser line appears, and only then
		// leaves the app and comes back.
		for (long fin = System.currentTimeMillis() + 20000; Dispositivo.logServicio().split("deleteuser -> 200 0", -1).length == borradas
				&& System.currentTimeMillis() < fin;) {
			Thread.sleep(20);
		}
		Dispositivo.saleYVuelve(2000);
		hasta("cuenta borrada", () -> PrireRa.v_usuario == null, 20000);
		assertEquals(null, PrireRa.getSqllite().getUser());
	}

	@Test
	public void findUsRowsOpenTheWebTheMailAndTheSocialApps() throws Exception {
		Chatlist c = PrimerUsoTest.usuarioNuevo("Ana", "1234");
		int[] filas = { R.id.lPadreFB, R.id.lPadreTW, R.id.lPadreInfo, R.id.lPadreWeb };
		String[] destinos = { "fb://facewebmodal/f?href=https://www.facebook.com/" + c.getString(R.string.contact_facebook_account),
				"twitter://user?screen_name=" + c.getString(R.string.contact_twitter_account), Intent.ACTION_CHOOSER, c.getString(R.string.contact_web_account) };
		// FindUs finishes after each click, so it is reopened from the menu for every row. The
		// check uses the intent's data when there is any and its action otherwise, which gives
		// ACTION_CHOOSER for the info row.
		for (int i = 0; i < filas.length; i++) {
			ContactosTest.delMenu(c, R.id.menu_find_us_button);
			FindUs donde = Dispositivo.abierta(c, FindUs.class);
			pulsa(donde, filas[i]);
			Intent abierto = shadowOf(donde).getNextStartedActivity();
			assertEquals(destinos[i], abierto.getData() != null ? abierto.getDataString() : abierto.getAction());
			assertTrue(donde.isFinishing());
		}
	}

	static SharedPreferences valoracion() {
		// A preferences file of its own holds install_date, launch_times, remind_date and opt_out.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.prirera.android.rate", android.content.Context.MODE_PRIVATE);
	}

	/** The rate dialog's button, once the app has been opened again with the PIN. */
	static android.widget.Button botonDeValoracion(int cual) throws Exception {
		// Each call restarts the app, types 1234, and returns the asked button of the first
		// AlertDialog showing, or null when none shows.
		PrimerUsoTest.teclea(reabre(), "1234");
		return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog && d.isShowing())
				.map(d -> ((android.app.AlertDialog) d).getButton(cual)).findFirst().orElse(null);
	}

	@Test
	public void rateDialogAfterItsDaysAndLaunchesAndTutorialsOnlyOnTheirFirstShowing() throws Exception {
		Chatlist c = PrimerUsoTest.usuarioNuevo("Ana", "1234");
		Dialog tutorial = PrimerUsoTest.dialogoCon(R.id.tutorial_view);
		// The tutorial closes on a click and must not show again after the restart.
		tutorial.findViewById(R.id.tutorial_view).performClick();
		assertTrue(!tutorial.isShowing());
		long dia = 24L * 60 * 60 * 1000;
		// Dates the install 11 days back with 18 launches. The first restart must still show no
		// rate dialog, and the next one must show it.
		valoracion().edit().putLong("install_date", System.currentTimeMillis() - 11 * dia).putInt("launch_times", 18).commit();
		assertEquals(null, botonDeValoracion(android.app.AlertDialog.BUTTON_NEUTRAL));
		assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.tutorial_view) != null));

		botonDeValoracion(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		// After remind later there is no dialog until remind_date is moved 11 days back.
		assertEquals(null, botonDeValoracion(android.app.AlertDialog.BUTTON_NEUTRAL));
		valoracion().edit().putLong("remind_date", System.currentTimeMillis() - 11 * dia).commit();
		botonDeValoracion(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		// After declining, the dialog stays away until opt_out is removed.
		assertEquals(null, botonDeValoracion(android.app.AlertDialog.BUTTON_POSITIVE));
		valoracion().edit().remove("opt_out").commit();
		botonDeValoracion(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting opens an ACTION_VIEW whose address ends with the app's package. The dialog
		// must then stay away.
		Intent tienda = Dispositivo.iniciado(c, Intent.ACTION_VIEW);
		assertTrue(tienda.getDataString().endsWith("details?id=" + c.getPackageName()));
		assertEquals(null, botonDeValoracion(android.app.AlertDialog.BUTTON_POSITIVE));
	}
}
