package com.prirera.android.cifer;

import com.prirera.android.service.HHFileUtil;
import com.prirera.android.utils.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HHCifrador {
	
	private static final int LONGITUD_CLAVE_AES = 128;
	private static final String ALGORITMO_HASH = "SHA1";
	private static final String ALGORITMO_CLAVES = "RSA";
	private static final String ALGORITMO_CIFRADO = "AES";
	private static final String ALGORITMO_TRANSFORMACION_AES = "AES/CBC/PKCS5Padding";
	private static final String ALGORITMO_TRANSFORMACION_RSA = "RSA/ECB/PKCS1Padding";
	private static final String PROVIDER_FIRMA = "SC";
	private static final String ALGORITMO_FIRMA = "SHA512withRSA";
	private static final boolean CREAR_CARPETA = true;
	private static final int LONGITUD_BUFFER = 1024;
	
	private static void cierraStream(Closeable stream){
		if(stream != null){
			try {
				stream.close();	
			} catch (IOException e) {
			}
		}
	}

		private static void chequeaDestino(File destino) throws Exception{
			if (destino.isDirectory()) {
				throw new Exception("El fichero destino no puede ser un directorio: " + destino.getAbsolutePath());
			}
			if (!destino.getParentFile().exists()){
				if(CREAR_CARPETA){
					if(!destino.getParentFile().mkdirs()){
						throw new Exception("No se ha podido crear la estructura de directorios: " + destino.getParentFile().getAbsolutePath());
					}
				}else{
					throw new Exception("El directorio destino no existe: " + destino.getParentFile().getAbsolutePath());
				}
			}
		}	
		
		public static String descifraPasswordHash(String password, String androidId) throws Exception{
			byte[] passdescifrada = descifraDatosAES(androidId.substring(0, LONGITUD_CLAVE_AES / 8).getBytes(), CodificadorBase64.decode(password));
			MyLog.i("descifraPasswordHash con ", "password descifrada");
			return new String(passdescifrada);
		}
		
		public static String cifraPasswordHash(String password, String androidId) throws Exception{
			byte[] passcifrada = cifraDatosClaroAES(androidId.substring(0, LONGITUD_CLAVE_AES / 8), password.getBytes());
			MyLog.i("cifraPasswordHash con ", "password cifrada");
			return CodificadorBase64.encodeToString(passcifrada);
		}
		
		public static String hashPassword(byte[] pass){
			String hasPassword;
			try {
				MessageDigest md = MessageDigest.getInstance(ALGORITMO_HASH);
		        md.update(pass);
				hasPassword = new String(CodificadorBase64.encode(md.digest()));
			} catch (Exception e) {
				MyLog.printStackTrace(e);
				hasPassword = "6543210987654321";
			}
			return hasPassword;
		}
		
		public static byte[] hash(byte[] pass){
			byte[] hasPassword;
			try {
				MessageDigest md = MessageDigest.getInstance(ALGORITMO_HASH);
		        md.update(pass);
				hasPassword = md.digest();
			} catch (Exception e) {
				MyLog.printStackTrace(e);
				hasPassword = "6543210987654321".getBytes();
			}
			return hasPassword;
		}

		/**
		 * Genera el par de claves a partir de los elementos (en Base64) proporcionados.
		 * @param exponentElem
		 *            Exponente público en Base64.
		 * @param modulusElem
		 *            Módulo en Base64.
		 * @param dElem
		 *            Exponente privado en Base64.
		 * @return Par de claves generado.
		 * @throws Exception
		 */
		public static KeyPair makeKeys(String exponentElem, String modulusElem, String dElem) throws Exception {
			PublicKey pubKey = makePublic(exponentElem, modulusElem);
			PrivateKey privKey = makePrivate(modulusElem, dElem);
			return new KeyPair(pubKey, privKey);
		}

		/**
		 * Genera la clave pública a partir del exponente y el módulo proporcionados con valores en Base64.
		 * @param exponentElem
		 *            Exponente público en Base64.
		 * @param modulusElem
		 *            Módulo en Base64.
		 * @return Clave pública generada.
		 * @throws Exception
		 */
		public static PublicKey makePublic(String exponentElem, String modulusElem)	throws Exception {
			

			byte[] expBytes = CodificadorBase64.decode(exponentElem);
			byte[] modBytes = CodificadorBase64.decode(modulusElem);

			BigInteger exponent = new BigInteger(1, expBytes);
			BigInteger modules = new BigInteger(1, modBytes);

			KeyFactory kf = KeyFactory.getInstance(ALGORITMO_CLAVES, PROVIDER_FIRMA);

			RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modules, exponent);
			PublicKey pubk = kf.generatePublic(pubSpec);

			return pubk;
		}
		
		/**
		 * Genera la clave pública a partir de un inputStream
		 * @param fis
		 * @return Clave pública generada.
		 * @throws Exception
		 */
		public static PublicKey getPublicFromX509(InputStream fis, boolean codifiacado)	throws Exception {
			
			byte[] bytes = codifiacado? CodificadorBase64.decode(getBytes(fis)) : getBytes(fis);
		    X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
		    KeyFactory kf = KeyFactory.getInstance("RSA");
		    return kf.generatePublic(spec);
		}
		
		private static byte[] getBytes(InputStream is) throws Exception {

		    ByteArrayOutputStream result = new ByteArrayOutputStream();
		    try {
		      byte[] buffer = new byte[LONGITUD_BUFFER];
		      int numRead = -1;
		      while ((numRead = is.read(buffer)) >= 0) {
		        result.write(buffer, 0, numRead);
		      }
		      result.flush();
		    } finally {
		      cierraStream(result);
		    }
		    return result.toByteArray();
		  }
		

		/**
		 * Genera la clave privada a partir del módulo y el exponente privado proporcionados con valores en Base64.
		 * @param modulusElem
		 *            Módulo en Base64.
		 * @param dElem
		 *            Exponente privado en Base64.
		 * @return Clave privada generada.
		 * @throws Exception
		 */
		public static PrivateKey makePrivate(String modulusElem, String dElem) throws Exception {
			byte[] modBytes = CodificadorBase64.decode(modulusElem);
			byte[] expBytes = CodificadorBase64.decode(dElem);

			BigInteger modules = new BigInteger(1, modBytes);
			BigInteger d = new BigInteger(1, expBytes);

			KeyFactory kf = KeyFactory.getInstance(ALGORITMO_CLAVES, PROVIDER_FIRMA);
			RSAPrivateKeySpec privSpec = new RSAPrivateKeySpec(modules, d);

			return kf.generatePrivate(privSpec);
		}

		

		/**
		 * Cifra los datos proporcionados.
		 * @param password
		 *            Clave de cifrado.
		 * @param clearTextData
		 *            Datos sin cifrar en bytes.
		 * @return Datos cifrados como un array de bytes.
		 * @throws Exception
		 */
		public static byte[] cifraDatosClaroAES(String password, byte[] clearTextData) throws Exception {
			byte[] passBytes = password.substring(0, LONGITUD_CLAVE_AES / 8).getBytes();
			return cifraDatosAES(passBytes, clearTextData);
		}
		
		public static byte[] descifraDatosClaroAES(String password, byte[] cipherTextData) throws Exception{
			byte[] passBytes = password.substring(0, LONGITUD_CLAVE_AES / 8).getBytes();
			return descifraDatosAES(passBytes, cipherTextData);
		}
		
		public static byte[] cifraDatosAES(byte[] passBytes, byte[] clearTextData) throws Exception{

			AlgorithmParameterSpec paramSpec = new IvParameterSpec(passBytes);
			SecretKeySpec ks = new SecretKeySpec(passBytes, ALGORITMO_CIFRADO);

			Cipher cipher = Cipher.getInstance(ALGORITMO_TRANSFORMACION_AES);
			cipher.init(Cipher.ENCRYPT_MODE, ks, paramSpec);

			byte[] cipherText = cipher.doFinal(clearTextData);
			return cipherText;
		}
		
		public static byte[] descifraDatosAES(byte[] passBytes, byte[] cipherTextData) throws Exception{
			AlgorithmParameterSpec paramSpec = new IvParameterSpec(passBytes);
			SecretKeySpec ks = new SecretKeySpec(passBytes, ALGORITMO_CIFRADO);

			Cipher decipher = Cipher.getInstance(ALGORITMO_TRANSFORMACION_AES);
			decipher.init(Cipher.DECRYPT_MODE, ks, paramSpec);
			byte[] clearText = decipher.doFinal(cipherTextData);
			return clearText;
		}

		/**
		 * Descifra el mensaje proporcionado.
		 * @param descifrador
		 *            Cifrador a utilizar para descifrar.
		 * @param cipherText64
		 *            Mensaje cifrado en base 64.
		 * @return Mensaje en claro.
		 */
		public static String descifraMensaje(Cipher descifrador, String cipherText64) {
			byte[] clearText;
			try {
				clearText = descifrador.doFinal(CodificadorBase64.decode(cipherText64));
			} catch (Exception e) {
				MyLog.printStackTrace(e);
				return "";
			}
			return new String(clearText);
		}

		/**
		 * Devuelve el cifrador para realizar las operaciones de cifrado y descifrado.
		 * @param pass
		 *            Clave (también usada como vector de inicialización).
		 * @param modo
		 *            Modo de operación del cifrador.
		 * @return Objeto Cipher para poder realizar las operaciones de cifrado y descifrado.
		 * @throws Exception
		 */
		public static Cipher getCifradorAES(byte[] pass, int modo) throws Exception {

			AlgorithmParameterSpec paramSpec = new IvParameterSpec(pass);
			SecretKeySpec ks = new SecretKeySpec(pass, ALGORITMO_CIFRADO);

			Cipher cipher = Cipher.getInstance(ALGORITMO_TRANSFORMACION_AES);
			cipher.init(modo, ks, paramSpec);
			return cipher;
		}

		public static SecretKey generaSecret() throws Exception {
			KeyGenerator kgen = KeyGenerator.getInstance(ALGORITMO_CIFRADO);
			kgen.init(LONGITUD_CLAVE_AES);
			SecretKey skey = kgen.generateKey();
			return skey;
		}
		
		/**
		 * Cifra la cadena proporcionada con la clave pública.
		 * @param publicKey
		 *            Clave con la que cifrar la cadena.
		 * @param cadena
		 *            Cadena a cifrar.
		 * @return Cadena cifrada.
		 */
		public static byte[] cifraRSACadena(PublicKey publicKey, String cadena) throws Exception {
			Cipher v_cifradorRsa = Cipher.getInstance(ALGORITMO_TRANSFORMACION_RSA);
			v_cifradorRsa.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] keyBytes = v_cifradorRsa.doFinal(cadena.getBytes("UTF-8"));
			
			return keyBytes;
		}
		
		public static byte[] cifraRSACadena(PublicKey publicKey, byte[] cadena) throws Exception {
			Cipher v_cifradorRsa = Cipher.getInstance(ALGORITMO_TRANSFORMACION_RSA);
			v_cifradorRsa.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] keyBytes = v_cifradorRsa.doFinal(cadena);
			
			return keyBytes;
		}

		/**
		 * Cifra el fichero plano proporcionado y lo guarda en el fichero cifrado.
		 * @param cifrador
		 *             Objeto que realiza el cifrado.
		 * @param ficheroPlano
		 *            Fichero de origen.
		 * @param ficheroCifrado
		 *            Fichero destino.
		 */
		public static void cifraFichero(Cipher cifrador, File ficheroPlano, File ficheroCifrado) throws Exception {
			InputStream ois = null;
			OutputStream out = null;
			
			try{
				MyLog.i("CIFRADO", "inicio "+ficheroPlano.getName() + "->" + ficheroCifrado.getName());
				chequeaDestino(ficheroCifrado);
				
				byte[] buf = new byte[LONGITUD_BUFFER];
				int numRead;
				
				ois = new FileInputStream(ficheroPlano);
				out = new CipherOutputStream(new FileOutputStream(ficheroCifrado), cifrador);

				while ((numRead = ois.read(buf)) >= 0) {
					out.write(buf, 0, numRead);
				}
				out.close();
				
			}finally{
				cierraStream(ois);
				cierraStream(out);
				MyLog.i("CIFRADO", "Fin");
			}
		}
		
		public static void descifrayCifraFichero(Cipher descifrador, File ficheroInicial, Cipher cifrador, File ficheroCifrado) throws Exception {
			InputStream ois = null;
			OutputStream out = null;
			
			try{
				MyLog.i("CIFRADO", "inicio "+ficheroInicial.getName() + "->" + ficheroCifrado.getName());
				chequeaDestino(ficheroCifrado);
				
				byte[] buf = new byte[LONGITUD_BUFFER];
				int numRead;
				
				ois = new FileInputStream(ficheroInicial);
				out = new CipherOutputStream(new CipherOutputStream(new FileOutputStream(ficheroCifrado), cifrador), descifrador);

				while ((numRead = ois.read(buf)) >= 0) {
					out.write(buf, 0, numRead);
				}
				out.close();
				
			}finally{
				cierraStream(ois);
				cierraStream(out);
				MyLog.i("CIFRADO", "Fin");
			}
		}

		/**
		 * Descifra el fichero cifrado y lo guarda en el fichero plano proporcionado. Si el descifrado
		 * falla, copia el fichero de origen tal cual.
		 * @param descifrador
		 *             Objeto que realiza el descifrado.
		 * @param ficheroCifrado
		 *            Fichero de origen.
		 * @param ficheroPlano
		 *            Fichero de destino.
		 */
		public static void descifraFichero(Cipher descifrador, File ficheroCifrado, File ficheroPlano) throws Exception {
			InputStream ois = null;
			OutputStream out = null;

			try {

				chequeaDestino(ficheroPlano);

				byte[] buf = new byte[LONGITUD_BUFFER];
				int numRead;

				ois = new CipherInputStream(new FileInputStream(ficheroCifrado), descifrador);
				out = new FileOutputStream(ficheroPlano);

				while ((numRead = ois.read(buf)) >= 0) {
					out.write(buf, 0, numRead);
				}
				out.close();
			} catch (Exception e) {
				HHFileUtil.copyFile(ficheroCifrado, ficheroPlano);
			} finally {
				cierraStream(ois);
				cierraStream(out);
			}
		}
		
		public static Signature getFirma() throws Exception {
			return Signature.getInstance(ALGORITMO_FIRMA, PROVIDER_FIRMA);
		}
		
		public static String firmDatos(PrivateKey privateKey, byte[] datos) throws Exception{
			Signature firmador = getFirma();
	    	firmador.initSign(privateKey);
	    	firmador.update(datos);
	    	byte[] firma = firmador.sign();
	    	return CodificadorBase64.encodeToString(firma);
		}
		
		public static boolean verificaFirma(PublicKey publicKey, byte[] datosClaros, String firma64) throws Exception{
			Signature verificador = getFirma();
	    	verificador.initVerify(publicKey);
	    	verificador.update(datosClaros);
	    	return verificador.verify(CodificadorBase64.decode(firma64));
		}
}
