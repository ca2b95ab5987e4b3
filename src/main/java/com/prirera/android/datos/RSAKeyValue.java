package com.prirera.android.datos;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Key pair in the RSAKeyValue text that the service sends (XML of .NET): the modulus, the public
 * exponent and the private exponent as unsigned big-endian integers in Base64.
 */
public class RSAKeyValue {

	private final String modulus;
	private final String exponent;
	private final String d;

	public RSAKeyValue(String usr_privatekey) {
		modulus = elemento(usr_privatekey, "Modulus");
		exponent = elemento(usr_privatekey, "Exponent");
		d = elemento(usr_privatekey, "D");
	}

	private static String elemento(String xml, String nombre) {
		Matcher m = Pattern.compile("<" + nombre + ">\\s*([^<]*?)\\s*</" + nombre + ">").matcher(xml);
		if (!m.find()) {
			throw new IllegalArgumentException("RSAKeyValue sin " + nombre);
		}
		return m.group(1);
	}

	public String getModulus() {
		return modulus;
	}

	public String getExponent() {
		return exponent;
	}

	public String getD() {
		return d;
	}
}
