/*
 * Builds RSA public and private keys that share one modulus, from Base64 strings held in static
 * fields. getPublicKeyHH pairs the modulus with exponentElem, and getPrivateKeyHH pairs it with
 * dElem. Both decode with CodificadorBase64, read the bytes as a positive big-endian BigInteger
 * and pass an RSA key spec to KeyFactory; any failure is thrown to the caller.
 */
package com.prirera.android.datos;

import com.prirera.android.cifer.CodificadorBase64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class HHDatos
{
	
	
	
	private static final String     ALGORITMO_CLAVES = "RSA";
	private static String modulusElem = "ibQRHSqalO8rlq7O2S+MB2evOcAqsqOAywAqOhPd1WPTKu2hGO9DzjAXWOtQH8hmbmGVhqWdh1QPMBf7y6uFUt4VF5DKYVMrEiqxzpRhokJXpUKM6lDGVlmJ//HhMasuctLtakQhR1gls4yXWTKU0bd1EWAOL8hlQ721NRBtQ3U=";
	private static String exponentElem = "AQAB";
    private static String dElem = "YOUR_PRIVATE_EXPONENT_BASE64";
	
	
	 public static PublicKey getPublicKeyHH() throws Exception
	{
		 
		 	 
		 	byte[] exponentBytes = CodificadorBase64.decode(exponentElem.getBytes());
		    byte[] modulusBytes = CodificadorBase64.decode(modulusElem.getBytes());
		    // Signum 1 stops a first byte of 0x80 or above from making the number negative.
		    BigInteger one = new BigInteger(1, exponentBytes);
		    BigInteger modulusb = new BigInteger(1, modulusBytes);
		    KeyFactory fact = KeyFactory.getInstance(ALGORITMO_CLAVES);
		    RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulusb, one);
		    return  fact.generatePublic(pubKeySpec);
		 
		 
	}
	 
	 public static PrivateKey getPrivateKeyHH() throws Exception
		{
		 
		 
		 
			 	// Uses the same decoding as getPublicKeyHH. The resulting key holds only the
			 	// modulus and the private exponent.
			 	byte[] modulusb = CodificadorBase64.decode(modulusElem.getBytes());
			 	byte[] exponentb = CodificadorBase64.decode(dElem.getBytes());
			    BigInteger modulus = new BigInteger(1, modulusb);
			    BigInteger privExp = new BigInteger(1, exponentb);
			   
			    KeyFactory fact = KeyFactory.getInstance(ALGORITMO_CLAVES);
			    RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(modulus, privExp);
			    return  fact.generatePrivate(privKeySpec);
			 
			 
			 
		 
		}
	

}
