/*
 * Checks rules of the app's classes directly, without driving screens: the PIN check, reading
 * RSAKeyValue text, the contact filter and the encrypted receive path. The encryption test sets
 * the static PrireRa fields the receive path uses: the current user, the AES encrypter and
 * decrypter, the user's RSA key pair and an RSA decrypter. It then builds contacts through
 * contacto, which converts public key numbers with b64 and stores the contact. Messages built for
 * a contact's key are passed to Comunes.recibeMensaje, and the stored list shows whether they were
 * read.
 */
package com.prirera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.datos.RSAKeyValue;
import com.prirera.android.datos.Usuario;
import com.prirera.android.fragment.ContactosAdapter;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the app's own classes hold for the jobs: messages encrypted for a key pair, the
 * key text of the service, the contact filter and the PIN check.
 */
@RunWith(RobolectricTestRunner.class)
public class ComunesTest {

	@Before
	public void antes() throws Exception {
		Dispositivo.reinicia();
	}

	@Test
	public void pinIsFourToEightDigits() {
		// The bounds are 4 and 8 digits accepted, 3 and 9 refused, and any letter refused.
		assertTrue(Comunes.checkPasswordIsPin("1234"));
		assertTrue(Comunes.checkPasswordIsPin("12345678"));
		assertFalse(Comunes.checkPasswordIsPin("123"));
		assertFalse(Comunes.checkPasswordIsPin("123456789"));
		assertFalse(Comunes.checkPasswordIsPin("12a4"));
	}

	@Test
	public void rsaKeyValueGivesModulusExponentAndDAndRefusesTextWithoutThem() {
		// D is wrapped in spaces and still comes back as "ZA==", so its value is trimmed. Text
		// without a D element throws IllegalArgumentException.
		RSAKeyValue k = new RSAKeyValue("<RSAKeyValue><Modulus>bW9k</Modulus><Exponent>AQAB</Exponent><P>cA==</P><D> ZA== </D></RSAKeyValue>");
		assertEquals("bW9k", k.getModulus());
		assertEquals("AQAB", k.getExponent());
		assertEquals("ZA==", k.getD());
		try {
			new RSAKeyValue("<RSAKeyValue><Modulus>bW9k</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>");
			fail("sin D");
		} catch (IllegalArgumentException esperado) {
		}
	}

	@Test
	public void contactFilterKeepsNamesContainingTheTextAndCountsThem() {
		List<Contacto> lista = new ArrayList<>();
		for (String nombre : Arrays.asList("Ana", "Juan", "Pedro")) {
			Contacto c = new Contacto();
			c.setCtNombre(nombre);
			lista.add(c);
		}
		// Built with an empty list and a null last argument. Both the shown items and the filter's
		// original list are set, and filtering works from the latter.
		ContactosAdapter adapter = new ContactosAdapter(RuntimeEnvironment.getApplication(), R.layout.chatlist_line, new ArrayList<>(), null);
		adapter.setListaItems(lista);
		adapter.getFilter().setListaOriginal(lista);
		// "AN" matches Ana and Juan regardless of case but not Pedro, and keeps their order, so
		// Juan is item 1. The visible count is also written to PrireRa.numContactosVisibles, and
		// an empty filter restores all three.
		adapter.getFilter().filter("AN");
		Dispositivo.hasta("filtro", () -> adapter.getCount() == 2, 5000);
		assertEquals("Juan", adapter.getItem(1).getCtNombre());
		assertEquals(2, PrireRa.numContactosVisibles);
		adapter.getFilter().filter("");
		Dispositivo.hasta("sin filtro", () -> adapter.getCount() == 3, 5000);
	}

	/**
	 * BigInteger.toByteArray adds a leading zero byte when the top bit is set. For example, a
	 * 1024-bit modulus gives 129 bytes, cut to 128, while 65537 gives 01 00 01 and is kept whole.
	 */
	static String b64(BigInteger n) {
		byte[] b = n.toByteArray();
		return CodificadorBase64.encodeToString(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
	}

	/**
	 * Stores an Android contact holding the pair's public modulus and exponent, with receipt
	 * notices off, and returns it.
	 */
	static Contacto contacto(String id, KeyPair claves) {
		Contacto c = new Contacto();
		c.setContactId(id);
		c.setCtNombre(id);
		c.setCtdevicetype(Contacto.DEVICE_TYPE_ANDROID);
		c.setCtdevicepkMod(b64(((RSAPublicKey) claves.getPublic()).getModulus()));
		c.setCtdevicepkExp(b64(((RSAPublicKey) claves.getPublic()).getPublicExponent()));
		c.setCtNotifRecepcion(Contacto.NOTIFICAR_NO);
		PrireRa.getSqllite().addContacto(c, RuntimeEnvironment.getApplication(), false, false);
		return c;
	}

	@Test
	public void messageEncryptedForAKeyPairIsReadWithItAndNotWithAnother() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair mias = gen.generateKeyPair();
		Usuario yo = new Usuario();
		yo.setUsrId("yo0000000000000000");
		PrireRa.getSqllite().addUser(yo);
		PrireRa.v_usuario = yo;
		// The same 16-byte key is used in both modes, so text stored with the encrypter can be
		// read back with v_descifradorAES.
		PrireRa.v_cifradorAES = HHCifrador.getCifradorAES("0123456789abcdef".getBytes(), Cipher.ENCRYPT_MODE);
		PrireRa.v_descifradorAES = HHCifrador.getCifradorAES("0123456789abcdef".getBytes(), Cipher.DECRYPT_MODE);
		// makeKeys takes the public exponent, the modulus and the private exponent, in that order.
		PrireRa.keyPairUsuario = HHCifrador.makeKeys(b64(((RSAPublicKey) mias.getPublic()).getPublicExponent()),
				b64(((RSAPublicKey) mias.getPublic()).getModulus()), b64(((RSAPrivateKey) mias.getPrivate()).getPrivateExponent()));
		PrireRa.v_descifradorRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		PrireRa.v_descifradorRsa.init(Cipher.DECRYPT_MODE, PrireRa.keyPairUsuario.getPrivate());
		Handler handler = new Handler(Looper.getMainLooper());

		// A contact writes to me: the message is encrypted for my public key.
		Contacto paraMi = contacto("amigo00000000000000", mias);
		// paraMi holds my own public key, so the message it yields decrypts with my private key.
		// The id before the @ in From matches the contact id.
		Message recibido = Comunes.creaXMPPMensaje(Comunes.creaMensaje("hola ñandú", Mensaje.TIPO_TEXTO, paraMi), paraMi);
		recibido.setFrom("amigo00000000000000@messenger.example/Smack");
		Comunes.recibeMensaje(recibido, RuntimeEnvironment.getApplication(), handler, paraMi);
		// The stored list is read after pointing v_usuariochat at the contact, so the message
		// checked is that contact's.
		PrireRa.v_usuariochat = paraMi;
		Mensaje guardado = PrireRa.getSqllite().getMensajesPintar(false).get(0);
		assertEquals("hola ñandú", guardado.getTextoDescifrado(PrireRa.v_descifradorAES));
		assertEquals(Mensaje.MODO_ENTRADA, guardado.getMsjMode().intValue());

		// One encrypted for another key pair can't be read with mine and is not stored.
		Contacto otro = contacto("otro000000000000000", gen.generateKeyPair());
		// otro carries a freshly generated pair, so my private key cannot decrypt the message and
		// nothing is stored for that contact.
		Message ajeno = Comunes.creaXMPPMensaje(Comunes.creaMensaje("secreto", Mensaje.TIPO_TEXTO, otro), otro);
		ajeno.setFrom("otro000000000000000@messenger.example/Smack");
		Comunes.recibeMensaje(ajeno, RuntimeEnvironment.getApplication(), handler, otro);
		PrireRa.v_usuariochat = otro;
		assertTrue(PrireRa.getSqllite().getMensajesPintar(false).isEmpty());
	}
}
