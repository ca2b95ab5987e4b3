// Working replacement for the app's JSON service (the real one can't be had), in stubs/: it serves
// every URL that JsonServiceAccessor calls under /HHService/appservice2/ on port 8080, with the
// same envelope (RSA "control", AES "token", SHA512withRSA "firma", AES "content"), keeps users,
// groups, contacts by PIN, profiles and files in memory, and creates, resets and deletes the
// users' XMPP accounts on Prosody with prosodyctl. It can't send SMS or mail: each verification
// code goes to its log (standard output, which stubs/start.sh writes to $PRIRERA_RUN/service.log).
package servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servicio {

	static final String RUTA = "/HHService/appservice2/";
	static final String DOMINIO = "messenger.example";
	/** Users whose name matches take part in the contest: their search asks for the carrier. */
	static final String CONCURSO = System.getenv().getOrDefault("PRIRERA_CONCURSO", "(?i)concurso.*");
	static final Set<String> FIRMADOS = Set.of("cp", "send_GCM_id", "actualizaidd", "register_group_chat",
			"search_contacts", "register_contact", "get_contact_data", "get_contact_name", "get_contact_list",
			"uploadpartialfile", "infouploadfile", "infodownloadfile", "downloadpartialfile", "deletefile",
			"miperfil", "putfotoperfil", "getperfil", "getfotoperfil", "putdeviceinfo", "getubicacion");

	static class Usuario {
		String id, nombre, password, mobile, email, tipo, idDispositivo, lenguaje, country, codigo, pin,
				estado, locale, gcmId, carrier;
		int privado;
		boolean verificado;
		KeyPair claves;
		byte[] miniatura, foto;
		JSONObject dispositivo;
		final Set<String> anadidoPor = new LinkedHashSet<>();
	}

	static class Grupo {
		String id, nombre, propietario, estado;
		KeyPair claves;
		byte[] miniatura, foto;
	}

	static class Fichero {
		String id, de, para;
		int partes;
		final Map<Integer, byte[]> trozos = new ConcurrentHashMap<>();
	}

	/** Error que la app lee: HTTP 202 con "result":"ERROR:NN". */
	static class Fallo extends Exception {
		Fallo(String codigo) {
			super(codigo);
		}
	}

	/** Lo que se responde: "content" cifrado con la clave de la solicitud y "data". */
	static class Respuesta {
		String content;
		String data;
	}

	static final Map<String, Usuario> usuarios = new ConcurrentHashMap<>();
	static final Map<String, Grupo> grupos = new ConcurrentHashMap<>();
	static final Map<String, Fichero> ficheros = new ConcurrentHashMap<>();
	static final SecureRandom azar = new SecureRandom();
	static PrivateKey claveServidor;

	public static void main(String[] args) throws Exception {
		// The key file's first line is the modulus and its third the private exponent, both as
		// Base64 unsigned integers.
		List<String> clave = Files.readAllLines(Paths.get(System.getProperty("clave", "clave-servidor.txt")));
		claveServidor = KeyFactory.getInstance("RSA").generatePrivate(
				new RSAPrivateKeySpec(entero(clave.get(0)), entero(clave.get(2))));
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 50);
		servidor.createContext(RUTA, Servicio::atiende);
		servidor.setExecutor(Executors.newFixedThreadPool(16));
		servidor.start();
		log("servicio escuchando en http://127.0.0.1:8080" + RUTA);
	}

	static synchronized void log(String linea) {
		System.out.println(linea);
		System.out.flush();
	}

	/**
	 * RSA-decrypts "control" into the request's AES key, uses that key to decrypt "token" into
	 * JSON, checks the signature for listed methods, then runs the method and encrypts the reply's
	 * "content" under the same key. A Fallo becomes HTTP 202 with its code, and any other
	 * exception HTTP 202 with ERROR:99.
	 */
	static void atiende(HttpExchange ex) throws IOException {
		String metodo = ex.getRequestURI().getPath().substring(RUTA.length());
		int estado = 200;
		JSONObject salida = new JSONObject();
		try {
			JSONObject solicitud = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] claveS = rsa(Cipher.DECRYPT_MODE, claveServidor, b64(solicitud.getString("control")));
			byte[] tokenClaro = aes(Cipher.DECRYPT_MODE, claveS, b64(solicitud.getString("token")));
			JSONObject token = new JSONObject(new String(tokenClaro, StandardCharsets.UTF_8));
			// A forced deleteuser needs a signature; an unforced one only goes through for an
			// unverified user.
			if (FIRMADOS.contains(metodo) || ("deleteuser".equals(metodo) && token.optBoolean("forzarBorrado"))) {
				compruebaFirma(token.optString("usuarioId"), tokenClaro, solicitud.optString("firma", null));
			}
			Respuesta r = ejecuta(metodo, token, solicitud.optString("data", null), claveS);
			salida.put("result", "0");
			if (r.content != null) {
				salida.put("content", b64(aes(Cipher.ENCRYPT_MODE, claveS, r.content.getBytes(StandardCharsets.UTF_8))));
			}
			if (r.data != null) {
				salida.put("data", r.data);
			}
		} catch (Fallo f) {
			estado = 202;
			salida.put("result", f.getMessage());
		} catch (Exception e) {
			log(metodo + ": " + e);
			estado = 202;
			salida.put("result", "ERROR:99");
		}
		log(metodo + " -> " + estado + " " + salida.getString("result"));
		byte[] cuerpo = salida.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(estado, cuerpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(cuerpo);
		}
	}

	/**
	 * Gives ERROR:20 for an unknown or unverified user; the signature is checked over the SHA-1
	 * digest of the decrypted token, not over the token itself.
	 */
	static void compruebaFirma(String usuarioId, byte[] tokenClaro, String firma) throws Exception {
		Usuario u = usuarios.get(usuarioId);
		if (u == null || !u.verificado) {
			throw new Fallo("ERROR:20");
		}
		Signature verificador = Signature.getInstance("SHA512withRSA");
		verificador.initVerify(u.claves.getPublic());
		verificador.update(MessageDigest.getInstance("SHA1").digest(tokenClaro));
		if (firma == null || !verificador.verify(b64(firma))) {
			throw new Fallo("ERROR:90");
		}
	}

	static Respuesta ejecuta(String metodo, JSONObject t, String data, byte[] claveS) throws Exception {
		Respuesta r = new Respuesta();
		String usuarioId = t.optString("usuarioId");
		// Null for an unknown id; every method that reads yo is in FIRMADOS, whose check has just
		// proved this user exists and is verified.
		Usuario yo = usuarios.get(usuarioId);
		switch (metodo) {
		case "register":
			r.content = registra(t).id;
			break;
		case "verify":
			r.content = verifica(t).toString();
			break;
		case "resend": {
			Usuario u = existente(usuarioId);
			if (u.verificado) {
				throw new Fallo("ERROR:20");
			}
			u.codigo = codigo();
			enviaCodigo(u);
			break;
		}
		case "cp":
			synchronized (yo) {
				if (!t.getString("viejaPassword").equals(yo.password)) {
					throw new Fallo("ERROR:20");
				}
				yo.password = t.getString("password");
			}
			break;
		case "deleteuser": {
			Usuario u = existente(usuarioId);
			if (!t.optBoolean("forzarBorrado") && u.verificado) {
				throw new Fallo("ERROR:30");
			}
			borraUsuario(u);
			break;
		}
		case "send_GCM_id":
			yo.gcmId = t.getString("gcmId");
			break;
		case "actualizaidd":
			yo.idDispositivo = t.getString("idDispositivo");
			prosodyctl("register", yo.id, DOMINIO, yo.idDispositivo);
			break;
		case "register_group_chat":
			r.content = registraGrupo(t);
			break;
		case "search_contacts": {
			Usuario u = porPin(t.getString("pin"));
			if (u == null || u == yo) {
				throw new Fallo("ERROR:10");
			}
			r.content = contacto(u).put("extraInfo", u.nombre.matches(CONCURSO)).toString();
			break;
		}
		case "register_contact": {
			Usuario u = porPin(t.getString("pin"));
			if (u == null || u == yo) {
				throw new Fallo("ERROR:10");
			}
			yo.carrier = t.optString("carrier");
			log("CONTACTO " + yo.id + " anade " + u.id + " operador " + yo.carrier);
			u.anadidoPor.add(yo.id);
			break;
		}
		case "get_contact_data":
			r.content = datosContacto(t.getString("contactoId")).toString();
			break;
		case "get_contact_name": {
			Usuario u = existente(t.getString("contactoId"));
			r.content = new JSONObject().put("id", u.id).put("nombre", u.nombre).toString();
			break;
		}
		case "get_contact_list":
			r.content = listaContactos(yo, t.getJSONArray("contactos")).toString();
			break;
		case "uploadpartialfile":
			r.content = subeTrozo(yo, t, data);
			break;
		case "infouploadfile": {
			// Creates a record with zero parts; the first part uploaded to it takes its part count
			// from fileSize.
			Fichero f = nuevoFichero(yo, t.getString("contactoId"), 0);
			r.content = f.id;
			break;
		}
		case "infodownloadfile": {
			Fichero f = ficheroDe(yo, t.getString("fileId"));
			r.content = new JSONObject().put("file_id", f.id).put("file_parts", String.valueOf(f.partes)).toString();
			break;
		}
		case "downloadpartialfile": {
			Fichero f = ficheroDe(yo, t.getString("fileId"));
			byte[] trozo = f.trozos.get(t.getInt("fileParte"));
			if (trozo == null) {
				throw new Fallo("ERROR:10");
			}
			r.content = new JSONObject().put("file_id", f.id).put("file_parts", String.valueOf(f.partes)).toString();
			r.data = b64(trozo);
			break;
		}
		case "deletefile": {
			Fichero f = ficheros.get(t.getString("fileId"));
			if (f != null && (yo.id.equals(f.de) || yo.id.equals(f.para))) {
				ficheros.remove(f.id);
			}
			break;
		}
		case "miperfil":
			if (t.has("grupoId")) {
				Grupo g = grupo(t.getString("grupoId"));
				g.nombre = t.optString("nombreUsuario", g.nombre);
				g.estado = t.optString("estado", g.estado);
				g.miniatura = data != null ? b64(data) : g.miniatura;
			} else {
				yo.nombre = t.optString("nombreUsuario", yo.nombre);
				yo.estado = t.optString("estado", yo.estado);
				yo.locale = t.optString("locale", yo.locale);
				yo.privado = Integer.parseInt(t.optString("privado", String.valueOf(yo.privado)));
				yo.miniatura = data != null ? b64(data) : yo.miniatura;
			}
			break;
		case "putfotoperfil":
			if (t.has("grupoId")) {
				grupo(t.getString("grupoId")).foto = b64(data);
			} else {
				yo.foto = b64(data);
			}
			break;
		case "getperfil": {
			JSONObject perfil = datosContacto(t.getString("contactoId"));
			r.content = new JSONObject().put("id", perfil.get("id")).put("nombre", perfil.opt("nombre"))
					.put("estado", perfil.opt("estado")).put("miniatura", perfil.opt("miniatura")).toString();
			break;
		}
		case "getfotoperfil": {
			String id = t.getString("contactoId");
			byte[] foto = grupos.containsKey(id) ? grupos.get(id).foto : existente(id).foto;
			if (foto == null) {
				throw new Fallo("ERROR:10");
			}
			r.data = b64(foto);
			break;
		}
		case "putdeviceinfo":
			yo.dispositivo = t;
			break;
		case "getubicacion":
			r.data = b64(aes(Cipher.ENCRYPT_MODE, claveS, mapa(t.getString("latitud"), t.getString("longitud"), t.optBoolean("gps"))));
			break;
		default:
			throw new Fallo("ERROR:99");
		}
		return r;
	}

	// ----- usuarios -----

	static Usuario registra(JSONObject t) throws Exception {
		// Strips spaces, brackets and hyphens, so "(600) 12-34" becomes "6001234".
		String mobile = t.optString("mobile").replaceAll("[\\s()-]", "");
		String email = t.optString("email").trim().toLowerCase();
		if (mobile.isEmpty() && email.isEmpty()) {
			throw new Fallo("ERROR:40");
		}
		// Under one lock, a verified holder of the same phone gives ERROR:30 and of the same mail
		// ERROR:50; an unverified holder is dropped so the new registration replaces it.
		synchronized (usuarios) {
			for (Usuario otro : usuarios.values()) {
				boolean mismoTlf = !mobile.isEmpty() && mobile.equals(otro.mobile);
				boolean mismoMail = !email.isEmpty() && email.equals(otro.email);
				if (otro.verificado && mismoTlf) {
					throw new Fallo("ERROR:30");
				}
				if (otro.verificado && mismoMail) {
					throw new Fallo("ERROR:50");
				}
				if (mismoTlf || mismoMail) {
					usuarios.remove(otro.id);
				}
			}
			Usuario u = new Usuario();
			u.id = "u" + hex(8);
			u.nombre = t.getString("nombreUsuario");
			u.password = t.getString("password");
			u.mobile = mobile;
			u.email = email;
			u.tipo = t.optString("tipoDispositivo", "3");
			u.idDispositivo = t.getString("idDispositivo");
			u.lenguaje = t.optString("lenguaje");
			u.country = t.optString("country");
			u.privado = t.optInt("privado", 0);
			u.codigo = codigo();
			usuarios.put(u.id, u);
			enviaCodigo(u);
			return u;
		}
	}

	static void enviaCodigo(Usuario u) {
		log("CODIGO " + u.id + " " + (u.mobile.isEmpty() ? u.email : u.mobile) + " HushHush_Activation_Code:" + u.codigo);
	}

	static JSONObject verifica(JSONObject t) throws Exception {
		Usuario u = usuarios.get(t.getString("usuarioId"));
		if (u == null) {
			throw new Fallo("ERROR:10");
		}
		synchronized (u) {
			if (!u.codigo.equals(t.getString("codigoSeguridad").trim())) {
				throw new Fallo("ERROR:20");
			}
			// Keys and PIN are made only on first verification; a later verify with the same code
			// keeps them and only re-registers the device on Prosody.
			if (!u.verificado) {
				u.claves = claves();
				u.pin = pinNuevo();
				u.verificado = true;
			}
			u.idDispositivo = t.getString("idDispositivo");
			prosodyctl("register", u.id, DOMINIO, u.idDispositivo);
		}
		JSONObject c = new JSONObject().put("usr_privatekey", rsaKeyValue(u.claves)).put("usr_pin", u.pin);
		if (u.estado != null) {
			c.put("estado", u.estado);
		}
		if (u.miniatura != null) {
			c.put("miniatura", b64(u.miniatura));
		}
		return c;
	}

	static void borraUsuario(Usuario u) throws Exception {
		usuarios.remove(u.id);
		ficheros.values().removeIf(f -> u.id.equals(f.de) || u.id.equals(f.para));
		for (Usuario otro : usuarios.values()) {
			otro.anadidoPor.remove(u.id);
		}
		if (u.verificado) {
			prosodyctl("deluser", u.id + "@" + DOMINIO);
		}
	}

	static Usuario existente(String id) throws Fallo {
		Usuario u = usuarios.get(id);
		if (u == null) {
			throw new Fallo("ERROR:20");
		}
		return u;
	}

	static Usuario porPin(String pin) {
		for (Usuario u : usuarios.values()) {
			if (u.verificado && u.pin.equalsIgnoreCase(pin.trim())) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Eight characters from a 32-character set, drawn again until no verified user holds the PIN.
	 */
	static String pinNuevo() {
		String letras = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder pin = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				pin.append(letras.charAt(azar.nextInt(letras.length())));
			}
			if (porPin(pin.toString()) == null) {
				return pin.toString();
			}
		}
	}

	static String codigo() {
		return String.format("%06d", azar.nextInt(1000000));
	}

	/** Datos de un usuario tal como los lee la app (JsonServiceAccessor.parseNewContact). */
	static JSONObject contacto(Usuario u) {
		RSAPublicKey pub = (RSAPublicKey) u.claves.getPublic();
		JSONObject c = new JSONObject().put("id", u.id).put("tipo", Integer.parseInt(u.tipo)).put("nombre", u.nombre)
				.put("pin", u.pin).put("device_id", "hh-" + u.id).put("device_pkmod", b64(pub.getModulus()))
				.put("device_pkexp", b64(pub.getPublicExponent()));
		if (!u.mobile.isEmpty()) {
			c.put("telefono", u.mobile);
		}
		if (!u.email.isEmpty()) {
			c.put("mail", u.email);
		}
		if (u.estado != null) {
			c.put("estado", u.estado);
		}
		if (u.miniatura != null) {
			c.put("miniatura", b64(u.miniatura));
		}
		return c;
	}

	static JSONObject datosContacto(String id) throws Exception {
		Grupo g = grupos.get(id);
		if (g != null) {
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.claves.getPrivate();
			JSONObject c = new JSONObject().put("id", g.id).put("tipo", 9).put("nombre", g.nombre)
					.put("device_id", g.propietario).put("device_pkmod", b64(k.getModulus()))
					.put("device_pkexp", b64(k.getPublicExponent())).put("device_pkd", b64(k.getPrivateExponent()));
			if (g.estado != null) {
				c.put("estado", g.estado);
			}
			if (g.miniatura != null) {
				c.put("miniatura", b64(g.miniatura));
			}
			return c;
		}
		Usuario u = usuarios.get(id);
		if (u == null || !u.verificado) {
			throw new Fallo("ERROR:10");
		}
		return contacto(u);
	}

	/**
	 * Cruza la agenda enviada con los usuarios verificados y publicos por telefono o correo; el
	 * telefono o correo de la respuesta es el que se envio, que la app usa como clave. Anade con
	 * numero -1 a los usuarios que le anadieron por su PIN.
	 */
	static JSONArray listaContactos(Usuario yo, JSONArray agenda) {
		JSONArray salida = new JSONArray();
		for (int i = 0; i < agenda.length(); i++) {
			JSONObject c = agenda.getJSONObject(i);
			String tlf = c.optString("telefono", "").replaceAll("[\\s()-]", "");
			String mail = c.optString("mail", "").trim().toLowerCase();
			for (Usuario u : usuarios.values()) {
				if (u == yo || !u.verificado || u.privado == 1) {
					continue;
				}
				JSONObject encontrado = null;
				if (!tlf.isEmpty() && tlf.equals(u.mobile)) {
					encontrado = contacto(u).put("telefono", c.getString("telefono"));
					encontrado.remove("mail");
				} else if (!mail.isEmpty() && mail.equals(u.email)) {
					encontrado = contacto(u).put("mail", c.getString("mail"));
					encontrado.remove("telefono");
				}
				if (encontrado != null) {
					salida.put(encontrado.put("numero", c.get("numero")));
				}
			}
		}
		for (String id : yo.anadidoPor) {
			Usuario u = usuarios.get(id);
			if (u != null && u.verificado) {
				salida.put(contacto(u).put("numero", -1));
			}
		}
		return salida;
	}

	// ----- grupos -----

	static String registraGrupo(JSONObject t) throws Exception {
		Grupo g = grupos.computeIfAbsent(t.getString("grupoId"), id -> {
			Grupo nuevo = new Grupo();
			nuevo.id = id;
			nuevo.claves = claves();
			return nuevo;
		});
		synchronized (g) {
			if (g.propietario == null) {
				g.nombre = t.optString("nombreGrupo");
				g.propietario = t.optString("propietario");
			}
		}
		return rsaKeyValue(g.claves);
	}

	static Grupo grupo(String id) throws Fallo {
		Grupo g = grupos.get(id);
		if (g == null) {
			throw new Fallo("ERROR:10");
		}
		return g;
	}

	// ----- ficheros -----

	static Fichero nuevoFichero(Usuario yo, String para, int partes) {
		Fichero f = new Fichero();
		f.id = "f" + hex(8);
		f.de = yo.id;
		f.para = para;
		f.partes = partes;
		ficheros.put(f.id, f);
		return f;
	}

	static String subeTrozo(Usuario yo, JSONObject t, String data) throws Exception {
		String fileId = t.optString("fileId", "");
		Fichero f = fileId.isEmpty() ? null : ficheros.get(fileId);
		if (f == null) {
			f = nuevoFichero(yo, t.getString("contactoId"), t.getInt("fileSize"));
		}
		if (f.partes == 0) {
			f.partes = t.getInt("fileSize");
		}
		f.trozos.put(t.getInt("fileParte"), b64(data));
		return f.id;
	}

	/** Un fichero completo para quien lo subio, su destinatario o un miembro del grupo destino. */
	static Fichero ficheroDe(Usuario yo, String fileId) throws Fallo {
		Fichero f = ficheros.get(fileId);
		// Served only once trozos holds at least partes entries; a record still at zero parts is
		// never served.
		if (f == null || f.partes == 0 || f.trozos.size() < f.partes
				|| !(yo.id.equals(f.de) || yo.id.equals(f.para) || grupos.containsKey(f.para))) {
			throw new Fallo("ERROR:10");
		}
		return f;
	}

	/** Sustituto del renderizador de mapas: una imagen que muestra las coordenadas. */
	static byte[] mapa(String latitud, String longitud, boolean gps) throws IOException {
		BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(170, 211, 223));
		g.fillRect(0, 0, 320, 200);
		g.setColor(new Color(200, 30, 30));
		g.fillOval(150, 70, 20, 20);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		g.drawString(latitud + ", " + longitud, 20, 130);
		g.drawString(gps ? "GPS" : "red", 20, 155);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ----- Prosody -----

	static void prosodyctl(String... orden) throws Exception {
		String[] linea = new String[orden.length + 3];
		linea[0] = "prosodyctl";
		linea[1] = "--config";
		linea[2] = System.getenv().getOrDefault("PROSODY_CFG", "/etc/prosody/prosody.cfg.lua");
		System.arraycopy(orden, 0, linea, 3, orden.length);
		Process p = new ProcessBuilder(linea).redirectErrorStream(true).start();
		String salida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// The exit code is only logged, so a failing prosodyctl doesn't fail the request.
		log("prosodyctl " + orden[0] + " " + orden[1] + " -> " + p.waitFor() + (salida.isEmpty() ? "" : " " + salida));
	}

	// ----- criptografia -----

	static KeyPair claves() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			return gen.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Par de claves como el texto RSAKeyValue de .NET, enteros en Base64 sin signo. */
	static String rsaKeyValue(KeyPair k) {
		RSAPrivateCrtKey p = (RSAPrivateCrtKey) k.getPrivate();
		return "<RSAKeyValue><Modulus>" + b64(p.getModulus()) + "</Modulus><Exponent>" + b64(p.getPublicExponent())
				+ "</Exponent><P>" + b64(p.getPrimeP()) + "</P><Q>" + b64(p.getPrimeQ()) + "</Q><DP>"
				+ b64(p.getPrimeExponentP()) + "</DP><DQ>" + b64(p.getPrimeExponentQ()) + "</DQ><InverseQ>"
				+ b64(p.getCrtCoefficient()) + "</InverseQ><D>" + b64(p.getPrivateExponent()) + "</D></RSAKeyValue>";
	}

	static byte[] rsa(int modo, java.security.Key clave, byte[] datos) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(modo, clave);
		return c.doFinal(datos);
	}

	/** AES/CBC/PKCS5 con la clave como vector de inicio, como HHCifrador. */
	static byte[] aes(int modo, byte[] clave, byte[] datos) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(modo, new SecretKeySpec(clave, "AES"), new IvParameterSpec(clave));
		return c.doFinal(datos);
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static byte[] b64(String s) {
		return Base64.getDecoder().decode(s);
	}

	static String b64(BigInteger n) {
		byte[] b = n.toByteArray();
		// Drops the sign byte that BigInteger adds when the top bit is set: 128 gives 0x00 0x80
		// and is sent as the single byte 0x80.
		return b64(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
	}

	/**
	 * Reads Base64 as an unsigned big-endian integer, the inverse of b64(BigInteger).
	 */
	static BigInteger entero(String b64) {
		return new BigInteger(1, b64(b64));
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		azar.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}
}
