/*
 * Robolectric tests that drive the app's group screens while peers, logged in over XMPP through
 * Par, read what reaches them. creaGrupo fills the user's contacts with the peers, connects each
 * one, ticks members in MucCreate through marca, and then polls until grupo() finds a groupchat
 * contact in operative status in the local database. abreGrupo and perfil then open that group's
 * chat and profile, and propietarios asks the room for its owners through a peer's connection.
 * grupo() returns the first groupchat contact it finds, so every helper assumes that the user has
 * at most one group.
 */
package com.prirera.android;

import static com.prirera.android.ChatTest.par;
import static com.prirera.android.Dispositivo.escribe;
import static com.prirera.android.Dispositivo.espera;
import static com.prirera.android.Dispositivo.hasta;
import static com.prirera.android.Dispositivo.pulsa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.fragment.FragmentChatlist;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group chats of the app's user with peers: creating the group and its room, messages both ways,
 * adding members, leaving, renaming and the group's photo.
 */
@RunWith(RobolectricTestRunner.class)
public class GruposTest extends ConPares {

	/** Ticks the rows of a member picker with those names. */
	static void marca(android.app.Activity a, String... nombres) {
		// Only rows that the ListView holds as children are searched. A name that matches no row
		// clicks nothing, and a name on several rows clicks each of them.
		ListView lista = (ListView) a.findViewById(R.id.lcontacts);
		for (String nombre : nombres) {
			for (int i = 0; i < lista.getChildCount(); i++) {
				View fila = lista.getChildAt(i);
				if (((TextView) fila.findViewById(R.id.tname)).getText().toString().equals(nombre)) {
					fila.findViewById(R.id.contacbackground).performClick();
				}
			}
		}
		// Gives the picker 100 ms to settle after the clicks.
		espera(100);
	}

	/** The names of a member picker's rows, each readable on its row. */
	static List<String> filas(android.app.Activity a) {
		List<String> nombres = new ArrayList<>();
		ListView lista = (ListView) a.findViewById(R.id.lcontacts);
		for (int i = 0; i < lista.getChildCount(); i++) {
			TextView nombre = (TextView) lista.getChildAt(i).findViewById(R.id.tname);
			// Assumes each row's background is a ColorDrawable. A contrast ratio above 4.5 counts
			// as readable: black text on white scores 21.
			int fondo = ((ColorDrawable) lista.getChildAt(i).getBackground()).getColor();
			assertTrue(ColorUtils.calculateContrast(nombre.getCurrentTextColor(), fondo) > 4.5);
			nombres.add(nombre.getText().toString());
		}
		return nombres;
	}

	/** The app's user, with the peers in contacts, creates the group with them. */
	static Chatlist creaGrupo(String nombre, Par... miembros) throws Exception {
		return creaGrupo(nombre, miembros, miembros);
	}

	static Chatlist creaGrupo(String nombre, Par[] agenda, Par... miembros) throws Exception {
		Chatlist c = ContactosTest.conAgenda("Ana", agenda);
		for (Par p : agenda) {
			p.conecta();
		}
		ContactosTest.delMenu(c, R.id.menu_create_group_button);
		MucCreate crea = Dispositivo.abierta(c, MucCreate.class);
		// The picker must offer at least every peer in the agenda, whether or not it will be
		// ticked.
		assertTrue(filas(crea).containsAll(java.util.Arrays.stream(agenda).map(p -> p.nombre).toList()));
		marca(crea, miembros[0].nombre);
		// With one member ticked but no name typed yet, the add button must still be disabled.
		assertTrue(!crea.findViewById(R.id.badd).isEnabled());
		escribe(crea, R.id.ename, nombre);
		// Members are clicked a counted number of times. miembros[0] is clicked here, inside the
		// loop and again below, three clicks in all. Every other member is clicked once. Each
		// member therefore ends on an odd number of clicks.
		for (Par p : miembros) {
			marca(crea, p.nombre);
		}
		marca(crea, miembros[0].nombre);
		// A search that shows only the last member keeps the others ticked.
		pulsa(crea, R.id.action_search);
		((android.support.v7.widget.SearchView) crea.findViewById(R.id.action_search)).setQuery(miembros[miembros.length - 1].nombre, false);
		espera(300);
		assertEquals(List.of(miembros[miembros.length - 1].nombre), filas(crea));
		// Pressing add after the search checks that members hidden by the filter still take part
		// in the group.
		pulsa(crea, R.id.badd);
		// Room creation goes through the server, so this polls for up to 30 s for the local
		// contact to turn operative.
		hasta("sala", () -> grupo() != null && Contacto.GROUPCHAT_STATUS_OPERATIVO.equals(grupo().getCtStatus()), 30000);
		return c;
	}

	/** The group that the app's user has. */
	static Contacto grupo() {
		// Returns null when no contact has the groupchat device type.
		for (Contacto c : PrireRa.getSqllite().getContactos(true, true, true)) {
			if (Contacto.DEVICE_TYPE_GROUPCHAT.equals(c.getCtdevicetype())) {
				return c;
			}
		}
		return null;
	}

	static List<String> propietarios(Par p, Contacto grupo) throws Exception {
		List<String> jids = new ArrayList<>();
		for (Affiliate a : new MultiUserChat(p.xmpp, grupo.getContactId() + "@muc.messenger.example").getOwners()) {
			jids.add(a.getJid().split("@")[0]);
		}
		java.util.Collections.sort(jids);
		return jids;
	}

	static Chat abreGrupo(Chatlist c) {
		FragmentChatlist chats = ContactosTest.pagina(c, FragmentChatlist.class);
		// Waits until the chat list shows the group, clicks its row, and allows 1 s for the chat
		// to load.
		hasta("grupo en la lista", () -> ContactosTest.nombres(chats).contains(grupo().getCtNombre()), 10000);
		ContactosTest.fila(chats, grupo().getCtNombre()).performClick();
		Chat chat = Dispositivo.abierta(c, Chat.class);
		espera(1000);
		return chat;
	}

	@Test
	public void createGroupRegistersItsKeysAndMakesTheMembersOwners() throws Exception {
		Par bea = par("Bea");
		Par carlos = par("Carlos");
		Chatlist c = creaGrupo("Excursion", bea, carlos);
		Contacto g = grupo();
		// The expected owners are the app's user and both peers, sorted the same way propietarios
		// sorts.
		List<String> esperados = new ArrayList<>(List.of(PrireRa.v_usuario.getUsrId(), bea.id, carlos.id));
		java.util.Collections.sort(esperados);
		assertEquals(esperados, propietarios(bea, g));
		hasta("aviso", () -> !bea.chats().isEmpty() && !carlos.chats().isEmpty(), 10000);
		// The peer fetches the group's data signed with its own key. A matching private exponent
		// shows that the members share the group's key, and the first notice decrypts with that
		// key to the group's name.
		Contacto suyo = bea.como(() -> com.prirera.android.service.JsonServiceAccessor.get_contact_data(bea.id, g.getContactId(), c, false));
		assertEquals(g.getDevPrivD(), suyo.getDevPrivD());
		assertTrue(Par.lee(bea.chats().get(0), suyo).contains("Excursion"));
		hasta("en la lista", () -> ContactosTest.nombres(ContactosTest.pagina(c, FragmentChatlist.class)).contains("Excursion"), 10000);
	}

	@Test
	public void membersMessagesReachTheOthersEncryptedWithTheGroupsKeyAndShowTheirSender() throws Exception {
		Par bea = par("Bea");
		Par carlos = par("Carlos");
		Chat chat = abreGrupo(creaGrupo("Excursion", bea, carlos));
		Contacto g = grupo();
		// Counts the peer's earlier chat messages, so index avisos is the first message that
		// arrives after sending.
		int avisos = bea.chats().size();
		escribe(chat, R.id.ttexto, "salimos a las 9");
		pulsa(chat, R.id.bsend);
		hasta("entrega", () -> bea.chats().size() > avisos && carlos.chats().size() > avisos, 10000);
		assertEquals("salimos a las 9", Par.lee(bea.chats().get(avisos), g));
		assertEquals("salimos a las 9", Par.lee(carlos.chats().get(avisos), g));

		bea.enviaAlGrupo(g, "llevo bocadillos");
		hasta("recepcion", () -> ChatTest.textos(chat).contains("llevo bocadillos"), 10000);
		// A peer's message in the room is shown under that peer's name.
		assertEquals("Bea", ((TextView) ChatTest.mensaje(chat, "llevo bocadillos").findViewById(R.id.tsender)).getText().toString());
	}

	/** The group's profile, opened from the chat's header once the chat knows the members. */
	static ContactProfile perfil(Chat chat) {
		// The header is only clicked once PrireRa.v_miembrosMuc holds members.
		hasta("miembros", () -> !PrireRa.v_miembrosMuc.isEmpty(), 10000);
		pulsa(chat, R.id.layoutCabecera);
		return Dispositivo.abierta(chat, ContactProfile.class);
	}

	@Test
	public void addMembersListsOnlyContactsOutsideTheGroupAndNoticesTheGroup() throws Exception {
		Par bea = par("Bea");
		Par carlos = par("Carlos");
		Par dani = par("Dani");
		// Dani is in the agenda but is not ticked, so he stays outside the group.
		Chat chat = abreGrupo(creaGrupo("Excursion", new Par[] { bea, carlos, dani }, bea, carlos));
		ContactProfile perfil = perfil(chat);
		pulsa(perfil, R.id.lPadreMucAdd);
		MucAddContact anade = Dispositivo.abierta(perfil, MucAddContact.class);
		assertEquals(List.of("Dani"), filas(anade));
		marca(anade, "Dani");
		pulsa(anade, R.id.badd);
		hasta("aviso", () -> !dani.chats().isEmpty(), 10000);
		// Dani's first notice, decrypted with the group key, names him, and he becomes an owner of
		// the room.
		assertTrue(Par.lee(dani.chats().get(0), grupo()).contains("Dani"));
		assertTrue(propietarios(bea, grupo()).contains(dani.id));
	}

	static void abandona(ContactProfile perfil) {
		pulsa(perfil, R.id.lPadreMucExit);
		// Confirms leaving with the dialog's right button and waits 1 s.
		PrimerUsoTest.dialogoCon(R.id.alertDialog_buttonRight).findViewById(R.id.alertDialog_buttonRight).performClick();
		espera(1000);
	}

	@Test
	public void leavingIsRefusedWhileMessagesAreProtectedAndOtherwiseNoticesTheOthers() throws Exception {
		Par bea = par("Bea");
		Par carlos = par("Carlos");
		Chatlist c = creaGrupo("Excursion", bea, carlos);
		Chat chat = abreGrupo(c);
		Contacto g = grupo();
		escribe(chat, R.id.ttexto, "guardalo");
		pulsa(chat, R.id.bsend);
		// Marks the sent message as protected through its context menu.
		ContactosTest.menu(ChatTest.mensaje(chat, "guardalo").findViewById(R.id.chatline), R.id.oProtegerMensaje);
		ContactProfile perfil = perfil(chat);
		abandona(perfil);
		// While a protected message exists, leaving is refused with a toast and the group stays.
		assertEquals(perfil.getString(R.string.quitarProtegidos), PrimerUsoTest.textoToast());
		assertTrue(grupo() != null);

		perfil.onBackPressed();
		ContactosTest.menu(ChatTest.mensaje(chat, "guardalo").findViewById(R.id.chatline), R.id.oDesprotegerMensaje);
		carlos.enviaAlGrupo(g, "te vas?");
		hasta("mensaje", () -> ChatTest.textos(chat).contains("te vas?"), 10000);
		// Counts Bea's messages before leaving, so the notice about leaving is whichever message
		// arrives last after that.
		int avisos = bea.chats().size();
		abandona(perfil(chat));
		hasta("aviso", () -> bea.chats().size() > avisos, 10000);
		assertTrue(Par.lee(bea.chats().get(bea.chats().size() - 1), g).contains(perfil.getString(R.string.haabandonadoelgrupo)));
		// After leaving, the owners are only Bea and Carlos.
		assertEquals(List.of(bea.id, carlos.id).stream().sorted().toList(), propietarios(bea, g));
		// A message arriving after leaving gives the app 3 s. The group must then be gone from the
		// database and from the chat list.
		carlos.enviaAlGrupo(g, "adios Ana");
		espera(3000);
		assertTrue(grupo() == null);
		assertTrue(!ContactosTest.nombres(ContactosTest.pagina(c, FragmentChatlist.class)).contains("Excursion"));
	}

	@Test
	public void theLastMemberLeavingDestroysTheRoom() throws Exception {
		Par bea = par("Bea");
		Chat chat = abreGrupo(creaGrupo("Excursion", bea));
		Contacto g = grupo();
		// Bea joins, revokes her own membership and leaves, so the app's user is the last member
		// when leaving.
		MultiUserChat sala = new MultiUserChat(bea.xmpp, g.getContactId() + "@muc.messenger.example");
		sala.join(bea.id);
		sala.revokeMembership(bea.id + "@messenger.example");
		sala.leave();
		abandona(perfil(chat));
		// getRoomInfo throws once the room no longer exists. Polling treats the exception as
		// destroyed.
		hasta("sala destruida", () -> {
			try {
				MultiUserChat.getRoomInfo(bea.xmpp, g.getContactId() + "@muc.messenger.example");
				return false;
			} catch (Exception e) {
				return true;
			}
		}, 10000);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void renameAndPhotoReachTheOtherMembersAndTheProfileListsThem() throws Exception {
		Par bea = par("Bea");
		Par carlos = par("Carlos");
		Chat chat = abreGrupo(creaGrupo("Excursion", bea, carlos));
		Contacto g = grupo();
		ContactProfile perfil = perfil(chat);
		// The profile's lGroupLine must hold exactly two child views.
		assertEquals(2, ((ViewGroup) perfil.findViewById(R.id.lGroupLine)).getChildCount());

		pulsa(perfil, R.id.iEdit);
		android.app.Dialog dialogo = PrimerUsoTest.dialogoCon(R.id.baceptar);
		((TextView) dialogo.findViewById(R.id.ttexto)).setText("Excursion al lago");
		dialogo.findViewById(R.id.baceptar).performClick();
		assertTrue(Dispositivo.textoVisible(perfil.getWindow().getDecorView()).contains("Excursion al lago"));
		pulsa(perfil, R.id.foto_clickable);
		PerfilesTest.fotoDeCamara(perfil);
		// Messages are counted before going back, because the changes are expected only after
		// leaving the profile. The wait then needs both a new chat message and one with subject
		// "NCTC".
		int avisos = bea.chats().size();
		PerfilesTest.atras(perfil);
		hasta("avisos", () -> bea.chats().size() > avisos && bea.recibidos.stream().anyMatch(m -> "NCTC".equals(m.getSubject())), 20000);
		// The first new message must be a subject change that decrypts to the new name.
		Message cambio = bea.chats().get(avisos);
		assertEquals(Mensaje.TIPO_CAMBIOSUBJECT, AnexosTest.tipo(cambio));
		assertEquals("Excursion al lago", Par.lee(cambio, g));
		// Seen from the server as Bea, the group has the new name and its photo stands upright.
		Contacto suyo = bea.como(() -> com.prirera.android.service.JsonServiceAccessor.get_contact_data(bea.id, g.getContactId(), perfil, false));
		assertEquals("Excursion al lago", suyo.getCtNombre());
		PerfilesTest.derecha(suyo.getCtImage());

		// A rename from Carlos updates the local name, adds the notice "Carlos <subjectcambiado>
		// Lago" to the chat, and changes the header title.
		carlos.enviaAlGrupo(g, "Lago", Mensaje.TIPO_CAMBIOSUBJECT);
		hasta("nombre", () -> "Lago".equals(grupo().getCtNombre()), 10000);
		hasta("aviso", () -> ChatTest.textos(chat).contains("Carlos " + chat.getString(R.string.subjectcambiado) + " Lago"), 10000);
		assertEquals("Lago", ((TextView) chat.findViewById(R.id.tname)).getText().toString());
	}
}
