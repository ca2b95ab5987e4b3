/*
 * Static helpers shared by the activities and the connection code: UI utilities, device settings,
 * notifications, and the whole message path. For outgoing messages, creaMensaje builds a pending
 * Mensaje with a fresh session key and locally encrypted text, and creaXMPPMensaje turns it into
 * an encrypted XMPP packet. enviaMensajeNuevo then stores it and either sends it or marks it
 * pending, and one daemon Timer runs pending messages again through enviaPendientes. For incoming
 * traffic, procesaMensajeNormal applies "STATE=" control bodies to stored message states, and
 * recibeMensaje decrypts, stores and announces chat messages. Shared state lives in PrireRa
 * (connection, user, ciphers) and in Chat (change maps and refresh Runnables posted on the given
 * Handler).
 */
package com.prirera.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.datos.RegisterResponse;
import com.prirera.android.service.Connector;
import com.prirera.android.service.GpsLocationTimeout;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.DeviceIdManager;
import com.prirera.android.utils.MyLog;

import java.io.ByteArrayOutputStream;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Operaciones comunes de la aplicacion: mensajes (crear, cifrar, enviar, recibir y reenviar los
 * pendientes), grupos, avisos, imagenes y ajustes del dispositivo.
 *
 * Un mensaje viaja cifrado con una clave de sesion AES propia (msjToken): el cuerpo es el texto
 * cifrado con ella, y la propiedad "token" la lleva cifrada con la clave publica del destinatario
 * (o del grupo, cuya privada comparten sus miembros). En local el texto se guarda cifrado con la
 * clave del dispositivo.
 */
public class Comunes {

	private static final String LOG_TAG = "Comunes";
	private static final String DOMINIO = "messenger.example";
	/**
	 * Group rooms are addressed on this subdomain, user JIDs on DOMINIO.
	 */
	private static final String DOMINIO_MUC = "muc." + DOMINIO;
	/**
	 * Control bodies look like this prefix, a 3-letter code, ":" and ids, for example
	 * "STATE=REC:abc".
	 */
	private static final String ESTADO = "STATE=";
	private static final String ESCRIBIENDO = "WRT";
	private static final String RECIBIDO = "REC";
	private static final String LEIDO = "LEI";
	/**
	 * A single notification id, so each new notice replaces the last one and cancelNotification
	 * removes it.
	 */
	private static final int NOTIFICACION = 1;
	/**
	 * Messages still in the sending state after 30 s are turned back into pending ones.
	 */
	private static final long ESPERA_ENVIANDO = 30 * 1000;

	/**
	 * Created lazily by timer() and shared by both scheduling methods, whose tasks run one after
	 * another on its thread.
	 */
	private static Timer timer;
	/**
	 * Lock object so that only one enviaPendientes loop runs at a time.
	 */
	private static final Object enviandoPendientes = new Object();

	static {
		// Las claves de usuario y las firmas se piden al proveedor "SC".
		enableSpongyCastleOnLollipop();
	}

	// ---------------------------------------------------------------- interfaz

	public static void showCustomToast(Context contexto, int icono, String texto, int duracion) {
		View layout = LayoutInflater.from(contexto).inflate(R.layout.toast_custom, null);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(texto);
		text.setCompoundDrawablesWithIntrinsicBounds(icono, 0, 0, 0);
		Toast toast = new Toast(contexto);
		toast.setView(layout);
		// Any value above LENGTH_LONG is lowered to LENGTH_LONG.
		toast.setDuration(duracion > Toast.LENGTH_LONG ? Toast.LENGTH_LONG : duracion);
		toast.show();
	}

	public static int dpToPx(int dp, Context contexto) {
		// For example, 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * contexto.getResources().getDisplayMetrics().density);
	}

	/** Color del avatar sin foto, siempre el mismo para la misma semilla. */
	public static int generaColoresAvatar(Context contexto, int semilla) {
		int[] colores = { R.color._avatar0, R.color._avatar1, R.color._avatar2, R.color._avatar3, R.color._avatar4,
				R.color._avatar5, R.color._avatar6, R.color._avatar7, R.color._avatar8, R.color._avatar9, R.color._avatar10 };
		// Math.abs after % keeps negative seeds in range: -13 % 11 is -2, which gives index 2.
		return contexto.getResources().getColor(colores[Math.abs(semilla % colores.length)]);
	}

	/** Iniciales del nombre (de sus dos primeras palabras) en el avatar sin foto. */
	public static void generaContactoName(Context contexto, TextView texto, String nombre) {
		StringBuilder iniciales = new StringBuilder();
		if (nombre != null) {
			// The trimmed name is split on runs of whitespace and the first letters of up to two
			// words are kept: "ana maria lopez" gives "AM".
			for (String palabra : nombre.trim().split("\\s+")) {
				if (palabra.length() > 0 && iniciales.length() < 2) {
					iniciales.append(Character.toUpperCase(palabra.charAt(0)));
				}
			}
		}
		// "?" is shown for a null or blank name.
		texto.setText(iniciales.length() > 0 ? iniciales.toString() : "?");
	}

	public static Bitmap getImage(byte[] imagen) {
		return getImage(imagen, 0);
	}

	/** La imagen; con escala mayor que 1 se lee reducida en ese factor. */
	public static Bitmap getImage(byte[] imagen, int escala) {
		BitmapFactory.Options opciones = new BitmapFactory.Options();
		// Values below 1 become 1, so escala 0 decodes at full size, while 4 reads a quarter of
		// each dimension.
		opciones.inSampleSize = Math.max(1, escala);
		return BitmapFactory.decodeByteArray(imagen, 0, imagen.length, opciones);
	}

	/** La imagen para las listas; con lado mayor que 0, cuadrada de ese lado. */
	public static Bitmap getImageForList(byte[] imagen, int lado) {
		Bitmap bitmap = getImage(imagen);
		// The scaled copy ignores the aspect ratio.
		return lado > 0 ? Bitmap.createScaledBitmap(bitmap, lado, lado, true) : bitmap;
	}

	public static byte[] getBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Avisa a las listas (Chatlist) de que cambiaron los mensajes o los contactos. */
	public static void broadcastIntent(String origen, Context contexto) {
		// Every list-refresh broadcast uses this action; "origen" tells the receiver where it came
		// from.
		Intent intent = new Intent(Connector.ACTION_MENSAJE_RECEIVED);
		intent.putExtra("origen", origen);
		contexto.sendBroadcast(intent);
	}

	/** La clave es un PIN del teclado: de 4 a 8 cifras. */
	public static boolean checkPasswordIsPin(String clave) {
		// For example, "1234" and "12345678" match, while "123" and "12a4" do not.
		return clave != null && clave.matches("[0-9]{4,8}");
	}

	// ---------------------------------------------------------------- dispositivo

	public static String getDeviceId(Context contexto) {
		return DeviceIdManager.getDeviceIdLong(contexto);
	}

	/** Identificador de las versiones anteriores, con el que se guardaba la clave recordada. */
	public static String getDeviceIdViejo(Context contexto) {
		return Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isVersionBlockedSP(Context contexto) {
		return PreferenceManager.getDefaultSharedPreferences(contexto).getBoolean("versionBloqueada", false);
	}

	public static void setVersionBlockedSP(Context contexto) {
		PreferenceManager.getDefaultSharedPreferences(contexto).edit().putBoolean("versionBloqueada", true).commit();
	}

	public static void enableSpongyCastleOnLollipop() {
		// The provider is added only when none named "SC" is installed yet, so repeated calls add
		// nothing.
		if (Security.getProvider("SC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static void disableSpongyCastleOnLollipop() {
		Security.removeProvider("SC");
	}

	// ---------------------------------------------------------------- avisos

	public static void arrancaServicioNotificacionesPushGCM(Context contexto) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		// Registers again when the push id was not renewed or no "PushId" is stored.
		if (!prefs.getBoolean("pushRenovado", false) || prefs.getString("PushId", null) == null) {
			GCMRegistrar.register(contexto, GCMIntentService.SENDER_ID);
		}
	}

	public static void cancelNotification(Context contexto) {
		((NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICACION);
	}

	public static void notifica_mensajesporenviar(Integer pendientes, Context contexto) {
		notifica(contexto, contexto.getString(R.string.Mensajespendientes, pendientes));
	}

	/** Aviso en la barra de estado que abre la lista de chats, con el sonido de los ajustes. */
	private static void notifica(Context contexto, String texto) {
		Intent intent = new Intent(contexto, Chatlist.class);
		// ACTION_MAIN with CATEGORY_LAUNCHER makes the notification open the app the way the
		// launcher does.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		Notification.Builder aviso = new Notification.Builder(contexto)
				.setSmallIcon(R.drawable.icon_notify)
				.setContentTitle(contexto.getString(R.string.app_name))
				.setContentText(texto)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(contexto, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		// Unboxes the Boolean preference, which leePreferencias always sets to a non-null value.
		if (Background.v_pref_notif_sonido) {
			aviso.setDefaults(Notification.DEFAULT_SOUND);
		}
		Background.lastNotification = System.currentTimeMillis();
		((NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICACION, aviso.build());
	}

	// ---------------------------------------------------------------- mensajes salientes

	/** Nuevo mensaje saliente, pendiente de envio, con su clave de sesion. */
	public static Mensaje creaMensaje(String texto, int tipo, Contacto destino) {
		try {
			Mensaje msj = new Mensaje();
			msj.setMsjNum(0);
			msj.setDestId(destino.getContactId());
			msj.setMsjSender(PrireRa.v_usuario.getUsrId());
			msj.setMsjType(tipo);
			msj.setMsjMode(Mensaje.MODO_SALIDA);
			msj.setMsjStatus(Mensaje.ESTADO_SENDING);
			msj.setMsjIntentos(0);
			msj.setMsjProtegido(Mensaje.PROTEGIDO_NO);
			msj.setMsjFecha(new Date());
			msj.setMsjFechaServidor(new Date());
			// The stored text is encrypted with the device AES cipher, so the database holds no
			// plain text.
			msj.setMsjTex(cifraLocal(texto));
			// A new random session key for each message, kept in Base64 on the message so that a
			// resend reuses it.
			msj.setMsjToken(CodificadorBase64.encodeToString(HHCifrador.generaSecret().getEncoded()));
			// anexoStatus is 0 when the message has an attachment and 1 otherwise.
			msj.setAnexoStatus(msj.tieneAdjunto() ? 0 : 1);
			return msj;
		} catch (Exception e) {
			MyLog.printStackTrace(e);
			return null;
		}
	}

	private static String cifraLocal(String texto) throws Exception {
		// The Cipher is shared and keeps state between calls, so use of it is serialised on the
		// cipher itself.
		synchronized (PrireRa.v_cifradorAES) {
			return CodificadorBase64.encodeToString(PrireRa.v_cifradorAES.doFinal(texto.getBytes("UTF-8")));
		}
	}

	/** El paquete XMPP del mensaje, cifrado para el contacto o el grupo. */
	public static Message creaXMPPMensaje(Mensaje msj, Contacto destino) {
		try {
			String texto;
			// Gets the plain text back from the local copy with the shared decrypting cipher,
			// locked the same way as in cifraLocal.
			synchronized (PrireRa.v_descifradorAES) {
				texto = msj.getTextoDescifrado(PrireRa.v_descifradorAES);
			}
			// A message stored without a session key gets one now.
			if (msj.getMsjToken() == null) {
				msj.setMsjToken(CodificadorBase64.encodeToString(HHCifrador.generaSecret().getEncoded()));
			}
			byte[] sesion = CodificadorBase64.decode(msj.getMsjToken());
			boolean grupo = Contacto.DEVICE_TYPE_GROUPCHAT.equals(destino.getCtdevicetype());
			// Groups are addressed as contactId@DOMINIO_MUC with type groupchat; others as
			// contactId@DOMINIO with type chat.
			Message msg = new Message(destino.getContactId() + "@" + (grupo ? DOMINIO_MUC : DOMINIO),
					grupo ? Message.Type.groupchat : Message.Type.chat);
			// The body is the UTF-8 text encrypted with the session key, then Base64-encoded.
			msg.setBody(CodificadorBase64.encodeToString(HHCifrador.cifraDatosAES(sesion, texto.getBytes("UTF-8"))));
			// The "token" property is the session key RSA-encrypted with the public key rebuilt
			// from the destination's exponent and modulus.
			JivePropertiesManager.addProperty(msg, "token", CodificadorBase64.encodeToString(HHCifrador.cifraRSACadena(
					HHCifrador.makePublic(destino.getCtdevicepkExp(), destino.getCtdevicepkMod()), sesion)));
			JivePropertiesManager.addProperty(msg, "type", msj.getMsjType());
			if (msj.getAnexoName() != null) {
				JivePropertiesManager.addProperty(msg, "fileName", msj.getAnexoName());
			}
			if (msj.getAnexoFileid() != null) {
				JivePropertiesManager.addProperty(msg, "fileId", msj.getAnexoFileid());
				// filesize is sent as an Integer when present; recibeMensaje reads it back with
				// toString.
				JivePropertiesManager.addProperty(msg, "filesize", msj.getAnexoSize() != null ? Integer.valueOf(msj.getAnexoSize()) : null);
			}
			return msg;
		} catch (Exception e) {
			MyLog.printStackTrace(e);
			return null;
		}
	}

	/**
	 * Guarda el mensaje y lo envia. Devuelve el mensaje enviado, o null si queda pendiente.
	 */
	public static Mensaje enviaMensajeNuevo(Message msg, Mensaje msj, Contacto destino, Context contexto, Handler handler) {
		try {
			// Updating an existing row instead of inserting keeps a resend from adding a second
			// copy.
			if (PrireRa.getSqllite().existeMensaje(msj.getMsjId())) {
				PrireRa.getSqllite().updateMensaje(msj, false);
			} else {
				PrireRa.getSqllite().addMensajePorTipo(msj);
			}
			// Without a connection, control falls through and the message is marked pending.
			if (PrireRa.connected && PrireRa.connection != null) {
				sendChat(msg, destino);
				cambiaEstado(msj.getMsjId(), Mensaje.ESTADO_ENVIADO, handler);
				msj.setMsjStatus(Mensaje.ESTADO_ENVIADO);
				return msj;
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
		// Reached when offline or when any step above throws; the pending status is saved, so
		// enviaPendientes picks it up later.
		msj.setMsjStatus(Mensaje.ESTADO_PENDIENTE);
		PrireRa.getSqllite().updateMensajeStatusNotificacion(msj);
		return null;
	}

	public static void sendChat(Message msg, Contacto destino) throws Exception {
		if (Contacto.DEVICE_TYPE_GROUPCHAT.equals(destino.getCtdevicetype())) {
			// Group messages go through MUCHack; all others are sent directly on the connection.
			MUCHack.sendMessage(msg, destino);
		} else {
			sendPacket(msg);
		}
	}

	public static void sendPacket(Packet paquete) throws Exception {
		PrireRa.connection.sendPacket(paquete);
	}

	/** Acuse de lectura de los mensajes ":id1:id2..." del contacto. */
	public static void enviaNotificacionLectura(Contacto contacto, String msjIds) throws Exception {
		// For example, ids ":a:b" give the body "STATE=LEI:a:b".
		sendPacket(control(contacto.getContactId() + "@" + DOMINIO, LEIDO + msjIds));
	}

	/** Respuesta de control al remitente de un mensaje, con el codigo y su id. */
	public static Message componRespuesta(Message original, String codigo) {
		// For example, packet id x with RECIBIDO gives the body "STATE=REC:x", sent back to the
		// sender.
		return control(original.getFrom(), codigo + ":" + original.getPacketID());
	}

	private static Message control(String para, String estado) {
		// Type normal keeps control messages apart from chat messages.
		Message msg = new Message(para, Message.Type.normal);
		msg.setBody(ESTADO + estado);
		return msg;
	}

	/** Cambia el estado guardado de un mensaje propio y, si ha cambiado, el del chat abierto. */
	private static void cambiaEstado(String msjId, int estado, Handler handler) {
		Mensaje msj = new Mensaje();
		msj.setMsjId(msjId);
		msj.setMsjStatus(estado);
		// The chat maps and the refresh are only touched when a stored row actually changed.
		if (PrireRa.getSqllite().updateMensajeStatusNotificacion(msj) > 0) {
			// Chat.cambios is also used from the UI thread, so writes are locked on it.
			synchronized (Chat.cambios) {
				Chat.cambios.put(msjId, estado);
			}
			refrescaChat(handler);
		}
	}

	private static void refrescaChat(Handler handler) {
		// Read once into a local, so the value that is checked is the same one that is posted.
		final Runnable refrescador = Chat.refrescador;
		if (refrescador != null) {
			handler.post(refrescador);
		}
	}

	// ---------------------------------------------------------------- pendientes

	private static synchronized Timer timer() {
		if (timer == null) {
			// A daemon thread, so it does not keep the process alive.
			timer = new Timer("Comunes", true);
		}
		return timer;
	}

	/** Reenvia los mensajes pendientes, del mas antiguo al mas nuevo, si hay conexion. */
	public static void startTimerPendientes(final Context contexto, final Handler handler) {
		timer().schedule(new TimerTask() {
			@Override
			public void run() {
				enviaPendientes(contexto, handler);
			}
		}, 0);
	}

	/** Pasado un tiempo, los mensajes que siguen enviandose quedan pendientes y se reenvian. */
	public static void startTimerSending(final Context contexto, final Handler handler) {
		timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// The cutoff uses the database date format; at 12:00:40 it is 12:00:10.
				String antes = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ESPERA_ENVIANDO));
				if (PrireRa.getSqllite().updateSendigAPendiente(antes) > 0) {
					enviaPendientes(contexto, handler);
				}
			}
		}, ESPERA_ENVIANDO + 1000);
	}

	private static void enviaPendientes(Context contexto, Handler handler) {
		synchronized (enviandoPendientes) {
			// Ids already tried in this run; if the query returns the same message again,
			// vistos.add is false and the loop stops.
			Set<String> vistos = new HashSet<String>();
			Mensaje msj;
			// Each pass fetches one pending outgoing message, while the connection is up and the
			// device cipher is ready.
			while (PrireRa.connected && PrireRa.v_cifradorAES != null
					&& (msj = PrireRa.getSqllite().getMensajesModoEstado(Mensaje.MODO_SALIDA, Mensaje.ESTADO_PENDIENTE)) != null
					&& vistos.add(msj.getMsjId())) {
				Contacto destino = PrireRa.getSqllite().getContacto(msj.getDestId());
				Message msg = null;
				// Un adjunto sin subir no se puede enviar como mensaje.
				if (destino != null && !(msj.tieneAdjunto() && msj.getMsjType() != Mensaje.TIPO_SOLICITUD_POSICION && msj.getAnexoFileid() == null)) {
					msg = creaXMPPMensaje(msj, destino);
				}
				if (msg == null) {
					cambiaEstado(msj.getMsjId(), Mensaje.ESTADO_FALLO, handler);
					continue;
				}
				// The packet id is the message id, so receipts, which echo the packet id, match
				// the stored row.
				msg.setPacketID(msj.getMsjId());
				// Null means the send failed and the message is pending again; the loop stops and
				// a later run retries it.
				if (enviaMensajeNuevo(msg, msj, destino, contexto, handler) == null) {
					break;
				}
			}
		}
	}

	// ---------------------------------------------------------------- mensajes entrantes

	/** Mensajes de control: escribiendo, recibido, leido y devuelto. */
	public static void procesaMensajeNormal(Packet packet, Context contexto, Handler handler) {
		Message message = (Message) packet;
		String cuerpo = message.getBody();
		// The body needs the prefix plus at least 4 characters: the code and one separator.
		if (cuerpo == null || !cuerpo.startsWith(ESTADO) || cuerpo.length() < ESTADO.length() + 4) {
			return;
		}
		// The code is the 3 characters after the prefix; the ids start one character later, after
		// the separator.
		String codigo = cuerpo.substring(ESTADO.length(), ESTADO.length() + 3);
		String[] ids = cuerpo.substring(ESTADO.length() + 4).split(":");
		if (ESCRIBIENDO.equals(codigo)) {
			Contacto abierto = PrireRa.v_usuariochat;
			final Runnable escribiendo = Chat.refrescadorEscribiendo;
			// Only when the sender is the contact whose chat is open.
			if (abierto != null && escribiendo != null && StringUtils.parseName(message.getFrom()).equals(abierto.getContactId())) {
				// The typing indicator lasts 5 seconds from now.
				Chat.escribiendo = System.currentTimeMillis() + 5000;
				handler.post(escribiendo);
			}
			return;
		}
		int estado = RECIBIDO.equals(codigo) ? Mensaje.ESTADO_RECIBIDO
				: LEIDO.equals(codigo) ? Mensaje.ESTADO_LEIDO : Mensaje.ESTADO_PENDIENTE;
		for (String id : ids) {
			// Skips empty segments left by a leading or doubled ":".
			if (id.length() > 0) {
				cambiaEstado(id, estado, handler);
			}
		}
		broadcastIntent("", contexto);
	}

	/**
	 * Descifra, guarda y avisa de un mensaje de un contacto o de un grupo conocido. Los de tipo 80
	 * solo actualizan el perfil del contacto, y las peticiones de posicion se contestan si el
	 * contacto puede ver la posicion.
	 */
	public static void recibeMensaje(Message message, final Context contexto, Handler handler, final Contacto contacto) {
		try {
			boolean grupo = Contacto.DEVICE_TYPE_GROUPCHAT.equals(contacto.getCtdevicetype());
			// In a room the sender is the resource part of the room JID; in a one-to-one chat it
			// is the contact.
			String remitente = grupo ? StringUtils.parseResource(message.getFrom()) : contacto.getContactId();
			// Drops echoes of the user's own room messages, and messages whose packet id is
			// already stored.
			if (PrireRa.v_usuario.getUsrId().equals(remitente) || PrireRa.getSqllite().existeMensaje(message.getPacketID())) {
				return;
			}
			Object tipoPropiedad = JivePropertiesManager.getProperty(message, "type");
			// A missing or non-Integer type is treated as text.
			int tipo = tipoPropiedad instanceof Integer ? (Integer) tipoPropiedad : Mensaje.TIPO_TEXTO;
			// Group messages are decrypted with the group's private key, which members share;
			// one-to-one messages with the user's own key.
			Cipher descifradorRsa = grupo ? contacto.getDescifradorRsa() : PrireRa.v_descifradorRsa;
			byte[] sesion;
			synchronized (descifradorRsa) {
				sesion = descifradorRsa.doFinal(CodificadorBase64.decode((String) JivePropertiesManager.getProperty(message, "token")));
			}
			// The session key decrypts the body; any failure goes to the catch and the message is
			// not stored.
			String texto = new String(HHCifrador.descifraDatosAES(sesion, CodificadorBase64.decode(message.getBody())), "UTF-8");

			// These notices are not stored as messages.
			if (tipo == Mensaje.TIPO_NUEVOCONTACTO) {
				if ("true".equals(JivePropertiesManager.getProperty(message, "isPerfil"))) {
					actualizaPerfil(contacto, contexto);
				}
				broadcastIntent("", contexto);
				return;
			}

			Mensaje msj = new Mensaje();
			msj.setMsjNum(0);
			msj.setMsjId(message.getPacketID());
			msj.setDestId(contacto.getContactId());
			msj.setMsjSender(remitente);
			msj.setMsjType(tipo);
			msj.setMsjMode(Mensaje.MODO_ENTRADA);
			msj.setMsjStatus(Mensaje.ESTADO_RECIBIDO);
			msj.setMsjIntentos(0);
			msj.setMsjProtegido(Mensaje.PROTEGIDO_NO);
			msj.setMsjFecha(new Date());
			msj.setMsjFechaServidor(new Date());
			msj.setMsjTex(cifraLocal(texto));
			// The session key is stored with the message so it can be used again later.
			msj.setMsjToken(CodificadorBase64.encodeToString(sesion));
			msj.setAnexoName((String) JivePropertiesManager.getProperty(message, "fileName"));
			msj.setAnexoFileid((String) JivePropertiesManager.getProperty(message, "fileId"));
			Object tamano = JivePropertiesManager.getProperty(message, "filesize");
			msj.setAnexoSize(tamano != null ? tamano.toString() : null);
			msj.setAnexoStatus(msj.getAnexoFileid() != null ? 0 : 1);

			// A subject change in a group renames it in the database and in the open chat.
			if (tipo == Mensaje.TIPO_CAMBIOSUBJECT && grupo) {
				contacto.setCtNombre(texto);
				PrireRa.getSqllite().updateContacto(contacto);
				if (PrireRa.v_usuariochat != null && contacto.getContactId().equals(PrireRa.v_usuariochat.getContactId())) {
					PrireRa.v_usuariochat.setCtNombre(texto);
				}
			}
			PrireRa.getSqllite().addMensajePorTipo(msj);

			// Answered only for one-to-one contacts with ctParental 1: a TIPO_POSICION_PENDIENTE
			// row is stored in the failed state, then GpsLocationTimeout is created with the
			// context.
			if (tipo == Mensaje.TIPO_SOLICITUD_POSICION && !grupo && Integer.valueOf(1).equals(contacto.getCtParental())) {
				Mensaje posicion = creaMensaje(texto, Mensaje.TIPO_POSICION_PENDIENTE, contacto);
				// A new Message generates a fresh packet id, which becomes this row's id.
				posicion.setMsjId(new Message().getPacketID());
				posicion.setMsjStatus(Mensaje.ESTADO_FALLO);
				PrireRa.getSqllite().addMensajePorTipo(posicion);
				new GpsLocationTimeout(contexto);
			}

			// Receipts are sent only in one-to-one chats, and only when the contact allows them.
			if (!grupo && contacto.notificarRecepcion()) {
				sendPacket(componRespuesta(message, RECIBIDO));
			}

			Contacto abierto = PrireRa.v_usuariochat;
			// If this contact's chat is open, the message goes into Chat.nuevos and a refresh is
			// posted; otherwise a status-bar notice is shown.
			if (abierto != null && contacto.getContactId().equals(abierto.getContactId()) && Chat.refrescador != null) {
				synchronized (Chat.nuevos) {
					Chat.nuevos.put(msj.getMsjId(), msj);
				}
				refrescaChat(handler);
			} else {
				notifica(contexto, contexto.getString(R.string.Tienemensajesnuevos));
			}
			broadcastIntent("", contexto);
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
	}

	/** Trae del servicio el nombre, el estado y la foto nuevos del contacto o grupo. */
	private static void actualizaPerfil(final Contacto contacto, final Context contexto) {
		// Runs the network call on its own thread, so callers are not blocked.
		new Thread() {
			@Override
			public void run() {
				Contacto perfil = JsonServiceAccessor.doGetPerfil(PrireRa.v_usuario.getUsrId(), contacto.getContactId());
				if (perfil != null) {
					// Null fields from the service keep the current name and image; the status
					// text is always replaced.
					contacto.setCtNombre(perfil.getCtNombre() != null ? perfil.getCtNombre() : contacto.getCtNombre());
					contacto.setCtMiestado(perfil.getCtMiestado());
					contacto.setCtImage(perfil.getCtImage() != null ? perfil.getCtImage() : contacto.getCtImage());
					PrireRa.getSqllite().updateContacto(contacto);
					broadcastIntent("", contexto);
				}
			}
		}.start();
	}

	// ---------------------------------------------------------------- contactos y grupos

	/** Presenta al usuario a los contactos nuevos de HushHush (mensaje de tipo 80). */
	public static void expadNewContacts(Context contexto, Handler handler) {
		// Starts false when offline, so nothing is sent and the retry flag stays set.
		boolean todos = PrireRa.connected;
		for (Contacto contacto : PrireRa.getSqllite().getContactsSync()) {
			// After the first failure, && skips every later send, so no later contact is marked
			// synced and "ExpandContacts" stays true for a retry.
			todos = todos && enviaAviso(contacto, false);
			if (todos) {
				contacto.setCtStatus(Contacto.CONTACT_SYNC_OK);
				PrireRa.getSqllite().updateContacto(contacto);
			}
		}
		PreferenceManager.getDefaultSharedPreferences(contexto).edit().putBoolean("ExpandContacts", !todos).commit();
	}

	/** Avisa a los contactos de que el perfil del usuario ha cambiado. */
	public static void expadPerfil(Context contexto, Handler handler) {
		boolean todos = PrireRa.connected;
		for (Contacto contacto : PrireRa.getSqllite().getContactos(true, false, false)) {
			// Same short-circuit as in expadNewContacts: the first failure stops sending and
			// leaves "ExpandPerfil" true.
			todos = todos && enviaAviso(contacto, true);
		}
		PreferenceManager.getDefaultSharedPreferences(contexto).edit().putBoolean("ExpandPerfil", !todos).commit();
	}

	private static boolean enviaAviso(Contacto contacto, boolean perfil) {
		try {
			// A fixed text is encrypted; the receiver acts only on the type and the "isPerfil"
			// property.
			Mensaje msj = creaMensaje("Contacto", Mensaje.TIPO_NUEVOCONTACTO, contacto);
			Message msg = msj == null ? null : creaXMPPMensaje(msj, contacto);
			if (msg == null) {
				return false;
			}
			if (perfil) {
				msg.setSubject("NCTC");
				JivePropertiesManager.addProperty(msg, "isPerfil", "true");
			}
			sendChat(msg, contacto);
			return true;
		} catch (Exception e) {
			MyLog.printStackTrace(e);
			return false;
		}
	}

	/** Da de alta el grupo en el servicio, lo guarda y crea su sala, en segundo plano. */
	public static void creaMultiuserChat(final String nombre, final String salaId, final String propietario,
			final Context contexto, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					// An existing group is reused; it is registered with the service only while no
					// private exponent is stored.
					Contacto grupo = PrireRa.getSqllite().getContacto(salaId);
					if (grupo == null) {
						grupo = new Contacto();
						grupo.setContactId(salaId);
						grupo.setCtNombre(nombre);
						grupo.setCtdevicetype(Contacto.DEVICE_TYPE_GROUPCHAT);
						grupo.setCtPrivate(0);
						grupo.setCtStatus(Contacto.GROUPCHAT_STATUS_PENDIENTE_CERTIFICADO);
					}
					if (grupo.getDevPrivD() == null) {
						RegisterResponse alta = JsonServiceAccessor.doRegisterGroupChat(
								PrireRa.v_usuario.getUsrId(), grupo, propietario);
						// A result of "0" means success; anything else returns without storing the
						// group or creating the room.
						if (alta == null || !"0".equals(alta.getResult())) {
							return;
						}
						// The group's RSA parts come from the service; D is stored so the group's
						// messages can be decrypted.
						grupo.setCtdevicepkMod(alta.getRsaKey().getModulus());
						grupo.setCtdevicepkExp(alta.getRsaKey().getExponent());
						grupo.setDevPrivD(alta.getRsaKey().getD());
						grupo.setCtdeviceid(propietario);
						grupo.setCtStatus(Contacto.GROUPCHAT_STATUS_CON_CERTIFICADO);
						PrireRa.getSqllite().addContacto(grupo, contexto, false, false);
					}
					broadcastIntent("", contexto);
					MUCHack.createXMPPGroupChat(grupo, contexto, handler);
				} catch (Exception e) {
					MyLog.printStackTrace(e);
				}
				// Also reached after an exception, but the early return above skips it.
				broadcastIntent("", contexto);
			}
		}.start();
	}

	// ---------------------------------------------------------------- presencia y bloqueos

	public static void enviaPresenciaVisible(Context contexto, Handler handler) {
		try {
			if (PrireRa.connected && PrireRa.connection != null) {
				sendPacket(new Presence(Presence.Type.available));
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
	}

	/** Bloqueo en el servidor (XEP-0191): no llegan los mensajes del contacto. */
	public static void bloqueaUsuario(Contacto contacto) {
		bloqueo("block", contacto);
	}

	public static void desbloqueaUsuario(Contacto contacto) {
		bloqueo("unblock", contacto);
	}

	private static void bloqueo(final String orden, final Contacto contacto) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				// The contact id is placed in the XML as it is.
				return "<" + orden + " xmlns='urn:xmpp:blocking'><item jid='" + contacto.getContactId() + "@" + DOMINIO + "'/></" + orden + ">";
			}
		};
		// A set IQ; no reply is awaited.
		iq.setType(IQ.Type.SET);
		try {
			sendPacket(iq);
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
	}

	/** 1 si el contacto esta bloqueado en el servidor, 0 si no, null si no se sabe. */
	public static Integer isBloqueadoUsuario(Contacto contacto) {
		return ListaBloqueo.consulta(contacto.getContactId() + "@" + DOMINIO);
	}

	/** La lista de bloqueos del usuario en el servidor (XEP-0191). */
	private static class ListaBloqueo extends IQ {

		private static final String NS = "urn:xmpp:blocking";
		private final Set<String> jids = new HashSet<String>();

		static {
			// Registered when the class is first initialised, which happens before consulta sends
			// its request, so the reply is parsed into a ListaBloqueo.
			ProviderManager.addIQProvider("blocklist", NS, new IQProvider() {
				@Override
				public IQ parseIQ(XmlPullParser parser) throws Exception {
					ListaBloqueo lista = new ListaBloqueo();
					// Reads until the closing blocklist tag and collects the jid of each item.
					for (int e = parser.next(); !(e == XmlPullParser.END_TAG && "blocklist".equals(parser.getName())); e = parser.next()) {
						if (e == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
							lista.jids.add(parser.getAttributeValue(null, "jid"));
						}
					}
					return lista;
				}
			});
		}

		@Override
		public String getChildElementXML() {
			return "<blocklist xmlns='" + NS + "'/>";
		}

		static Integer consulta(String jid) {
			try {
				ListaBloqueo peticion = new ListaBloqueo();
				// The collector is created before the request is sent, so the reply cannot arrive
				// unseen.
				PacketCollector respuestas = PrireRa.connection.createPacketCollector(new PacketIDFilter(peticion.getPacketID()));
				sendPacket(peticion);
				// Waits up to Smack's default reply timeout; a timeout gives null, and so a null
				// result.
				Packet respuesta = respuestas.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
				respuestas.cancel();
				// An error reply is not a ListaBloqueo, so it also ends in null.
				if (respuesta instanceof ListaBloqueo) {
					return ((ListaBloqueo) respuesta).jids.contains(jid) ? 1 : 0;
				}
			} catch (Exception e) {
				MyLog.printStackTrace(e);
			}
			return null;
		}
	}
}
