package com.prirera.android;

import static com.prirera.android.ChatTest.par;
import static com.prirera.android.Dispositivo.escribe;
import static com.prirera.android.Dispositivo.espera;
import static com.prirera.android.Dispositivo.hasta;
import static com.prirera.android.Dispositivo.pulsa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prirera.android.datos.Contacto;
import com.prirera.android.fragment.FragmentChatlist;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group chats of the app's user with peers: creating the group and its room, messages both ways,
 * adding members, leaving, renaming and the group's photo.
 */
@RunWith(RobolectricTestRunner.class)
public class GruposTest {

	@Before
	public void antes() throws Exception {
		Dispositivo.reinicia();
	}

	@After
	public void despues() throws Exception {
		ChatTest.cierraPares();
	}

	/** Ticks the rows of a member picker with those names. */
	static void marca(android.app.Activity a, String... nombres) {
		ListView lista = (ListView) a.findViewById(R.id.lcontacts);
		for (String nombre : nombres) {
			for (int i = 0; i < lista.getChildCount(); i++) {
				View fila = lista.getChildAt(i);
				if (((TextView) fila.findViewById(R.id.tname)).getText().toString().equals(nombre)) {
					fila.findViewById(R.id.contacbackground).performClick();
				}
			}
		}
		espera(100);
	}

	static List<String> filas(android.app.Activity a) {
		List<String> nombres = new ArrayList<>();
		ListView lista = (ListView) a.findViewById(R.id.lcontacts);
		for (int i = 0; i < lista.getChildCount(); i++) {
			nombres.add(((TextView) lista.getChildAt(i).findViewById(R.id.tname)).getText().toString());
		}
		return nombres;
	}

	/** The app's user, with the peers in contacts, creates the group with them. */
	static Chatlist creaGrupo(String nombre, Par... miembros) throws Exception {
		Chatlist c = ContactosTest.conAgenda("Ana", miembros);
		for (Par p : miembros) {
			p.conecta();
		}
		ContactosTest.delMenu(c, R.id.menu_create_group_button);
		MucCreate crea = Dispositivo.abierta(c, MucCreate.class);
		marca(crea, miembros[0].nombre);
		assertTrue(!crea.findViewById(R.id.badd).isEnabled());
		escribe(crea, R.id.ename, nombre);
		for (Par p : miembros) {
			marca(crea, p.nombre);
		}
		marca(crea, miembros[0].nombre);
		pulsa(crea, R.id.badd);
		hasta("sala", () -> grupo() != null && Contacto.GROUPCHAT_STATUS_OPERATIVO.equals(grupo().getCtStatus()), 30000);
		return c;
	}

	/** The group that the app's user has. */
	static Contacto grupo() {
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
		List<String> esperados = new ArrayList<>(List.of(PrireRa.v_usuario.getUsrId(), bea.id, carlos.id));
		java.util.Collections.sort(esperados);
		assertEquals(esperados, propietarios(bea, g));
		hasta("aviso", () -> !bea.chats().isEmpty() && !carlos.chats().isEmpty(), 10000);
		Contacto suyo = bea.como(() -> com.prirera.android.service.JsonServiceAccessor.get_contact_data(bea.id, g.getContactId(), c, false));
		assertEquals(g.getDevPrivD(), suyo.getDevPrivD());
		assertTrue(Par.lee(bea.chats().get(0), suyo).contains("Excursion"));
		assertTrue(ContactosTest.nombres(ContactosTest.pagina(c, FragmentChatlist.class)).contains("Excursion"));
	}
}
