/*
 * Static wrappers over Android's Base64 that always encode with NO_WRAP, so the encoded output
 * contains no line breaks.
 */
package com.prirera.android.cifer;

import android.util.Base64;

public class CodificadorBase64 
{
	public static String encodeToString(byte[] datos)
	{
		 return Base64.encodeToString(datos, Base64.NO_WRAP);
	}
	
	public static byte[] encode(byte[] datos)
	{
		return Base64.encode(datos, Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] datos)
	{
		// The bytes are turned into a String using the platform default charset before decoding.
		return Base64.decode(new String(datos), Base64.NO_WRAP );
	}
	
	public static byte[] decode(String datos)
	{
		return Base64.decode(datos, Base64.NO_WRAP );
	}

}
