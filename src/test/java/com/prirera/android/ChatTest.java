/*
 * Drives the chat screen end to end against peers on Prosody. Each test makes peers through par,
 * which records them in a static list so cierraPares can disconnect and drop them. chatCon then
 * builds the user's agenda with those peers, connects the first one and opens its chat from the
 * contacts page. The tests type and press send, or have a peer send packets and controls, and then
 * poll the screen with hasta. The screen reads are the message texts in the lcontenedor rows, the
 * action bar header texts and the resource each row's status icon was built from.
 */
package com.prirera.android;

import static com.prirera.android.ContactosTest.fila;
import static com.prirera.android.ContactosTest.pagina;
import static com.prirera.android.Dispositivo.escribe;
import static com.prirera.android.Dispositivo.espera;
import static com.prirera.android.Dispositivo.hasta;
import static com.prirera.android.Dispositivo.pulsa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirera.android.fragment.FragmentChatlist;
import com.prirera.android.fragment.FragmentContactos;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A one-to-one chat between the app's user and a peer on Prosody whose messages the app's own
 * code builds.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ConPares {

	/**
	 * Static, so it holds every peer made through par across calls; only cierraPares empties it.
	 */
	private static final List<Par> pares = new ArrayList<>();

	/**
	 * Skips peers with no connection or one already closed, disconnects the rest, then clears the
	 * list so no peer carries over.
	 */
	static void cierraPares() throws Exception {
		for (Par p : pares) {
			if (p.xmpp != null && p.xmpp.isConnected()) {
				p.xmpp.disconnect();
			}
		}
		pares.clear();
	}

	/**
	 * Use this rather than new Par, so the peer is registered in pares and cierraPares can reach
	 * it.
	 */
	static Par par(String nombre) throws Exception {
		Par p = new Par(nombre);
		pares.add(p);
		return p;
	}

	/** The app's user, with the peers in its contacts, in the open chat with the first. */
	static Chat chatCon(Par p, Par... otros) throws Exception {
		// Copies the varargs into a mutable list and puts p at index 0, so chatCon(bea, carlos)
		// gives the agenda [Bea, Carlos] and opens Bea's chat.
		List<Par> agenda = new ArrayList<>(List.of(otros));
		agenda.add(0, p);
		Chatlist c = ContactosTest.conAgenda("Ana", agenda.toArray(new Par[0]));
		// Only the first peer is connected here; any other peer, such as Carlos in the menu test,
		// must call conecta itself.
		p.conecta();
		pulsa(c, R.id.chatlist_contacts_clickable_view);
		// Switches to the contacts page first, because the row for p.nombre is looked up in that
		// fragment.
		fila(pagina(c, FragmentContactos.class), p.nombre).performClick();
		Chat chat = Dispositivo.abierta(c, Chat.class);
		espera(1000);
		return chat;
	}

	/** The texts of the messages on screen. */
	static List<String> textos(Chat chat) {
		// Children with no trtext view are skipped, so only text rows count, in the container's
		// child order.
		List<String> textos = new ArrayList<>();
		ViewGroup cuerpo = (ViewGroup) chat.findViewById(R.id.lcontenedor);
		for (int i = 0; i < cuerpo.getChildCount(); i++) {
			TextView t = (TextView) cuerpo.getChildAt(i).findViewById(R.id.trtext);
			if (t != null) {
				textos.add(t.getText().toString());
			}
		}
		return textos;
	}

	/**
	 * Reads the action bar's custom view: tname gives the peer's name and tstate the presence
	 * line.
	 */
	static String cabecera(Chat chat, int id) {
		return ((TextView) chat.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
	}

	@Test
	public void sendAndReceiveTextEncryptedForTheContact() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		assertEquals("Bea", cabecera(chat, R.id.tname));

		escribe(chat, R.id.ttexto, "hola Bea");
		pulsa(chat, R.id.bsend);
		// Waits until Bea has at least one chat packet, then checks that what Bea reads from the
		// first one is the typed text.
		hasta("entrega", () -> !bea.chats().isEmpty(), 10000);
		assertEquals("hola Bea", bea.lee(bea.chats().get(0)));
		assertEquals(List.of("hola Bea"), textos(chat));

		bea.envia("hola Ana", 1);
		hasta("recepcion", () -> textos(chat).contains("hola Ana"), 10000);
	}

	/** The row of the message with that text. */
	static View mensaje(Chat chat, String texto) {
		ViewGroup cuerpo = (ViewGroup) chat.findViewById(R.id.lcontenedor);
		for (int i = 0; i < cuerpo.getChildCount(); i++) {
			TextView t = (TextView) cuerpo.getChildAt(i).findViewById(R.id.trtext);
			if (t != null && t.getText().toString().equals(texto)) {
				return cuerpo.getChildAt(i);
			}
		}
		throw new AssertionError(texto + " not in " + textos(chat));
	}

	/**
	 * Gives the drawable resource id behind the row's istate icon, which the tests compare with
	 * state_0 to state_3.
	 */
	static int estado(Chat chat, String texto) {
		return shadowOf(((ImageView) mensaje(chat, texto).findViewById(R.id.istate)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void receiptsChangeTheStatusIconsWhereTheSettingsAllow() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		Message suyo = bea.envia("primero", 1);
		// The receipt must match "STATE=REC:" plus the id exactly; the read acknowledgement only
		// needs to start with "STATE=LEI:" and contain the id.
		hasta("acuses", () -> bea.controles().contains("STATE=REC:" + suyo.getPacketID())
				&& bea.controles().stream().anyMatch(c -> c.startsWith("STATE=LEI:") && c.contains(suyo.getPacketID())), 10000);

		escribe(chat, R.id.ttexto, "que tal");
		pulsa(chat, R.id.bsend);
		hasta("entrega", () -> bea.chats().size() == 1, 10000);
		// The icon steps from state_1 once Bea holds the packet, to state_2 after the REC reply
		// built by Comunes.componRespuesta, to state_3 after the LEI control.
		hasta("enviado", () -> estado(chat, "que tal") == R.drawable.state_1, 5000);
		Message mio = bea.chats().get(0);
		bea.xmpp.sendPacket(Comunes.componRespuesta(mio, "REC"));
		hasta("recibido", () -> estado(chat, "que tal") == R.drawable.state_2, 5000);
		bea.control("STATE=LEI::" + mio.getPacketID());
		hasta("leido", () -> estado(chat, "que tal") == R.drawable.state_3, 5000);

		// With read notices turned off, a new incoming message must still get its REC receipt. The
		// 2000 ms pause lets any late LEI arrive before asserting that none did.
		Background.v_pref_NotifLectura = false;
		Message otro = bea.envia("segundo", 1);
		hasta("acuse de recibo", () -> bea.controles().contains("STATE=REC:" + otro.getPacketID()), 10000);
		espera(2000);
		assertTrue(bea.controles().stream().noneMatch(c -> c.startsWith("STATE=LEI:") && c.contains(otro.getPacketID())));
	}

	@Test
	public void typingAndLastSeenInTheHeader() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		hasta("en linea", () -> chat.getString(R.string.enlinea).equals(cabecera(chat, R.id.tstate)), 20000);
		escribe(chat, R.id.ttexto, "h");
		// Typing a single character is enough for the app to send the empty-payload STATE=WRT:
		// control to Bea.
		hasta("escribiendo", () -> bea.controles().contains("STATE=WRT:"), 5000);

		bea.control("STATE=WRT:");
		hasta("escribe", () -> chat.getString(R.string.escribiendo).equals(cabecera(chat, R.id.tstate)), 5000);
		// Back to "online" within 15000 ms with no further signal from Bea, so the typing state
		// ends by itself.
		hasta("deja de escribir", () -> chat.getString(R.string.enlinea).equals(cabecera(chat, R.id.tstate)), 15000);

		// The last-seen text must equal the fechaHoyPresencia format of either salida or salida
		// plus 3000 ms. This tolerates the app stamping the disconnect a little later than the
		// test's clock.
		long salida = System.currentTimeMillis();
		bea.xmpp.disconnect();
		java.text.SimpleDateFormat hoy = new java.text.SimpleDateFormat(chat.getString(R.string.fechaHoyPresencia));
		hasta("ultima vez", () -> cabecera(chat, R.id.tstate).equals(hoy.format(new java.util.Date(salida)))
				|| cabecera(chat, R.id.tstate).equals(hoy.format(new java.util.Date(salida + 3000))), 20000);
	}

	@Test
	public void messagesSentOfflineWaitAndGoOutWhenTheConnectionIsBack() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		// With Bea offline, the message still reaches state_1. Clearing her received list before
		// she reconnects makes the count of 1 prove that the server stored it.
		bea.xmpp.disconnect();
		escribe(chat, R.id.ttexto, "mientras no estabas");
		pulsa(chat, R.id.bsend);
		hasta("enviado", () -> estado(chat, "mientras no estabas") == R.drawable.state_1, 5000);
		bea.recibidos.clear();
		bea.conecta();
		hasta("guardado en el servidor", () -> bea.chats().size() == 1, 10000);

		// This time the app's own connection drops. The message stays at state_0, and only the
		// connectivity broadcast triggers the resend that gives Bea a second packet.
		PrireRa.connection.disconnect();
		hasta("desconexion", () -> !PrireRa.connected, 5000);
		escribe(chat, R.id.ttexto, "sin red");
		pulsa(chat, R.id.bsend);
		hasta("pendiente", () -> estado(chat, "sin red") == R.drawable.state_0, 5000);
		chat.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		hasta("reenvio", () -> bea.chats().size() == 2, 30000);
		assertEquals("sin red", bea.lee(bea.chats().get(1)));
		hasta("enviado", () -> estado(chat, "sin red") == R.drawable.state_1, 5000);
	}

	@Test
	public void emojiPanelCategoriesAndInsertion() throws Exception {
		Chat chat = chatCon(par("Bea"));
		chat.findViewById(R.id.iEmoji).performLongClick();
		espera(200);
		assertTrue(chat.findViewById(R.id.linearEmoji).isShown());
		pulsa(chat, R.id.botonNature);
		android.widget.GridView rejilla = (android.widget.GridView) chat.findViewById(R.id.gEmoji);
		escribe(chat, R.id.ttexto, "ab");
		((android.widget.EditText) chat.findViewById(R.id.ttexto)).setSelection(1);
		rejilla.performItemClick(null, 2, 2);
		String tag = com.prirera.android.service.EmoticonUtil.getTags(com.prirera.android.service.EmoticonUtil.Tipo.Nature).get(2);
		android.text.Editable texto = ((android.widget.EditText) chat.findViewById(R.id.ttexto)).getText();
		assertEquals("a" + tag + "b", texto.toString());
		assertEquals(1, texto.getSpans(0, texto.length(), android.text.style.ImageSpan.class).length);
	}

	@Test
	public void emptyTextAndBlockedContactAreRefused() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		pulsa(chat, R.id.bsend);
		// Pressing send with an empty field shows the MantenPresionado toast instead of sending.
		assertEquals(chat.getString(R.string.MantenPresionado), PrimerUsoTest.textoToast());

		chat.getSupportActionBar().getCustomView().findViewById(R.id.layoutCabecera).performClick();
		ContactProfile perfil = Dispositivo.abierta(chat, ContactProfile.class);
		// lLock in the contact's profile blocks Bea. After that, sending is refused with the
		// usuarioBloqueado toast and her incoming message never shows in the chat.
		pulsa(perfil, R.id.lLock);
		perfil.finish();
		espera(1000);
		escribe(chat, R.id.ttexto, "hola");
		pulsa(chat, R.id.bsend);
		assertEquals(chat.getString(R.string.usuarioBloqueado), PrimerUsoTest.textoToast());
		bea.envia("me oyes", 1);
		espera(3000);
		assertTrue(textos(chat).isEmpty());
	}

	@Test
	public void messageMenuCopiesProtectsDeletesAndForwards() throws Exception {
		Par bea = par("Bea");
		Par carlos = par("Carlos");
		Chat chat = chatCon(bea, carlos);
		carlos.conecta();
		bea.envia("para guardar", 1);
		bea.envia("para borrar", 1);
		bea.envia("para reenviar", 1);
		hasta("recepcion", () -> textos(chat).size() == 3, 10000);

		ContactosTest.menu(mensaje(chat, "para guardar").findViewById(R.id.chatline), R.id.ocopiar);
		assertEquals("para guardar", ((android.text.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
		ContactosTest.menu(mensaje(chat, "para guardar").findViewById(R.id.chatline), R.id.oProtegerMensaje);
		assertTrue(mensaje(chat, "para guardar").findViewById(R.id.tprotected).isShown());
		// Calling menu with -1 is used here to read the offered item ids. A protected message must
		// not offer oeliminar, and the dialog left open is dismissed by hand.
		assertTrue(!ContactosTest.menu(mensaje(chat, "para guardar").findViewById(R.id.chatline), -1).contains(R.id.oeliminar));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		ContactosTest.menu(mensaje(chat, "para borrar").findViewById(R.id.chatline), R.id.oeliminar);
		// Compared as sets, so the check does not depend on row order after the deletion.
		hasta("borrado", () -> new java.util.HashSet<>(textos(chat)).equals(java.util.Set.of("para guardar", "para reenviar")), 5000);

		ContactosTest.menu(mensaje(chat, "para reenviar").findViewById(R.id.chatline), R.id.oreenviar);
		Chatlist lista = Dispositivo.abierta(chat, Chatlist.class);
		pulsa(lista, R.id.chatlist_contacts_clickable_view);
		FragmentContactos contactos = pagina(lista, FragmentContactos.class);
		fila(contactos, "Carlos").performClick();
		// Forwarding goes through the Chatlist: the right-hand button of the confirmation dialog
		// sends the text to Carlos, and then Carlos's chat opens.
		PrimerUsoTest.dialogoCon(R.id.alertDialog_buttonRight).findViewById(R.id.alertDialog_buttonRight).performClick();
		hasta("reenvio", () -> carlos.chats().size() == 1, 10000);
		assertEquals("para reenviar", carlos.lee(carlos.chats().get(0)));
		Chat conCarlos = Dispositivo.abierta(lista, Chat.class);
		conCarlos.onBackPressed();
		// Back from Carlos's chat must return to the same Chatlist instance, not a new one.
		assertTrue(lista == Dispositivo.abierta(conCarlos, Chatlist.class));

		// The row menu of the lists: a contact with protected messages stays, a conversation goes.
		ContactosTest.menuDeFila(contactos, "Bea", R.id.borrarContacto);
		assertEquals(lista.getString(R.string.borrarContactoProtegidos), PrimerUsoTest.textoToast());
		pulsa(lista, R.id.chatlist_chats_clickable_view);
		FragmentChatlist chats = pagina(lista, FragmentChatlist.class);
		// Waits until both conversations, Bea and Carlos, are listed before deleting one.
		hasta("chats", () -> ContactosTest.nombres(chats).size() == 2, 5000);
		ContactosTest.menuDeFila(chats, "Carlos", R.id.borrarConversacion);
		PrimerUsoTest.dialogoCon(R.id.alertDialog_buttonRight).findViewById(R.id.alertDialog_buttonRight).performClick();
		hasta("conversacion borrada", () -> ContactosTest.nombres(chats).equals(List.of("Bea")), 5000);
	}

	@Test
	public void unknownSenderIsStoredAndOlderMessagesLoad() throws Exception {
		Chatlist c = ContactosTest.conAgenda("Ana");
		Par dora = par("Dora");
		dora.conecta();
		// Dora is not in the agenda, and her 101 messages must still create a chat row, a
		// notification and a pending count of 101.
		for (int i = 1; i <= 101; i++) {
			dora.envia("mensaje " + i, 1);
		}
		FragmentChatlist chats = pagina(c, FragmentChatlist.class);
		hasta("chat nuevo", () -> ContactosTest.nombres(chats).contains("Dora"), 20000);
		android.app.NotificationManager avisos = (android.app.NotificationManager) c.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertTrue(!shadowOf(avisos).getAllNotifications().isEmpty());
		hasta("todos", () -> ((TextView) fila(chats, "Dora").findViewById(R.id.tpending)).getText().toString().equals("101"), 20000);
		fila(chats, "Dora").performClick();
		Chat chat = Dispositivo.abierta(c, Chat.class);
		espera(1500);
		// Opening the chat shows 100 messages; bcargartodos loads the one older message, giving
		// 101.
		assertEquals(100, textos(chat).size());
		pulsa(chat, R.id.bcargartodos);
		hasta("anteriores", () -> textos(chat).size() == 101, 10000);

		pulsa(chat, R.id.baddcontact);
		// baddcontact starts an insert-or-edit intent carrying Dora's name and phone.
		android.content.Intent alta = Dispositivo.iniciado(chat, android.content.Intent.ACTION_INSERT_OR_EDIT);
		assertEquals("Dora", alta.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
		assertEquals(dora.telefono, alta.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
	}
}
