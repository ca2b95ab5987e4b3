package com.prirera.android.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.prirera.android.Comunes;
import com.prirera.android.PrireRa;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.SyncContact;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cruce de la agenda del telefono con los contactos de HushHush. Cada telefono (con el prefijo
 * del usuario) y cada correo de la agenda es un contacto, y es la clave con la que el servicio
 * lo devuelve.
 */
public class SyncContacts {

	public SyncContacts() {
	}

	/** Anade al mapa los telefonos y correos del contacto de la agenda en el que esta el cursor. */
	public void incluyeContacto(Map<String, Contacto> contactos, Cursor cur, Context contexto, List<String> incluidos) {
		String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		String nombre = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		ContentResolver cr = contexto.getContentResolver();
		for (String telefono : datos(cr, Phone.CONTENT_URI, Phone.CONTACT_ID, Phone.NUMBER, id)) {
			String clave = PrireRa.getTelefonoConPrefijo(contexto, limpia(telefono));
			if (!incluidos.contains(clave)) {
				incluidos.add(clave);
				Contacto c = nuevo(id, nombre);
				c.setCtTlf(limpia(telefono));
				contactos.put(clave, c);
			}
		}
		for (String mail : datos(cr, Email.CONTENT_URI, Email.CONTACT_ID, Email.ADDRESS, id)) {
			String clave = mail.trim().toLowerCase();
			if (!incluidos.contains(clave)) {
				incluidos.add(clave);
				Contacto c = nuevo(id, nombre);
				c.setCtMail(clave);
				contactos.put(clave, c);
			}
		}
	}

	private static Contacto nuevo(String id, String nombre) {
		Contacto c = new Contacto();
		c.setCtNum(Integer.valueOf(id));
		c.setCtNombre(nombre != null ? nombre : "");
		c.setVersion(1);
		return c;
	}

	private static String limpia(String telefono) {
		return telefono.replaceAll("[\\s()-]", "");
	}

	private static List<String> datos(ContentResolver cr, android.net.Uri uri, String columnaId, String columna, String id) {
		List<String> datos = new ArrayList<String>();
		Cursor c = cr.query(uri, new String[] { columna }, columnaId + " = ?", new String[] { id }, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (c.getString(0) != null) {
					datos.add(c.getString(0));
				}
			}
			c.close();
		}
		return datos;
	}

	/**
	 * Busca el contacto en la agenda por su telefono o correo. Si esta, toma su numero de la agenda
	 * y queda anotado como sincronizado; si no, su numero es 0.
	 */
	public Contacto verificaContacto(Contacto contacto, Boolean meterEnAgenda, Context contexto) {
		if (contacto == null) {
			return null;
		}
		Map<String, Contacto> agenda = leeAgenda(contexto, new HashMap<Integer, SyncContact>());
		Contacto enAgenda = null;
		if (contacto.getCtTlf() != null) {
			enAgenda = agenda.get(PrireRa.getTelefonoConPrefijo(contexto, limpia(contacto.getCtTlf())));
		}
		if (enAgenda == null && contacto.getCtMail() != null) {
			enAgenda = agenda.get(contacto.getCtMail().trim().toLowerCase());
		}
		if (enAgenda == null) {
			if (contacto.getCtNum() == null || contacto.getCtNum() < 1) {
				contacto.setCtNum(0);
			}
			return contacto;
		}
		contacto.setCtNum(enAgenda.getCtNum());
		if (contacto.getContactId() != null) {
			SyncContact sync = new SyncContact();
			sync.setId(enAgenda.getCtNum());
			sync.setContactId(contacto.getContactId());
			sync.setVersion(enAgenda.getVersion());
			PrireRa.getSqllite().addSyncContact(sync);
		}
		return contacto;
	}

	/** La agenda del telefono, sin los contactos ya sincronizados. */
	private Map<String, Contacto> leeAgenda(Context contexto, Map<Integer, SyncContact> sincronizados) {
		Map<String, Contacto> agenda = new HashMap<String, Contacto>();
		Cursor cur = contexto.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur != null) {
			List<String> incluidos = new ArrayList<String>();
			while (cur.moveToNext()) {
				Integer id = Integer.valueOf(cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)));
				if (!sincronizados.containsKey(id)) {
					incluyeContacto(agenda, cur, contexto, incluidos);
				}
			}
			cur.close();
		}
		return agenda;
	}

	/** Envia al servicio, en segundo plano, los contactos de la agenda aun no sincronizados. */
	public void syncContactThread(final Context contexto, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, Contacto> agenda = leeAgenda(contexto, PrireRa.getSqllite().getSyncContactsListConHH());
					JsonServiceAccessor.sendContactList(PrireRa.getUsuario(contexto).getUsrId(), agenda, false, contexto, handler);
					Comunes.broadcastIntent("", contexto);
				} catch (Exception e) {
					MyLog.printStackTrace(e);
				}
			}
		}.start();
	}
}
