package com.prirera.android;

import android.content.Context;

import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.datos.RegisterResponse;
import com.prirera.android.service.Connector;
import com.prirera.android.service.JsonServiceAccessor;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.robolectric.RuntimeEnvironment;

/**
 * Another user of the service for the tests, registered by phone and verified with the logged
 * code through the app's own JsonServiceAccessor.
 */
public class Par {

	final String nombre;
	final String telefono;
	final String id;
	final String pin;
	final RegisterResponse claves;

	Par(String nombre) throws Exception {
		this.nombre = nombre;
		Context ctx = RuntimeEnvironment.getApplication();
		telefono = "+34" + PrimerUsoTest.telefonoNuevo();
		id = JsonServiceAccessor.doRegisterSecure(nombre, "1111", telefono, "", "+34", "es", 0, ctx).getUsrId();
		claves = JsonServiceAccessor.doVerifySercure(id, Dispositivo.codigoDe(id), telefono, "", ctx);
		pin = claves.getHid();
	}

	XMPPTCPConnection xmpp;
	/** The messages that reached the peer, in order. */
	final List<Message> recibidos = new CopyOnWriteArrayList<>();

	/** Logs in to Prosody as the app does, with its own phone. */
	void conecta() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("xmpp.messenger.example", 5222, "messenger.example");
		config.setCustomSSLContext(Connector.createContextHH());
		xmpp = new XMPPTCPConnection(config);
		xmpp.addPacketListener(p -> recibidos.add((Message) p), new PacketTypeFilter(Message.class));
		xmpp.connect();
		xmpp.login(id, PrireRa.getAndroidId(RuntimeEnvironment.getApplication()), "otro");
	}

	/** The app's user as a contact of the peer, with the public key of its device. */
	static Contacto usuario() {
		RSAPublicKey clave = (RSAPublicKey) PrireRa.keyPairUsuario.getPublic();
		Contacto c = new Contacto();
		c.setContactId(PrireRa.v_usuario.getUsrId());
		c.setCtdevicetype("3");
		c.setCtdevicepkMod(b64(clave.getModulus()));
		c.setCtdevicepkExp(b64(clave.getPublicExponent()));
		return c;
	}

	private static String b64(BigInteger n) {
		byte[] b = n.toByteArray();
		return CodificadorBase64.encodeToString(b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b);
	}

	/** A message to the app's user, built by the app's own code as a peer's app would, and sent. */
	Message envia(String texto, int tipo) throws Exception {
		Mensaje m = Comunes.creaMensaje(texto, tipo, usuario());
		Message msg = Comunes.creaXMPPMensaje(m, usuario());
		xmpp.sendPacket(msg);
		return msg;
	}

	/**
	 * Runs service calls as the peer's own app would: signed with the peer's key instead of the
	 * app's user's.
	 */
	<T> T como(java.util.concurrent.Callable<T> llamada) throws Exception {
		java.security.KeyPair propias = PrireRa.keyPairUsuario;
		PrireRa.keyPairUsuario = HHCifrador.makeKeys(claves.getRsaKey().getExponent(), claves.getRsaKey().getModulus(), claves.getRsaKey().getD());
		try {
			return llamada.call();
		} finally {
			PrireRa.keyPairUsuario = propias;
		}
	}

	/**
	 * A message with an attachment to the app's user, as the peer's app sends it: the file
	 * encrypted with the message's session key and uploaded in parts, then the message.
	 */
	Message envia(String texto, int tipo, String nombre, byte[] datos) throws Exception {
		Mensaje m = Comunes.creaMensaje(texto, tipo, usuario());
		byte[] cifrado = HHCifrador.cifraDatosAES(CodificadorBase64.decode(m.getMsjToken()), datos);
		int trozo = 10000;
		int partes = (cifrado.length + trozo - 1) / trozo;
		String fileId = "";
		for (int i = 0; i < partes; i++) {
			String parte = CodificadorBase64.encodeToString(java.util.Arrays.copyOfRange(cifrado, i * trozo, Math.min(cifrado.length, (i + 1) * trozo)));
			final String anterior = fileId;
			final int indice = i;
			fileId = como(() -> JsonServiceAccessor.doUploadBytes(id, PrireRa.v_usuario.getUsrId(), anterior, parte, indice, partes));
		}
		m.setAnexoName(nombre);
		m.setAnexoFileid(fileId);
		m.setAnexoSize(String.valueOf(cifrado.length));
		Message msg = Comunes.creaXMPPMensaje(m, usuario());
		xmpp.sendPacket(msg);
		return msg;
	}

	/** The attachment of a message that reached the peer: downloaded in its parts and decrypted. */
	byte[] descarga(Message msg) throws Exception {
		String fileId = (String) JivePropertiesManager.getProperty(msg, "fileId");
		int partes = como(() -> JsonServiceAccessor.infoDownloadFile(id, fileId));
		java.io.File cifrado = java.io.File.createTempFile("descarga", ".bin");
		try (java.io.FileOutputStream fo = new java.io.FileOutputStream(cifrado)) {
			for (int i = 0; i < partes; i++) {
				final int parte = i;
				como(() -> JsonServiceAccessor.doDownloadPartialFile(id, fileId, parte, fo));
			}
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, HHCifrador.makePrivate(claves.getRsaKey().getModulus(), claves.getRsaKey().getD()));
		byte[] sesion = rsa.doFinal(CodificadorBase64.decode((String) JivePropertiesManager.getProperty(msg, "token")));
		return HHCifrador.descifraDatosAES(sesion, java.nio.file.Files.readAllBytes(cifrado.toPath()));
	}

	/** A message to a group, built by the app's own code, sent in its room under the peer's id. */
	void enviaAlGrupo(Contacto grupo, String texto) throws Exception {
		enviaAlGrupo(grupo, texto, Mensaje.TIPO_TEXTO);
	}

	void enviaAlGrupo(Contacto grupo, String texto, int tipo) throws Exception {
		org.jivesoftware.smackx.muc.MultiUserChat sala = new org.jivesoftware.smackx.muc.MultiUserChat(xmpp, grupo.getContactId() + "@muc.messenger.example");
		if (!sala.isJoined()) {
			sala.join(id);
		}
		sala.sendMessage(Comunes.creaXMPPMensaje(Comunes.creaMensaje(texto, tipo, grupo), grupo));
	}

	/** A control message to the app's user ("STATE=WRT:", "STATE=RCB:id"...). */
	void control(String cuerpo) throws Exception {
		Message msg = new Message(PrireRa.v_usuario.getUsrId() + "@messenger.example", Message.Type.normal);
		msg.setBody(cuerpo);
		xmpp.sendPacket(msg);
	}

	/** The text of a chat message that reached the peer, decrypted with its private key. */
	String lee(Message msg) throws Exception {
		return lee(msg, claves.getRsaKey().getModulus(), claves.getRsaKey().getD());
	}

	/** The text of a group's message, decrypted with the group's private key. */
	static String lee(Message msg, Contacto grupo) throws Exception {
		return lee(msg, grupo.getCtdevicepkMod(), grupo.getDevPrivD());
	}

	private static String lee(Message msg, String modulo, String d) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, HHCifrador.makePrivate(modulo, d));
		byte[] sesion = rsa.doFinal(CodificadorBase64.decode((String) JivePropertiesManager.getProperty(msg, "token")));
		return new String(HHCifrador.descifraDatosAES(sesion, CodificadorBase64.decode(msg.getBody())), "UTF-8");
	}

	/** The chat messages that reached the peer, without the app's introductions (type 80). */
	List<Message> chats() {
		return recibidos.stream().filter(m -> m.getType() == Message.Type.chat
				&& !Integer.valueOf(Mensaje.TIPO_NUEVOCONTACTO).equals(JivePropertiesManager.getProperty(m, "type")))
				.collect(java.util.stream.Collectors.toList());
	}

	List<String> controles() {
		return recibidos.stream().filter(m -> m.getType() == Message.Type.normal).map(Message::getBody).collect(java.util.stream.Collectors.toList());
	}
}
