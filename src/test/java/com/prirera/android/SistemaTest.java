/*
 * Feeds the app what Android delivers outside its screens and checks the effect through
 * Robolectric shadows and the service log: difunde sends a system broadcast, and avisos reads the
 * notifications the app has posted. The tests first get a logged-in user, a peer or a reopened app
 * from the helpers in ChatTest, PrimerUsoTest and PerfilesTest. rechazado deletes the account on
 * Prosody with prosodyctl, so the next unlock is refused.
 */
package com.prirera.android;

import static com.prirera.android.ChatTest.par;
import static com.prirera.android.Dispositivo.escribe;
import static com.prirera.android.Dispositivo.espera;
import static com.prirera.android.Dispositivo.hasta;
import static com.prirera.android.Dispositivo.pulsa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android hands the app outside its screens: the boot and network broadcasts, the push
 * service, a login that Prosody refuses, and the device info and screen views.
 */
@RunWith(RobolectricTestRunner.class)
public class SistemaTest extends ConPares {

	/**
	 * Returns every notification the shadow NotificationManager holds; the tests read the first
	 * one.
	 */
	static List<Notification> avisos() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static void difunde(String accion) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(accion));
		espera(500);
	}

	@Test
	public void bootStartsTheServiceAndTheNetworkBackNotifiesOrSendsTheUnsentMessages() throws Exception {
		Par bea = par("Bea");
		Chat chat = ChatTest.chatCon(bea);
		// The connection is dropped, and the drop awaited, before sending, so "sin red" stays
		// unsent.
		PrireRa.connection.disconnect();
		hasta("desconexion", () -> !PrireRa.connected, 5000);
		escribe(chat, R.id.ttexto, "sin red");
		pulsa(chat, R.id.bsend);
		// The password is read before the restart, because ClaveEntrar is built from it below.
		String clave = PrireRa.v_userPassword;

		Dispositivo.reinicia();
		difunde(Intent.ACTION_BOOT_COMPLETED);
		assertTrue(Background.isInstanceCreated());
		// With no remembered password yet, the network's return only posts a notification counting
		// the one pending message; once ClaveEntrar is stored, the same broadcast leads to the
		// resend.
		difunde(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Mensajespendientes, 1),
				avisos().get(0).extras.getString(Notification.EXTRA_TEXT));

		PerfilesTest.prefs().edit().putBoolean("RecordarClave", true).putString("ClaveEntrar",
				com.prirera.android.cifer.HHCifrador.cifraPasswordHash(clave, PrireRa.getAndroidId(RuntimeEnvironment.getApplication()))).commit();
		difunde(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		hasta("reenvio", () -> bea.chats().size() == 1, 30000);
		assertEquals("sin red", bea.lee(bea.chats().get(0)));
	}

	@Test
	public void pushIdGoesToTheServiceAndAPushNotifiesNewMessagesThatOpenTheChatList() throws Exception {
		PrimerUsoTest.usuarioNuevo("Ana", "1234");
		String id = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		// The id handed out by GCMRegistrar must be stored under PushId and sent to the service,
		// whose log records send_GCM_id answered with 200 0.
		assertEquals(id, PerfilesTest.prefs().getString("PushId", null));
		assertTrue(Dispositivo.logServicio().contains("send_GCM_id -> 200 0"));

		// The push is started directly on GCMIntentService with ACTION_RECEIVE, which the base
		// class routes to onMessage; "m1|hola" is the message extra.
		Intent push = new Intent(GCMRegistrar.ACTION_RECEIVE).setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class);
		RuntimeEnvironment.getApplication().startService(push.putExtra("message", "m1|hola"));
		hasta("aviso", () -> !avisos().isEmpty(), 5000);
		Notification aviso = avisos().get(0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Tienemensajesnuevos), aviso.tickerText.toString());
		// Tapping the notification must open the Chatlist.
		assertEquals(Chatlist.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** The user's account is deleted on Prosody; the app, opened again and unlocked, is refused its login. */
	static Versionbloqueada rechazado(String pin) throws Exception {
		// waitFor lets the deletion finish before the app is reopened; the config used is
		// prosody.cfg.lua in the folder of the service log.
		new ProcessBuilder("prosodyctl", "--config", new java.io.File(Dispositivo.LOG_SERVICIO).getParent() + "/prosody.cfg.lua",
				"deluser", PrireRa.v_usuario.getUsrId() + "@messenger.example").inheritIO().start().waitFor();
		Chatlist c = PerfilesTest.reabre();
		PrimerUsoTest.teclea(c, pin);
		return Dispositivo.abierta(c, Versionbloqueada.class);
	}

	@Test
	public void aRefusedLoginBlocksTheAppUntilTheUserRegistersAgain() throws Exception {
		PrimerUsoTest.usuarioNuevo("Ana", "1234");
		Versionbloqueada bloqueada = rechazado("1234");
		// The refused connection is closed, not kept as a session.
		hasta("sin sesion", () -> !PrireRa.connected && PrireRa.connection == null, 5000);
		// Back on the blocked screen must not close it.
		bloqueada.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(!bloqueada.isFinishing());
		pulsa(bloqueada, R.id.bregister);
		Register registro = Dispositivo.abierta(bloqueada, Register.class);
		// Registering from the blocked screen clears the stored user before the wizard starts.
		assertEquals(null, PrireRa.getSqllite().getUser());
		// A new account in the same run gives its own PIN and logs in as itself.
		PrimerUsoTest.usuarioNuevo(registro, "Bea", "5678");

		// The screen stays after a restart, and registering from it wipes the data for good.
		rechazado("5678");
		// The blocked screen comes back after a restart, so the block lasts beyond the process.
		bloqueada = Dispositivo.abierta(PerfilesTest.reabre(), Versionbloqueada.class);
		pulsa(bloqueada, R.id.bregister);
		// Register is the only screen left: Back from it leaves the app.
		Dispositivo.abierta(bloqueada, Register.class).onBackPressed();
		espera(300);
		assertEquals(null, Dispositivo.delante());
		Dispositivo.abierta(PerfilesTest.reabre(), Register.class);
	}

	@Test
	public void deviceInfoGoesOncePerVersionAndScreenViewsReachTheTracker() throws Exception {
		ChatTest.chatCon(par("Bea"));
		assertEquals("OPEN_CHAT", PrireRa.mTracker.get("&cd"));
		// split with a limit of -1 keeps trailing empty parts, so the length is always the number
		// of sends plus one; a log with two sends gives 3. Equal lengths before and after the
		// reopen mean that nothing new was sent.
		int envios = Dispositivo.logServicio().split("putdeviceinfo -> 200 0", -1).length;
		PrimerUsoTest.teclea(PerfilesTest.reabre(), "1234");
		hasta("conexion", () -> PrireRa.connected, 30000);
		assertEquals(envios, Dispositivo.logServicio().split("putdeviceinfo -> 200 0", -1).length);
	}
}
