/*
 * Checks HHCifrador's primitives against the JDK and Spongy Castle: the password hash, AES keyed
 * by that hash, the wrapping of a remembered password, and RSA keys rebuilt from Base64 numbers,
 * which then encrypt, decrypt and sign. The provider is added once, before any test of the class
 * runs.
 */
package com.prirera.android.cifer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * A plain Application is set, so the app's own Application class is not started for these
 * crypto-only tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HHCifradorTest {

	@BeforeClass
	public static void provider() {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * BigInteger.toByteArray adds a leading 0 byte when the top bit is set, to keep the sign; that
	 * byte is dropped so the Base64 holds only the unsigned magnitude, so 128 gives {0x00, 0x80}
	 * and is sent as {0x80}.
	 */
	static String b64(BigInteger n) {
		byte[] b = n.toByteArray();
		return CodificadorBase64.encodeToString(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
	}

	@Test
	public void hashPasswordIsBase64OfSha1() {
		assertEquals("cRIzsKReKpcu9UESoOQfcY1aXqK=", HHCifrador.hashPassword("1234".getBytes()));
	}

	@Test
	public void aesWithPasswordHashRoundTripsAndOtherHashFails() throws Exception {
		String hash = HHCifrador.hashPassword("1234".getBytes());
		byte[] clear = "modulus text".getBytes();
		byte[] cipher = HHCifrador.cifraDatosClaroAES(hash, clear);
		assertArrayEquals(clear, HHCifrador.descifraDatosClaroAES(hash, cipher));
		// A wrong key may throw, for example with bad padding, or it may yield other bytes; the
		// test accepts both and fails only if the clear text comes back.
		try {
			assertFalse(Arrays.equals(clear, HHCifrador.descifraDatosClaroAES(HHCifrador.hashPassword("4321".getBytes()), cipher)));
		} catch (Exception badPadding) {
			// una clave distinta no descifra
		}
		// The hash wrapped with a device-id-like string must unwrap to the same hash.
		String remembered = HHCifrador.cifraPasswordHash(hash, "abcdefghijklmnopqrstuvwxyz");
		assertEquals(hash, HHCifrador.descifraPasswordHash(remembered, "abcdefghijklmnopqrstuvwxyz"));
	}

	@Test
	public void rsaKeysFromModulusExponentAndDEncryptAndSign() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair real = gen.generateKeyPair();
		KeyPair keys = HHCifrador.makeKeys(b64(((RSAPublicKey) real.getPublic()).getPublicExponent()),
				b64(((RSAPublicKey) real.getPublic()).getModulus()), b64(((RSAPrivateKey) real.getPrivate()).getPrivateExponent()));

		byte[] sessionKey = HHCifrador.cifraRSACadena(keys.getPublic(), "clave de sesion");
		// A standard RSA/ECB/PKCS1Padding cipher decrypts what cifraRSACadena produced, which
		// shows that the rebuilt keys match the generated pair.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		assertEquals("clave de sesion", HHCifrador.descifraMensaje(rsa, CodificadorBase64.encodeToString(sessionKey)));

		byte[] datos = HHCifrador.hash("{\"usuarioId\":\"x\"}".getBytes());
		String firma = HHCifrador.firmDatos(keys.getPrivate(), datos);
		assertTrue(HHCifrador.verificaFirma(keys.getPublic(), datos, firma));
		assertFalse(HHCifrador.verificaFirma(keys.getPublic(), HHCifrador.hash("otro".getBytes()), firma));
		KeyPair other = gen.generateKeyPair();
		// fail throws an AssertionError, which catch (Exception) does not catch, so the test fails
		// if the other key decrypts.
		try {
			rsa.init(Cipher.DECRYPT_MODE, other.getPrivate());
			rsa.doFinal(sessionKey);
			fail("otra clave privada no descifra");
		} catch (Exception expected) {
		}
	}
}
