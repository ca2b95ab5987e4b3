/*
 * Drives the main list screen end to end through the helpers of Dispositivo, with each test
 * starting from the clean device that ConPares sets up. conAgenda puts the given peers into the
 * phone book before a user signs up, then waits until the first sync shows them. Tests then find
 * fragments with pagina, read the visible rows with nombres and fila, and pick row menu items with
 * menuDeFila. Results are checked on screen, in the intents the app starts, in the app's database,
 * in static PrireRa fields and in the service log.
 */
package com.prirera.android;

import static com.prirera.android.Dispositivo.escribe;
import static com.prirera.android.Dispositivo.espera;
import static com.prirera.android.Dispositivo.hasta;
import static com.prirera.android.Dispositivo.pulsa;
import static com.prirera.android.PrimerUsoTest.dialogoCon;
import static com.prirera.android.PrimerUsoTest.textoToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prirera.android.datos.Contacto;
import com.prirera.android.fragment.FragmentChatlist;
import com.prirera.android.fragment.FragmentContactos;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The two lists of the main screen, the phone-book sync, adding a contact by HiD, invitations,
 * the row's menu, the drawer and what other apps share into the app, with peers known to the
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactosTest extends ConPares {

	/**
	 * Scans the activity's attached support fragments and returns the first instance of the class.
	 * It fails with an AssertionError naming the class, so a missing page stops the test at the
	 * lookup instead of giving null.
	 */
	static <T extends Fragment> T pagina(Chatlist c, Class<T> clase) {
		for (Fragment f : c.getSupportFragmentManager().getFragments()) {
			if (clase.isInstance(f)) {
				return clase.cast(f);
			}
		}
		throw new AssertionError("no " + clase.getSimpleName());
	}

	/** The names that a list shows. */
	static List<String> nombres(ListFragment f) {
		List<String> nombres = new ArrayList<>();
		ListView lista = f.getListView();
		// Only rows the ListView has laid out count here, not every adapter item. Each row must
		// hold a TextView with id tname, or the cast fails.
		for (int i = 0; i < lista.getChildCount(); i++) {
			nombres.add(((TextView) lista.getChildAt(i).findViewById(R.id.tname)).getText().toString());
		}
		return nombres;
	}

	/**
	 * Matches the tname text exactly and returns the first such row. On failure the message lists
	 * the names shown, e.g. "Dan not in [Bea, Carlos]".
	 */
	static View fila(ListFragment f, String nombre) {
		ListView lista = f.getListView();
		for (int i = 0; i < lista.getChildCount(); i++) {
			if (((TextView) lista.getChildAt(i).findViewById(R.id.tname)).getText().toString().equals(nombre)) {
				return lista.getChildAt(i);
			}
		}
		throw new AssertionError(nombre + " not in " + nombres(f));
	}

	/**
	 * Every peer goes into the phone book before sign-up, so the sync that follows sign-up finds
	 * them.
	 */
	static Chatlist conAgenda(String nombre, Par... pares) throws Exception {
		for (Par p : pares) {
			Agenda.anade(p.nombre, p.telefono);
		}
		Chatlist c = PrimerUsoTest.usuarioNuevo(nombre, "1234");
		// Waits until the sync flag is off and the contacts list has exactly one row per peer.
		// With Bea and Carlos that is 2 rows; with no peers it waits for an empty list. Phone-book
		// entries that are not peers must therefore stay off the list, or this times out.
		hasta("sincronizacion", () -> !Chatlist.sincronizandoContactos && nombres(pagina(c, FragmentContactos.class)).size() == pares.length, 30000);
		return c;
	}

	@Test
	public void tabsShowEmptyViewsAndSearchFiltersBothLists() throws Exception {
		Chatlist c = conAgenda("Ana", new Par("Bea"), new Par("Carlos"));
		FragmentChatlist chats = pagina(c, FragmentChatlist.class);
		FragmentContactos contactos = pagina(c, FragmentContactos.class);
		// The screen opens on the chats page, whose list is still empty, so its empty view shows.
		assertEquals(Chatlist.TAB_CHATLIST, ((android.support.v4.view.ViewPager) c.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(chats.getListView().getEmptyView().isShown());
		pulsa(c, R.id.chatlist_contacts_clickable_view);
		assertEquals(Chatlist.TAB_CONTACTOS, ((android.support.v4.view.ViewPager) c.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(contactos.getListView().isShown());
		// The search hint carries the contact count as text, "2" for two peers.
		assertEquals(c.getString(R.string.search_hint_contacts, "2"), ((TextView) c.findViewById(R.id.chatlist_search_edittext)).getHint().toString());

		pulsa(c, R.id.chatlist_search_imageview);
		escribe(c, R.id.chatlist_search_edittext, "car");
		// The filtered list shows only after the main thread runs, so 300 ms of clock pass before
		// reading it.
		espera(300);
		// "car" matches "Carlos" despite the capital C, so the filter ignores case.
		assertEquals(List.of("Carlos"), nombres(contactos));
		escribe(c, R.id.chatlist_search_edittext, "");
		espera(300);
		assertEquals(2, nombres(contactos).size());
	}

	@Test
	public void phoneBookSyncAddsServiceUsersAndRemembersTheOthers() throws Exception {
		Par bea = new Par("Bea");
		// Nadie is not a peer. The id that anade returns is the key the app keeps for entries it
		// remembers without adding them.
		int nadie = Agenda.anade("Nadie", "+34 600 000 001");
		Chatlist c = conAgenda("Ana", bea);
		Contacto b = PrireRa.getSqllite().getContacto(bea.id);
		assertEquals(bea.pin, b.getcPin());
		assertTrue(PrireRa.getSqllite().getSyncContactsList().containsKey(nadie));

		Par dani = new Par("Dani");
		Agenda.anade(dani.nombre, dani.telefono);
		// The drawer needs frames drawn over about 500 ms to open before its sync button can be
		// pressed.
		pulsa(c, R.id.chatlist_toggle_imageview);
		espera(500);
		pulsa(c, R.id.menu_sync_contacts_button);
		hasta("sincronizacion", () -> nombres(pagina(c, FragmentContactos.class)).contains("Dani"), 30000);

		// A change of the phone book is synced when the list connects again, and shows there at once.
		Par eva = new Par("Eva");
		Agenda.anade(eva.nombre, eva.telefono);
		// The content change alone is not awaited. The connection drops, the profile screen opens
		// from the drawer and the user goes back, and only then is Eva expected on the list.
		c.getContentResolver().notifyChange(android.provider.ContactsContract.Contacts.CONTENT_URI, null);
		PrireRa.connection.disconnect();
		hasta("desconexion", () -> !PrireRa.connected, 5000);
		delMenu(c, R.id.menu_edit_imageview);
		PerfilesTest.atras(Dispositivo.abierta(c, UserProfile.class));
		hasta("sincronizacion automatica", () -> nombres(pagina(c, FragmentContactos.class)).contains("Eva"), 30000);

		// A new user whom Ana has in the phone book, and who has her in his, introduces himself.
		Par fran = ChatTest.par("Fran");
		Agenda.anade(fran.nombre, fran.telefono);
		fran.conecta();
		// Unlike the peers made with new Par, this one connects and sends a new-contact message,
		// which must add Fran within 10 s.
		fran.envia("Contacto", com.prirera.android.datos.Mensaje.TIPO_NUEVOCONTACTO);
		hasta("presentacion", () -> nombres(pagina(c, FragmentContactos.class)).contains("Fran"), 10000);
	}

	@Test
	public void theInvitationListAfterTheFirstSyncLeavesOutTheUsersFound() throws Exception {
		Agenda.anade("Nadie", "600 111 222");
		Chatlist c = conAgenda("Ana", new Par("Bea"));
		// Only Nadie is offered for invitation, because the sync found Bea among the service's
		// users.
		assertEquals(List.of("Nadie"), GruposTest.filas(Dispositivo.abierta(c, InviteFriends.class)));
	}

	@Test
	public void addContactByHidWithAndWithoutContest() throws Exception {
		Par bea = new Par("Bea");
		Par concurso = new Par("Concurso Verano");
		Chatlist c = conAgenda("Ana");
		pulsa(c, R.id.chatlist_toggle_imageview);
		espera(500);
		pulsa(c, R.id.menu_add_contact_button);
		Contactsadd a = Dispositivo.abierta(c, Contactsadd.class);
		// Pressing add with an empty field shows a toast asking for search data.
		pulsa(a, R.id.badd);
		assertEquals(a.getString(R.string.Especifiquelosdatosdebusqueda), textoToast());
		escribe(a, R.id.esearch, "NOEXISTE");
		pulsa(a, R.id.badd);
		hasta("busqueda", () -> a.getString(R.string.Nosehanencontradocontactosconesascondiciones).equals(textoToast()), 20000);

		// Bea's HiD typed in lower case still finds her.
		escribe(a, R.id.esearch, bea.pin.toLowerCase());
		pulsa(a, R.id.badd);
		android.app.Dialog d = esperaDialogo(R.id.alertDialog_buttonRight);
		assertTrue(Dispositivo.textoVisible(d.getWindow().getDecorView()).contains("Bea"));
		// The right button of the confirmation dialog adds the contact found.
		d.findViewById(R.id.alertDialog_buttonRight).performClick();
		hasta("lista", () -> nombres(pagina(c, FragmentContactos.class)).contains("Bea"), 20000);

		Contactsadd a2 = (Contactsadd) Dispositivo.lanza(new Intent(c, Contactsadd.class));
		escribe(a2, R.id.esearch, concurso.pin);
		pulsa(a2, R.id.badd);
		android.app.Dialog concursoDialogo = esperaDialogo(R.id.bContinue);
		concursoDialogo.findViewById(R.id.bContinue).performClick();
		// Send stays disabled until the terms box is checked and a carrier is chosen.
		assertTrue(!concursoDialogo.findViewById(R.id.bSend).isEnabled());
		((android.widget.CheckBox) concursoDialogo.findViewById(R.id.cAccept)).setChecked(true);
		((android.widget.Spinner) concursoDialogo.findViewById(R.id.carrier_selector)).setSelection(2);
		espera(200);
		concursoDialogo.findViewById(R.id.bSend).performClick();
		hasta("lista", () -> nombres(pagina(c, FragmentContactos.class)).contains("Concurso Verano"), 20000);
		// The test expects spinner index 2 to be logged by the service as carrier Vodafone.
		hasta("registro", () -> Dispositivo.logServicio().contains("anade " + concurso.id + " operador Vodafone"), 20000);
	}

	/**
	 * dialogoCon throws while no dialog holds the view, so the catch turns that into "not yet" and
	 * hasta keeps polling for up to 20 s. The final call returns the dialog it found.
	 */
	static android.app.Dialog esperaDialogo(int id) {
		hasta("dialogo", () -> {
			try {
				return dialogoCon(id) != null;
			} catch (AssertionError e) {
				return false;
			}
		}, 20000);
		return dialogoCon(id);
	}

	/** Long-presses the row and picks the item of its menu; returns the items that the menu showed. */
	static List<Integer> menuDeFila(ListFragment f, String nombre, int item) {
		return menu(fila(f, nombre), item);
	}

	/** Long-presses the view and picks the item of the context menu; returns the items that it showed. */
	static List<Integer> menu(View v, int item) {
		// The context menu shows as a dialog once the main thread runs, so 200 ms pass before it
		// is read. The cast fails if the latest dialog is not an AlertDialog.
		v.performLongClick();
		espera(200);
		ListView menu = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
		List<Integer> items = new ArrayList<>();
		int elegido = -1;
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			android.view.MenuItem m = (android.view.MenuItem) menu.getAdapter().getItem(i);
			items.add(m.getItemId());
			// Keeps the index of the matching id, -1 if absent. With items enviarZonaSegura,
			// borrarContacto, realizarLlamada and item borrarContacto, the index is 1.
			elegido = m.getItemId() == item ? i : elegido;
		}
		// When the id is not in the menu, nothing is clicked, and the call just reports the items.
		if (elegido >= 0) {
			menu.performItemClick(null, elegido, 0);
			espera(300);
		}
		return items;
	}

	@Test
	public void rowMenuMovesIntoSecureZoneCallsAndDeletesTheContact() throws Exception {
		Chatlist c = conAgenda("Ana", new Par("Bea"), new Par("Carlos"));
		pulsa(c, R.id.chatlist_contacts_clickable_view);
		FragmentContactos contactos = pagina(c, FragmentContactos.class);
		assertEquals(List.of(R.id.enviarZonaSegura, R.id.borrarContacto, R.id.realizarLlamada),
				menuDeFila(contactos, "Bea", R.id.enviarZonaSegura));
		// Moving Bea into the secure zone takes her off the normal list, and the database then
		// holds one private contact.
		hasta("lista", () -> nombres(contactos).equals(List.of("Carlos")), 5000);
		assertEquals(1, PrireRa.getSqllite().getContactos(true, false, false).stream().filter(k -> k.getCtPrivate() == 1).count());

		// The test takes the first contact this query returns to be Carlos, the one left outside
		// the zone.
		Contacto carlos = PrireRa.getSqllite().getContactos(false, false, false).get(0);
		menuDeFila(contactos, "Carlos", R.id.realizarLlamada);
		assertEquals("tel:" + carlos.getCtTlf(), Dispositivo.iniciado(c, Intent.ACTION_DIAL).getDataString());

		menuDeFila(contactos, "Carlos", R.id.borrarContacto);
		// Deleting asks for confirmation first; the right button confirms.
		dialogoCon(R.id.alertDialog_buttonRight).findViewById(R.id.alertDialog_buttonRight).performClick();
		hasta("lista", () -> nombres(contactos).isEmpty(), 5000);
		assertNull(PrireRa.getSqllite().getContacto(carlos.getContactId()));
	}

	@Test
	public void inviteFriendsBySmsOrMailWithTheTextPrefilled() throws Exception {
		// Nadie has a phone and a mail, Otro only a mail.
		Agenda.anade("Nadie", "600 111 222", "nadie@correo.example");
		Agenda.anade("Otro", "otro@correo.example");
		Chatlist c = conAgenda("Ana");
		pulsa(c, R.id.chatlist_contacts_clickable_view);
		c.findViewById(R.id.contacts_empty_invite_button).performClick();
		dialogoCon(R.id.inivte_others).findViewById(R.id.inivte_others).performClick();
		Intent otros = Dispositivo.iniciado(c, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(c.getString(R.string.InviteText), otros.getStringExtra(Intent.EXTRA_TEXT));
		c.findViewById(R.id.contacts_empty_invite_button).performClick();
		dialogoCon(R.id.invite_sms).findViewById(R.id.invite_sms).performClick();

		InviteFriends i = Dispositivo.abierta(c, InviteFriends.class);
		pulsa(i, R.id.radio1_ninguno);
		// Choosing none and then all selects every row.
		pulsa(i, R.id.radio1_todos);
		pulsa(i, R.id.bsend);
		android.app.Dialog texto = dialogoCon(R.id.ttexto);
		assertEquals(i.getString(R.string.InviteText), ((TextView) texto.findViewById(R.id.ttexto)).getText().toString());
		((TextView) texto.findViewById(R.id.ttexto)).setText("Ven a hablar");
		texto.findViewById(R.id.baceptar).performClick();
		dialogoCon(R.id.alertDialog_buttonRight).findViewById(R.id.alertDialog_buttonRight).performClick();
		Intent sms = Dispositivo.iniciado(i, Intent.ACTION_VIEW);
		// Numbers lose their spaces and each is followed by ", ", so "600 111 222" gives
		// "sms:600111222, ". Otro has no phone and is left out.
		assertEquals("sms:600111222, ", sms.getDataString());
		assertEquals("Ven a hablar", sms.getStringExtra("sms_body"));

		pulsa(i, R.id.bmail);
		pulsa(i, R.id.bsend);
		dialogoCon(R.id.ttexto).findViewById(R.id.baceptar).performClick();
		Intent correo = Dispositivo.iniciado(i, Intent.ACTION_SEND);
		// The mail holds both addresses in phone-book order. Its text is the default one, because
		// the edit dialog was accepted unchanged.
		assertEquals(List.of("nadie@correo.example", "otro@correo.example"), List.of(correo.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(i.getString(R.string.InviteText), correo.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void drawerShowsTheUserSwitchesSecureZoneCopiesHidAndOpensScreens() throws Exception {
		Chatlist c = conAgenda("Ana", new Par("Bea"));
		assertEquals("Ana", ((TextView) c.findViewById(R.id.menu_name_textview)).getText().toString());
		assertEquals(c.getString(R.string.estadoDefault), ((TextView) c.findViewById(R.id.menu_status_textview)).getText().toString());
		assertNotNull(((android.widget.ImageView) c.findViewById(R.id.menu_logo_imageview)).getDrawable());
		FragmentContactos contactos = pagina(c, FragmentContactos.class);
		pulsa(c, R.id.chatlist_contacts_clickable_view);
		menuDeFila(contactos, "Bea", R.id.enviarZonaSegura);
		hasta("lista", () -> nombres(contactos).isEmpty(), 5000);

		delMenu(c, R.id.menu_switch_secure_zone_button);
		assertTrue(c.findViewById(R.id.chatlist_pin_container).isShown());
		// Switching the zone asks for the PIN first. Entering it sets the private-chats flag.
		PrimerUsoTest.teclea(c, "1234");
		assertTrue(PrireRa.v_chatprivados);
		hasta("zona segura", () -> nombres(contactos).equals(List.of("Bea")), 5000);
		// Inside the zone, Bea's menu offers taking her out, and menuDeFila picks that item.
		assertTrue(menuDeFila(contactos, "Bea", R.id.sacarZonaSegura).contains(R.id.sacarZonaSegura));
		delMenu(c, R.id.menu_switch_secure_zone_button);
		assertTrue(!PrireRa.v_chatprivados);
		// Bea was taken out, so she shows again once the zone is left.
		hasta("fuera de la zona", () -> nombres(contactos).equals(List.of("Bea")), 5000);

		pulsa(c, R.id.chatlist_toggle_imageview);
		espera(500);
		pulsa(c, R.id.menu_hid_imageview);
		android.content.ClipboardManager portapapeles = (android.content.ClipboardManager) c.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		// Pressing the HiD copies the user's PIN to the clipboard.
		assertEquals(PrireRa.v_usuario.getUsrPin(), portapapeles.getPrimaryClip().getItemAt(0).getText().toString());

		delMenu(c, R.id.menu_create_group_button);
		Dispositivo.abierta(c, MucCreate.class);
		delMenu(c, R.id.menu_find_us_button);
		Dispositivo.abierta(c, FindUs.class);
		delMenu(c, R.id.menu_edit_imageview);
		Dispositivo.abierta(c, UserProfile.class);
		delMenu(c, R.id.menu_settings_button);
		// Settings opens only after the PIN is entered.
		PrimerUsoTest.teclea(c, "1234");
		Dispositivo.abierta(c, Configuracion.class);
	}

	/** Opens the drawer, presses the item and lets the drawer close. */
	static void delMenu(Chatlist c, int item) {
		// The 500 ms waits draw the frames that move the drawer open, and then closed after the
		// item is pressed.
		pulsa(c, R.id.chatlist_toggle_imageview);
		espera(500);
		pulsa(c, item);
		espera(500);
	}

	@Test
	public void sharedTextSmsAndContactRowOpenTheChat() throws Exception {
		Par bea = new Par("Bea");
		Chatlist c = conAgenda("Ana", bea);
		// The phone app hands the number to the app's task, whose list is on screen.
		Chatlist enPantalla = (Chatlist) Dispositivo.lanza(new Intent(Intent.ACTION_SENDTO, android.net.Uri.fromParts("smsto", bea.telefono, null))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// With NEW_TASK and the list in front, lanza hands the intent to that same list instead of
		// creating a new one.
		assertTrue(enPantalla == c);
		Dispositivo.abierta(c, Chat.class);
		assertEquals(bea.id, PrireRa.v_usuariochat.getContactId());
		// Without the flag a new list activity is created, and it opens the same chat.
		Chatlist sms = (Chatlist) Dispositivo.lanza(new Intent(Intent.ACTION_SENDTO, android.net.Uri.fromParts("smsto", bea.telefono, null)));
		Dispositivo.abierta(sms, Chat.class);
		assertEquals(bea.id, PrireRa.v_usuariochat.getContactId());
		// A number whose plus isn't encoded opens the same chat.
		Chatlist mas = (Chatlist) Dispositivo.lanza(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:" + bea.telefono)));
		Dispositivo.abierta(mas, Chat.class);
		assertEquals(bea.id, PrireRa.v_usuariochat.getContactId());

		// For a number unknown to the app, the SMS app is opened with the invitation text for new
		// users.
		Chatlist desconocido = (Chatlist) Dispositivo.lanza(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("sms:600999888")));
		Intent app = Dispositivo.iniciado(desconocido, Intent.ACTION_VIEW);
		assertEquals("600999888", app.getStringExtra("address"));
		assertEquals(c.getString(R.string.SmsNewUsers), app.getStringExtra("sms_body"));

		Chatlist texto = (Chatlist) Dispositivo.lanza(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "mira esto"));
		pulsa(texto, R.id.chatlist_contacts_clickable_view);
		fila(pagina(texto, FragmentContactos.class), "Bea").performClick();
		Chat chat = Dispositivo.abierta(texto, Chat.class);
		// Text shared from another app is placed in the message field of the chat picked from the
		// contacts page.
		assertEquals("mira esto", ((TextView) chat.findViewById(R.id.ttexto)).getText().toString());

		// Clearing the chat user ensures that the later assertion proves this launch set it.
		PrireRa.v_usuariochat = null;
		android.net.Uri fila = Agenda.perfil(bea.id);
		Chatlist ver = (Chatlist) Dispositivo.lanza(new Intent(Intent.ACTION_VIEW, fila).setClass(c, Chatlist.class));
		Dispositivo.abierta(ver, Chat.class);
		assertEquals(bea.id, PrireRa.v_usuariochat.getContactId());
	}

	@Test
	public void afterAShareTheFirstListStillRefreshes() throws Exception {
		// Bea comes from ChatTest.par so that she can connect and send messages.
		Par bea = ChatTest.par("Bea");
		Chatlist c = conAgenda("Ana", bea, new Par("Carlos"));
		bea.conecta();
		Chatlist texto = (Chatlist) Dispositivo.lanza(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "mira esto"));
		pulsa(texto, R.id.chatlist_contacts_clickable_view);
		fila(pagina(texto, FragmentContactos.class), "Carlos").performClick();
		Chat chat = Dispositivo.abierta(texto, Chat.class);
		chat.onBackPressed();
		Dispositivo.abierta(chat, Chatlist.class).onBackPressed();
		espera(500);
		// Backing out of the share flow returns to the first list, which asks for the PIN.
		assertTrue(c.findViewById(R.id.chatlist_pin_container).isShown());
		PrimerUsoTest.teclea(c, "1234");

		bea.envia("hola Ana", 1);
		// After the share, the first list must still pick up a new message and show Bea on the
		// chats page.
		hasta("mensaje nuevo", () -> nombres(pagina(c, FragmentChatlist.class)).contains("Bea"), 10000);
		pulsa(c, R.id.chatlist_contacts_clickable_view);
		menuDeFila(pagina(c, FragmentContactos.class), "Carlos", R.id.enviarZonaSegura);
		// The contact menu of the first list must still work: moving Carlos into the zone takes
		// him off the list.
		hasta("zona segura", () -> !nombres(pagina(c, FragmentContactos.class)).contains("Carlos"), 5000);
	}
}
