/*
 * Static helpers that run group chats as Smack multi-user chat rooms, working on the shared
 * connection, the signed-in user and the open chat held in static fields of PrireRa. Each room
 * address is built from a contact id plus the conference domain, and most methods join that room
 * under the user's id before acting on it. Leaving, renaming and creating a room each build a
 * notice through Comunes and send it into the group like a normal message. Owners with no local
 * name get a placeholder, and a background task then asks the JSON service for their names and
 * refreshes presence views when it is done.
 */
package com.prirera.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.datos.Ocupante;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.MyLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class MUCHack {

	/**
	 * Builds the contact list for the open group from its room owners, skipping the signed-in
	 * user. Each owner id is looked up in the local database, and a placeholder Contacto is made
	 * when it is absent. Any exception is only logged and the list gathered so far is returned, so
	 * callers get an empty or partial list rather than an error.
	 */
	public static List<Contacto> getAffiliates(Context contexto) {
		
		String AffJId = null;
		List<Contacto> lcttempo = new ArrayList<Contacto>();
		java.util.Iterator<Affiliate> itemmuc = null;
		try {
			MultiUserChat muc = new MultiUserChat(PrireRa.connection, PrireRa.v_usuariochat.getContactId()+"@muc.messenger.example");
			muc.join(PrireRa.v_usuario.getUsrId());

			Contacto ctc = null;
			Affiliate itemmucad = null;
			List<String> noContactList = new ArrayList<String>();
			List<Ocupante> ocupantes = null;
			for (itemmuc = muc.getOwners().iterator(); itemmuc.hasNext();) {
				itemmucad = itemmuc.next();
				itemmucad.getAffiliation();
				AffJId = itemmucad.getJid();
				// Owners with no JID are skipped. Otherwise the id is the text before the first @,
				// e.g. "abc@host" gives "abc". With no @, substring throws and the catch ends the
				// whole scan.
				if (AffJId != null) {
					// hasta @
					AffJId = AffJId.substring(0, AffJId.indexOf("@"));
					if (!AffJId.equals(PrireRa.v_usuario.getUsrId())) {
						ctc = PrireRa.getSqllite().getContacto(AffJId);
						if (ctc == null) {
							ctc = new Contacto();
							ctc.setCtPrivate(0);
							ctc.setCtdevicetype("0");
							// For an unknown owner, occupants are queried with this id and the
							// first entry's contact id becomes the name. When none are stored, the
							// id itself is shortened and queued.
							ocupantes = PrireRa.getSqllite().getOcupantesSala(AffJId);
							if (ocupantes != null && !ocupantes.isEmpty()) {
								ctc.setCtNombre(ocupantes.get(0).getContactId() );
							} else {
								// Placeholder name is the first 15 characters of the id, or all of a
								// shorter one. The id is queued for a name lookup in the background.
								ctc.setCtNombre(AffJId.substring(0, Math.min(15, AffJId.length())));
								noContactList.add(AffJId);
							}
						}
						lcttempo.add(ctc);
					}
				}
			}

			// One background task handles all queued ids together, started only after the loop and
			// only when at least one id was queued.
			if (!noContactList.isEmpty()) {
				ConcurrentAsyncTask.execute(new BuscaNombreTask(), noContactList,contexto);
			}
		} catch (Exception e) {
			Log.e(MUCHack.class.getName(), "", e);
		}
		return lcttempo;
	}

	public static void test() {

	}

	/**
	 * Takes the signed-in user out of the open group. A "has left the group" text is sent first
	 * while still joined, then the owner count decides whether the room is destroyed or the
	 * membership revoked. Returns false when any step throws and true otherwise, even when no
	 * notice could be built.
	 */
	public static Boolean revokeAffiliate(Context contexto, Handler handler) {

		try {
			MultiUserChat muc = new MultiUserChat(PrireRa.connection, PrireRa.v_usuariochat.getContactId()+"@muc.messenger.example");
			muc.join(PrireRa.v_usuario.getUsrId());
			Message msg = null;
			String msgbody = PrireRa.v_usuario.getUsrLogin().trim() + " " + contexto.getResources().getString(R.string.haabandonadoelgrupo);
			Mensaje msj = Comunes.creaMensaje(msgbody, Mensaje.TIPO_TEXTO, PrireRa.v_usuariochat);
			if (msj != null) {
				msg = Comunes.creaXMPPMensaje(msj, PrireRa.v_usuariochat);
				if (msg != null) {
					msj.setMsjId(msg.getPacketID());
					Comunes.enviaMensajeNuevo(msg, msj, PrireRa.v_usuariochat, contexto, handler);
				}
			}

			// si es el ultimo miembro destruye la sala
			int ocupantes = muc.getOwners().size();
			// With one owner or none the room is destroyed. With, say, 3 owners the user's
			// membership is revoked and the room is left.
			if (ocupantes <= 1) {
				muc.destroy("Abandona ultimo miembro", PrireRa.v_usuario.getUsrId() + "@messenger.example");
			} else {
				muc.revokeMembership(PrireRa.v_usuario.getUsrId() + "@messenger.example");
				muc.leave();
			}

			return true;
		} catch (Exception e) {
			Log.e(MUCHack.class.getName(), "", e);
			return false;
		}
	}

	/**
	 * Renames the open group. The new name is stored on the current chat contact and in the
	 * database before the notice is sent, and the room subject is changed last through the private
	 * overload. Failures are only logged, so the name can be saved locally even when a later step
	 * fails.
	 */
	public static void changeSubject(String nuevoSubject, Context contexto, Handler handler) {

		try {
			MultiUserChat muc = new MultiUserChat(PrireRa.connection, PrireRa.v_usuariochat.getContactId()+"@muc.messenger.example");
			muc.join(PrireRa.v_usuario.getUsrId());
			// Change the subject
			PrireRa.v_usuariochat.setCtNombre(nuevoSubject);
			// actualiza BD
			PrireRa.getSqllite().updateContacto(PrireRa.v_usuariochat);
			// envia notificacion
			Message msg = null;
			// The notice body is the new name itself, typed TIPO_CAMBIOSUBJECT rather than plain
			// text.
			Mensaje msj = Comunes.creaMensaje(nuevoSubject, Mensaje.TIPO_CAMBIOSUBJECT, PrireRa.v_usuariochat);
			if (msj != null) {
				msg = Comunes.creaXMPPMensaje(msj, PrireRa.v_usuariochat);
				if (msg != null) {
					msj.setMsjId(msg.getPacketID());
					Comunes.enviaMensajeNuevo(msg, msj, PrireRa.v_usuariochat, contexto, handler);
				}
			}

			// hace el cambio

			changeSubject(nuevoSubject, PrireRa.v_usuariochat.getContactId()+"@muc.messenger.example", PrireRa.connection);
		} catch (Exception e) {
			Log.e(MUCHack.class.getName(), "", e);
		}
	}

	/**
	 * Grants ownership of the open group to every id in one request, after appending the server
	 * domain to each id. Unlike the single-id overload, errors reach the caller.
	 */
	public static void addAffiliate(List<String> ids) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException{
		MultiUserChat muc = null;

			muc = new MultiUserChat(PrireRa.connection, PrireRa.v_usuariochat.getContactId() + "@muc.messenger.example");
			muc.join(PrireRa.v_usuario.getUsrId());
			List<String> jids = new ArrayList<String>();
			for (String id: ids) {
				jids.add(id + "@messenger.example");
			}
			// anadir
			muc.grantOwnership(jids);

	}


	/**
	 * Single-id form. Every exception is caught and logged here, so no XMPPException actually
	 * leaves this body.
	 */
	public static void addAffiliate(String jid) throws XMPPException {
		MultiUserChat muc = null;
		try {
			muc = new MultiUserChat(PrireRa.connection, PrireRa.v_usuariochat.getContactId()
					+ "@muc.messenger.example");
			muc.join(PrireRa.v_usuario.getUsrId());
			// anadir
			muc.grantOwnership(jid + "@messenger.example");
		} catch (Exception e) {
			Log.e(MUCHack.class.getName(), "", e);
		}
	}

	/**
	 * Sends a prepared message to the given contact's room. A failed join is only logged and the
	 * send is still attempted, so only errors from sendMessage reach the caller.
	 */
	public static void sendMessage(Message msg, Contacto contacto) throws XMPPException, SmackException.NotConnectedException {

		// envia un MUC
		MultiUserChat mucActivo = new MultiUserChat(PrireRa.connection, contacto.getContactId()+"@muc.messenger.example");
		Log.i("enviando mensaje MUC es","esssss"+msg.getPacketID()+"DE: "+msg.getFrom()+" A: "+msg.getTo());

		try {
			mucActivo.join(PrireRa.v_usuario.getUsrId());
		} catch (Exception e) {
			Log.e("EN JOIN", "MUC "+contacto.getCtStatus(), e);
		}
			mucActivo.sendMessage(msg);

	}

	/**
	 * Creates and configures a persistent room for a new group contact, then marks it operative
	 * and posts a creation notice. The IQ result collector is opened before the configuration form
	 * is sent, so a reply that arrives right after sending is still captured.
	 */
	public static void createXMPPGroupChat(Contacto contacto, Context contexto, Handler handler) throws XMPPException, SmackException {

		String msgbody = "";
		// CREA LA SALA
		MultiUserChat nuevoMuc = new MultiUserChat(PrireRa.connection, contacto.getContactId()+"@muc.messenger.example");
		nuevoMuc.create(contacto.getCtNombre().toString());
		// Get the the room's configuration form
		Form form = nuevoMuc.getConfigurationForm();
		// Create a new form to submit based on the original form
		Form submitForm = form.createAnswerForm();
		// Add default answers to the form to submit
		for (Iterator<FormField> fields = form.getFields().iterator(); fields.hasNext();) {
			FormField field = fields.next();
			// Hidden fields get no answer and every other named field gets its default. As a
			// result, only the owners, persistence and names set below differ from the server
			// defaults.
			if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
				// Sets the default value as the answer
				submitForm.setDefaultAnswer(field.getVariable());
			}
		}
		// pone OWNERS
		List<String> owners = new ArrayList<String>();
		// Owners are the signed-in user plus every occupant stored locally for this room id, each
		// turned into a full JID.
		owners.add(PrireRa.v_usuario.getUsrId() + "@messenger.example");
		List<Ocupante> ocupantes = PrireRa.getSqllite().getOcupantesSala(contacto.getContactId() );
		for (Iterator<Ocupante> iter = ocupantes.iterator(); iter.hasNext();) {
			Ocupante ocupante = iter.next();
			Log.i("MUCCCCCCCCCC", "PONGO OWNER: "+ ocupante.getContactId() + "@messenger.example");
			owners.add(ocupante.getContactId() + "@messenger.example");
		}
		submitForm.setAnswer("muc#roomconfig_roomowners", owners);
		// configura sala PERSISTENTE
		submitForm.setAnswer("muc#roomconfig_persistentroom", true);
		// configura nombre
		submitForm.setAnswer("muc#roomconfig_roomdesc", contacto.getCtNombre().toString());
		submitForm.setAnswer("muc#roomconfig_roomname", contacto.getCtNombre().toString());
		PacketCollector response= null;
		PacketFilter responseFilter = new IQTypeFilter(IQ.Type.RESULT);
		response = PrireRa.connection.createPacketCollector(responseFilter);
		// Send the completed form (with default values) to the server to configure the room
		nuevoMuc.sendConfigurationForm(submitForm);
		nuevoMuc.join(PrireRa.v_usuario.getUsrId());

		// Waits up to Smack's default reply timeout for the first RESULT IQ from any sender. A
		// null means no reply came in time, and the contact keeps its old status.
		IQ catchupPacket2 = (IQ) response.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
		if (catchupPacket2 != null) {
			Log.i("RESULTTTTTTTTTTTTTT","ES"+catchupPacket2.getType()+" y"+catchupPacket2.getFrom()+" y "+catchupPacket2.getXmlns());
			// Only a result whose sender contains "@muc", compared case-insensitively, counts as
			// the room answering. Other IQ results are ignored.
			if (catchupPacket2.getFrom() != null && (catchupPacket2.getFrom().toUpperCase().contains("@muc".toUpperCase()))) {
				String salaId = catchupPacket2.getFrom().substring(0, catchupPacket2.getFrom().indexOf("@"));
				Log.i("SALAAAAAAAAAAAAA","ES "+salaId);
				Log.i("CONTACTOOOOOOOOO","STATUS ES "+ contacto.getCtStatus());
				Log.i("CONTACTOOOOOOOOO"," NO ES OPERATIVO ");
				contacto.setCtStatus(Contacto.GROUPCHAT_STATUS_OPERATIVO);
				PrireRa.getSqllite().updateContacto(contacto);
				Message msg = null;
				// GRUPO CREADO
				msgbody = contexto.getResources().getString(R.string.Nuevochatdegrupocreadopor) + " " + PrireRa.v_usuario.getUsrLogin().trim() + ": " + contacto.getCtNombre().trim() + ".";
				Mensaje msj = Comunes.creaMensaje(msgbody, Mensaje.TIPO_TEXTO, contacto);
				// Without a notice message the method ends here, before the subject is set and
				// before the collector is cancelled.
				if (msj == null)
					return;
				msg = Comunes.creaXMPPMensaje(msj, contacto);
				if (msg != null) {
					msj.setMsjId(msg.getPacketID());
					Comunes.enviaMensajeNuevo(msg, msj, contacto, contexto, handler);
				}
			}
		}
		else
		{
			Log.i("SALAAAAAAAAAAAAA","NOOOOOOOOOOO SE CREA ");

		}
		// envia el nombre de la sala como asunto
		changeSubject(contacto.getCtNombre(), contacto.getContactId()+"@muc.messenger.example", PrireRa.connection);

		// The subject above is sent whether or not the room answered. The collector is then
		// released so it stops buffering IQ results.
		response.cancel();

	}

	/**
	 * Sets the room subject by sending a groupchat message that carries only a subject, straight
	 * on the connection and without joining first.
	 */
	private static void changeSubject(String subject, String room, XMPPConnection connection) throws XMPPException, SmackException.NotConnectedException {
		Message message = new Message(room, Message.Type.groupchat);
		message.setSubject(subject);
		connection.sendPacket(message);
	}
	
	/**
	 * Resolves names for owners unknown locally. It expects data[0] to be the id list and data[1]
	 * a Context. It returns true when the service call succeeds for at least one id, and false
	 * when none succeed or any call throws.
	 */
	private static class BuscaNombreTask extends AsyncTask<Object, Integer, Boolean> {

		List<String> noContactList = null;
		Context contexto = null;

		@Override
		protected Boolean doInBackground(Object... data) {
			boolean ok = false;

			try {
				noContactList = (List<String>) data[0];
				contexto = (Context) data[1];
				for (String contactoId : noContactList) {
					if (JsonServiceAccessor.getContactName(PrireRa.getUsuario(contexto).getUsrId(), contactoId) == true) {
						ok = true;
					}

				}

			} catch (Exception ex) {
				MyLog.printStackTrace(ex);
				ok = false;
			}

			return ok;
		}

		@Override
		protected void onPostExecute(Boolean realizado) {
			// onPostExecute runs on the UI thread, so the chat screen's presence refresher, when
			// one is set, is run from there.
			if (realizado == true) {
				MyLog.i("Asinc TASK", "Nombre contacto RECIBIDO OK ");
				if (Chat.refrescadorPresencia != null)
					Chat.refrescadorPresencia.run();

			} else {
				MyLog.i("Asinc TASK", "Nombre contacto NO RECIBIDO ");
			}
		}

	}

}
