/*
 * Client for a JSON-over-HTTP service. Each public static method posts one request to the endpoint
 * formed by appending its METHOD_NAME to URL_BASE2, then turns the reply into a flag, a status
 * string, a Contacto, a RegisterResponse or raw bytes. Every call runs in the same order:
 * makeConnection prepares a POST, makeSolicitud encrypts the JSON token under a fresh AES secret
 * and returns that secret, the response code is read, and getJsonFromConnection parses the body.
 * Methods that expect a payload base64-decode the reply's content field and AES-decrypt it with
 * that same secret. closeConnection runs in each finally block. Calls share only the static
 * constants, the user key pair held in PrireRa, and the local database reached through
 * PrireRa.getSqllite(), which several contact methods write into.
 */
package com.prirera.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.prirera.android.Comunes;
import com.prirera.android.PrireRa;
import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.HHDatos;
import com.prirera.android.datos.Ocupante;
import com.prirera.android.datos.RSAKeyValue;
import com.prirera.android.datos.RegisterResponse;
import com.prirera.android.datos.SyncContact;
import com.prirera.android.utils.MyLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*

Nomenclaturas
	numero: Numero ID del contacto en el movil
	id: Identificador HH contacto
*/

public class JsonServiceAccessor {
	/**
	 * Sent as tipoDispositivo by the register, verify and resend calls. It is put into the token
	 * as a string, not a number.
	 */
	public static final String TIPO_DISPOSITIVO_ANDROID ="3";
	private static int timeout = 20000;
	/**
	 * Base of every endpoint URL. Each method appends its METHOD_NAME, so doRegisterSecure posts
	 * to this base followed by register.
	 */
	private static String URL_BASE2 = "http://xmpp.chat-service.example:8080/HHService/appservice2/";
	/**
	 * Value of the Content-Type header that makeConnection sets on each request.
	 */
	public static final String MEDIA_TYPE = "application/json";

	/**
	 * Registers a new account. On HTTP 200 it returns a RegisterResponse with result "0" and the
	 * user id assigned by the server. On any other status it returns a response carrying the
	 * server's result code. If any step throws, including a non-200 body without a result key, it
	 * returns null.
	 */
	public static RegisterResponse doRegisterSecure(String nombreUsuario, String password,
            String mobile, String email, String country, String lenguaje, Integer privado, Context contexto) 
	{	
		String METHOD_NAME = "register";
		HttpURLConnection connection = null;//conexion con el servidor
		RegisterResponse registerResponse = null;//respuesta

		try 
		{	
			connection = makeConnection(URL_BASE2 + METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("nombreUsuario", nombreUsuario);
			// Only a hash of the password is sent. The string is turned into bytes with the
			// platform default charset before hashing.
			token.put("password", HHCifrador.hashPassword(password.getBytes()));
			token.put("mobile", mobile);
			token.put("email", email);
			token.put("tipoDispositivo", TIPO_DISPOSITIVO_ANDROID);
			token.put("idDispositivo", PrireRa.getAndroidId(contexto));
            token.put("lenguaje", lenguaje);
            token.put("country", country);
            token.put("privado", privado);
		
			String tokenClaro = token.toString();// paso el JSON a String
		
			MyLog.i(METHOD_NAME," - nombreUsuario: "+nombreUsuario);
		
			// Unsigned request (last argument false), so PrireRa.keyPairUsuario is not read. The
			// returned claveS is the only key that can open this reply's content.
			byte[] claveS = makeSolicitud(connection, tokenClaro, null, false);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			// Parsed before the status check because both branches read it. For codes of 400 and
			// above the helper reads the error stream instead.
			JSONObject resultado = getJsonFromConnection(connection);
			
			registerResponse = new RegisterResponse();
			
			if (httpResult == HttpURLConnection.HTTP_OK) {
                
				// "0" marks success for callers; the error branch stores whatever the server put
				// under result instead.
				registerResponse.setResult("0");
			 
				String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
				
				// content is base64 text of AES ciphertext made with the secret generated in
				// makeSolicitud. Decrypting fails with any other key, and the failure lands in the
				// catch.
				byte[] content64 = CodificadorBase64.decode(content.getBytes());
		
				// obtengo la respuesta en claro a través de la clave se secreta
				String usuarioId = new String(HHCifrador.descifraDatosAES(claveS, content64));
				
				MyLog.i("usuarioId -> ", usuarioId);
				
				// In this call the decrypted content is the user id itself, not a JSON document.
				registerResponse.setUsrId(usuarioId);
				
			} 
			else 
			{   
				// toString turns a numeric or string result into text. If the key is absent, get
				// throws JSONException and the method returns null.
				registerResponse.setResult(resultado.get("result").toString());
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			// Any failure, whether network, JSON or crypto, is reported as null rather than as a
			// partly filled response.
			registerResponse = null;
		} finally {
			// Runs on both success and failure. closeConnection accepts the null left here when
			// makeConnection threw.
			closeConnection(connection, METHOD_NAME);
		}

		return registerResponse;
	}

	/**
	 * Confirms registration with the security code. On HTTP 200 the response holds the user's
	 * private key, the PIN (stored as hid), the echoed user id and, when present, estado and a
	 * thumbnail. On other codes it holds the server's result, and on any exception the method
	 * returns null.
	 */
	public static RegisterResponse doVerifySercure(String usuarioId,
			String codigoSeguridad, String mobile, String email, Context contexto) 
	{
		String METHOD_NAME = "verify";
		HttpURLConnection connection = null;//conexion con el servidor
		RegisterResponse registerResponse = null;//respuesta

		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("codigoSeguridad", codigoSeguridad);
			token.put("tipoDispositivo", TIPO_DISPOSITIVO_ANDROID);
			token.put("idDispositivo", PrireRa.getAndroidId(contexto));

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - usuarioId: "+usuarioId);
		
			// Unsigned like registration. claveS must be kept because it is needed to decrypt
			// content below.
			byte[] claveS = makeSolicitud(connection, tokenClaro,null, false);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);

			registerResponse = new RegisterResponse();
		
			if (httpResult == HttpURLConnection.HTTP_OK) {
			
				registerResponse.setResult("0");
				 
				String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
				
				byte[] content64 = CodificadorBase64.decode(content.getBytes());
		
				// obtengo la respuesta en claro a través de la clave se secreta
				String contenido = new String(HHCifrador.descifraDatosAES(claveS, content64));
	
				// In this call content decrypts to a JSON object rather than a bare string.
				JSONObject contenidoJS = new JSONObject(contenido);
				
				// rescate de la clave privada del servidor y listos
				String privatekey = contenidoJS.getString("usr_privatekey");
			
				MyLog.i(METHOD_NAME, "privatekey recibida");
				
				// usr_privatekey is required: getString throws if it is absent, and the whole
				// method returns null. The string is handed to RSAKeyValue exactly as received.
				registerResponse.setRsaKey(new RSAKeyValue(privatekey));
				
				registerResponse.setUsrId(usuarioId);
				
				// Rescate del PIN
				String pin = contenidoJS.getString("usr_pin");
				
				// The PIN from usr_pin is required in the same way and is stored as the response's
				// hid.
				registerResponse.setHid(pin);		
				
				
				// si el estado está en la respuesta lo metemos en el objeto
		        try
		        {
		            // estado is optional. The inner catch only logs its absence, so a missing key
		            // does not reach the outer catch or null the response.
		            registerResponse.setEstado(contenidoJS.getString("estado"));
		        }catch (JSONException e){MyLog.w(METHOD_NAME, "estado no llega");}		    	
		        
		        
                // si viniera miniatura en la respuesta lo metemos en el objeto
                try
                {
                    // A thumbnail value of five characters or fewer is ignored. Longer text is
                    // base64-decoded into the response bytes with no resizing, unlike
                    // searchContacts.
                    if (contenidoJS.getString("miniatura") != null && contenidoJS.getString("miniatura").length() > 5)
                        registerResponse.setImagen(CodificadorBase64.decode(contenidoJS.getString("miniatura")));
                }catch (JSONException e){MyLog.w(METHOD_NAME, "miniatura no llega");}                

				MyLog.i("pin -> ", pin);
			} 
			else 
			{   
				registerResponse.setResult(resultado.get("result").toString());
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			registerResponse = null;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}

		return registerResponse;
	}
	
	/**
	 * Asks the server to resend the verification code. Returns true only on HTTP 200, and false on
	 * any other status or on an exception.
	 */
	public static Boolean doResendSecure(String usuarioId,String mobile,
			String email, Context contexto) 
	{
		String METHOD_NAME = "resend";
		HttpURLConnection connection = null;//conexion con el servidor

		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("mobile", mobile);
			token.put("email", email);			
			token.put("tipoDispositivo", TIPO_DISPOSITIVO_ANDROID);
			token.put("idDispositivo", PrireRa.getAndroidId(contexto));

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - tokenClaro: "+tokenClaro);
		
			// The returned secret is discarded because success depends on the status code alone
			// and no content is decrypted.
			makeSolicitud(connection, tokenClaro,null, false);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);
	
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{	 
				System.out.println(resultado.get("result"));
				return true;
			} 
			else 
			{   
				// A non-200 reply prints the server's result and falls through to the final return
				// false.
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			// Returning from the catch still runs the finally block, so the connection is closed
			// on this path too.
			return false;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return false;
	}
	
	/**
	 * Changes the password of usuarioId and returns true only on HTTP 200. Unlike
	 * doRegisterSecure, both passwords go into the token unchanged, so their form is up to the
	 * caller.
	 */
	public static Boolean doCPSecure(String usuarioId,String viejaPwd, String nuevaPwd)
	{
		String METHOD_NAME = "cp";
		HttpURLConnection connection = null;//conexion con el servidor

		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("viejaPassword", viejaPwd);
			token.put("password", nuevaPwd);

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - usuarioId: "+usuarioId);
		
			// Signed request: makeSolicitud reads the private key from PrireRa.keyPairUsuario, so
			// that key pair must be loaded before this call.
			makeSolicitud(connection, tokenClaro,null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);
	
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{	 
				System.out.println(resultado.get("result"));
				return true;
			} 
			else 
			{   
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			return false;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return false;
	}
	
	/**
	 * Deletes the account. Returns "0" on HTTP 200, the server's result text on any other status,
	 * and null if an exception occurs, so callers must handle three outcomes.
	 */
	public static String doDeleteuserSecure(String usuarioId, String password,
			String mobile, String email, Context contexto, boolean forzarBorrado) 
	{
		String METHOD_NAME = "deleteuser";
		HttpURLConnection connection = null;//conexion con el servidor

		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			// The same flag is sent to the server and also decides, below, whether the request is
			// signed.
			token.put("forzarBorrado", forzarBorrado);
			

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - tokenClaro: "+tokenClaro);
		
			// Signed only when forzarBorrado is true. With false, no private key is read.
			makeSolicitud(connection, tokenClaro,null, forzarBorrado);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);
	
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{	 
				System.out.println(resultado.get("result"));
				return "0";
			} 
			else 
			{   
				System.out.println(resultado.get("result"));
				// A non-200 body without a result key throws here, and the catch turns it into
				// null rather than an error code.
				return resultado.get("result").toString();
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			return null;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
	}
	
	/**
	 * Sends the push registration id for usuarioId in a signed request. Returns true only on HTTP
	 * 200.
	 */
	public static Boolean send_gcm_id(String usuarioId,String gcmId) {
		String METHOD_NAME = "send_GCM_id";
		HttpURLConnection connection = null;//conexion con el servidor

		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("gcmId", gcmId);

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - tokenClaro: "+tokenClaro);
		
			makeSolicitud(connection, tokenClaro,null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);
	
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{	 
				System.out.println(resultado.get("result"));
				return true;
			} 
			else 
			{   
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			return false;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return false;
	}
	
	/**
	 * Updates the device id stored for usuarioId, using the caller's value rather than
	 * PrireRa.getAndroidId. Signed, and true only on HTTP 200.
	 */
	public static Boolean actualizaIDD(String usuarioId,String idDispositivo) {
		String METHOD_NAME = "actualizaidd";
		HttpURLConnection connection = null;//conexion con el servidor

		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("idDispositivo", idDispositivo);

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - tokenClaro: "+tokenClaro);
		
			makeSolicitud(connection, tokenClaro,null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);
	
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{	 
				System.out.println(resultado.get("result"));
				return true;
			} 
			else 
			{   
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			return false;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return false;
	}

    /**
     * Registers a group chat using contacto's id and name, owned by propietario. On HTTP 200 the
     * response's RSA key is the decrypted key string. On other codes it holds the server's result,
     * and on an exception the method returns null.
     */
    public static RegisterResponse doRegisterGroupChat(String usuarioId,
            Contacto contacto, String propietario) 
    {   
        String METHOD_NAME = "register_group_chat";
        HttpURLConnection connection = null;//conexion con el servidor
        RegisterResponse registerResponse = null;//respuesta

        try {
            connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
            
            // creación de JSON         
            JSONObject token = new JSONObject();
        
            token.put("usuarioId", usuarioId);
            token.put("grupoId", contacto.getContactId());
            token.put("nombreGrupo", contacto.getCtNombre());
            token.put("propietario", propietario);
           
            String tokenClaro = token.toString();// paso el JSON a String
    
            MyLog.i(METHOD_NAME," - tokenClaro: "+tokenClaro);
        
            // Signed, unlike registration and verification, so the user's key pair must already be
            // loaded.
            byte[] claveS = makeSolicitud(connection, tokenClaro,null, true);
    
            // recibo la respuesta
            int httpResult = connection.getResponseCode();
        
            JSONObject resultado = getJsonFromConnection(connection);

            registerResponse = new RegisterResponse();
        
            if (httpResult == HttpURLConnection.HTTP_OK) {
            
                registerResponse.setResult("0");
                 
                String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
                
                byte[] content64 = CodificadorBase64.decode(content.getBytes());
        
                // obtengo la respuesta en claro a través de la clave se secreta
                String privatekey = new String(HHCifrador.descifraDatosAES(claveS, content64));
                
                // Unlike doVerifySercure, the decrypted content is the key string itself, not
                // JSON.
                MyLog.i(METHOD_NAME, "privatekey recibida");
                
                registerResponse.setRsaKey(new RSAKeyValue(privatekey));
                
                // The user id stored is the caller's usuarioId, not the group id.
                registerResponse.setUsrId(usuarioId);
            } 
            else 
            {   
                registerResponse.setResult(resultado.get("result").toString());
                System.out.println(resultado.get("result"));
            }
        } 
        catch (Exception e) 
        {
            MyLog.printStackTrace(e);
            registerResponse = null;
        } finally {
            closeConnection(connection, METHOD_NAME);
        }

        return registerResponse;

    }


	/**
	 * Looks a user up by PIN and returns an unsaved Contacto built from the reply. Returns null on
	 * a non-200 status or any exception. Nothing is written to the local database here, unlike
	 * get_contact_data.
	 */
	public static Contacto searchContacts(String usuarioId, String pin, Context contexto) {
		String METHOD_NAME = "search_contacts";
		HttpURLConnection connection = null;//conexion con el servidor
		Contacto contacto = null;
		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			// The current count of HH contacts in the local database is sent with the request.
			token.put("contactosHH", PrireRa.getSqllite().getNumeroContactosHH());
			token.put("pin", pin);

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - tokenClaro: "+tokenClaro);
		
			byte[] claveS = makeSolicitud(connection, tokenClaro,null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);
						

			if (httpResult == HttpURLConnection.HTTP_OK) 
			{				 
				 String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
				
				byte[] content64 = CodificadorBase64.decode(content.getBytes());
		
				// obtengo la respuesta en claro a través de la clave se secreta
				String contenido = new String(HHCifrador.descifraDatosAES(claveS, content64));
	
				// la respuesta es un contacto
				JSONObject contactoJS = new JSONObject(contenido);
				
				MyLog.i("contacto -> ", contactoJS.toString());
				
				contacto = new Contacto();
								
				// ctNum is set to 0 here, whereas parseNewContact and doGetPerfil use -1.
				contacto.setCtNum(0);
				
				contacto.setCtPrivate(0);
				
				// id and tipo are required. If either is missing, getString or getInt throws and
				// the method returns null. tipo must be a number or a numeric string.
				contacto.setContactId(contactoJS.getString("id"));

				contacto.setCtdevicetype(contactoJS.getInt("tipo"));
				
				// Name, phone, mail, PIN, extraInfo and estado are each optional. A missing key
				// only logs a warning and leaves that field unset.
				try
				{
				    contacto.setCtNombre(contactoJS.getString("nombre"));
				}catch (JSONException e){MyLog.w(METHOD_NAME, "nombre no llega");}
				
				try
				{
					contacto.setCtTlf(contactoJS.getString("telefono"));
				}catch (JSONException e){MyLog.w(METHOD_NAME, "telefono no llega");}
				
				try
				{
					contacto.setCtMail(contactoJS.getString("mail"));
				}catch (JSONException e){MyLog.w(METHOD_NAME, "mail no llega");}
				
				try
				{
					contacto.setcPin(contactoJS.getString("pin"));
				}catch (JSONException e){MyLog.w(METHOD_NAME, "Pin no llega");}
				
				
				try
				{
				    // extraInfo is read as a boolean and stored as 1 or 0. A non-boolean value
				    // throws JSONException, which the inner catch logs like a missing key.
				    boolean extraInfo = contactoJS.getBoolean("extraInfo");
					if (extraInfo)
					    contacto.setcExtraInfo(1);
					else
						contacto.setcExtraInfo(0);
				}catch (JSONException e){MyLog.w(METHOD_NAME, "Extrainfo no llega");}
				
				try 
				{
					contacto.setCtMiestado(contactoJS.getString("estado"));
				} catch (JSONException e) {MyLog.w(METHOD_NAME, "estado no llega");}
				
				try
				{
                    // Thumbnails of five characters or fewer are skipped. Otherwise the decoded
                    // image is scaled to 100x100 without filtering, then reduced to 90x90 by
                    // ThumbnailUtils. If either step throws, the unscaled decoded image is stored
                    // instead.
                    if (contactoJS.getString("miniatura") != null && contactoJS.getString("miniatura").length() > 5) {
                        Bitmap imagen = Comunes.getImage(CodificadorBase64.decode(contactoJS.getString("miniatura")), 0);
    					
                        try{
    						// Redimensiona la imagen para el icono
    						Bitmap resizedBitmap = Bitmap.createScaledBitmap(imagen, 100, 100, false);
    
    						Bitmap miniFoto = ThumbnailUtils.extractThumbnail(resizedBitmap, 90, 90);
    						contacto.setCtImage(Comunes.getBytes(miniFoto));
    					}catch (Exception e){
    						contacto.setCtImage(Comunes.getBytes(imagen));
    					}    						
                    }}catch (JSONException e){MyLog.w(METHOD_NAME, "miniatura no llega");}
									
				// device_id, device_pkmod and device_pkexp are required. Any missing one throws,
				// and the whole contact is dropped as null.
				contacto.setCtdeviceid(contactoJS.getString("device_id"));
				
				contacto.setCtdevicepkMod(contactoJS.getString("device_pkmod"));
				
				contacto.setCtdevicepkExp(contactoJS.getString("device_pkexp"));					
		
			} 
			else 
			{   
				contacto = null;
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			contacto = null;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}

		return contacto;
	}
	
	/**
	 * Registers a contact by PIN and also sends the carrier and the local contact count. Returns
	 * true only on HTTP 200; the reply content is not decrypted.
	 */
	public static Boolean registerContact(String usuarioId, String pin, Context contexto, String carrier) {
		String METHOD_NAME = "register_contact";
		HttpURLConnection connection = null;//conexion con el servidor

		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("contactosHH", PrireRa.getSqllite().getNumeroContactosHH());
			token.put("pin", pin);
			token.put("carrier", carrier);

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - tokenClaro: "+tokenClaro);
		
			makeSolicitud(connection, tokenClaro,null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			// Parsed even though the success branch does not use it, so a 200 reply whose body is
			// not a JSON object still makes the method return false.
			JSONObject resultado = getJsonFromConnection(connection);
	
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{	 	            

				MyLog.i(METHOD_NAME,"OK");							
				return true;
			} 
			else 
			{   
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			return false;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}

		return false;
	}
	
	/**
	 * Metodo utilizado por otros metodos para crear el nuevo contacto
	 */
    private static Contacto parseNewContact(String metodo, JSONObject contactoJS, Context contexto, Boolean isExpansion) throws JSONException
    {
    	// Builds a Contacto from one server JSON object and saves it with addContacto. Returns
    	// null when the database refuses it. Missing required keys (id, tipo, device_pkmod,
    	// device_pkexp, plus device_pkd for group chats) throw JSONException to the caller.
    	Contacto contacto = new Contacto();
    	
		// ctNum -1 matches the numero value that, in a contact-list reply, makes sendContactList
		// call this method.
		contacto.setCtNum(-1);
		
		contacto.setCtPrivate(0);
		
		contacto.setContactId(contactoJS.getString("id"));

		contacto.setCtdevicetype(contactoJS.getInt("tipo"));
		
		try
		{
		    contacto.setCtNombre(contactoJS.getString("nombre"));
		}catch (JSONException e){MyLog.w(metodo, "nombre no llega");}
		
		try
		{
			contacto.setCtTlf(contactoJS.getString("telefono"));
		}catch (JSONException e){MyLog.w(metodo, "telefono no llega");}
		
		try
		{
			contacto.setCtMail(contactoJS.getString("mail"));
		}catch (JSONException e){MyLog.w(metodo, "mail no llega");}
		
		// device_id is optional here, unlike in searchContacts and in the matched branch of
		// sendContactList.
		try
		{
			contacto.setCtdeviceid(contactoJS.getString("device_id"));
		}catch (JSONException e){MyLog.w(metodo, "device_id no llega");}
		
		try 
		{
			contacto.setCtMiestado(contactoJS.getString("estado"));
		} catch (JSONException e) {MyLog.w(metodo, "estado no llega");}
		
		try
		{
			contacto.setcPin(contactoJS.getString("pin"));
		}catch (JSONException e){MyLog.w(metodo, "Pin no llega");}
		
		try
        {
            // Same thumbnail handling as searchContacts: skipped at five characters or fewer,
            // otherwise scaled to 100x100 then 90x90, with the unscaled image stored if scaling
            // throws.
            if (contactoJS.getString("miniatura") != null && contactoJS.getString("miniatura").length() > 5) {
                Bitmap imagen = Comunes.getImage(CodificadorBase64.decode(contactoJS.getString("miniatura")), 0);
			
                try{
					// Redimensiona la imagen para el icono
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(imagen, 100, 100, false);

					Bitmap miniFoto = ThumbnailUtils.extractThumbnail(resizedBitmap, 90, 90);
					contacto.setCtImage(Comunes.getBytes(miniFoto));
				}catch (Exception e){
					contacto.setCtImage(Comunes.getBytes(imagen));
				}    						
            }}catch (JSONException e){MyLog.w(metodo, "miniatura no llega");}
							
		contacto.setCtdevicepkMod(contactoJS.getString("device_pkmod"));
		
		contacto.setCtdevicepkExp(contactoJS.getString("device_pkexp"));	
		
		// si el contacto es de tipo groupchat tiene mas información
		if (Contacto.DEVICE_TYPE_GROUPCHAT.equals(contacto.getCtdevicetype()))
		{
			// Group chat contacts, detected by comparing the device type with
			// DEVICE_TYPE_GROUPCHAT, also require device_pkd and are marked operative before
			// saving.
			contacto.setDevPrivD(contactoJS.getString("device_pkd"));
			
			contacto.setCtStatus(Contacto.GROUPCHAT_STATUS_OPERATIVO);
			
			MyLog.i("CREO UN CONTACTO GROUPCHAT OPERATIVO", "ID -> "+contacto.getContactId());
		}		
    	
    	// Saved with the third argument false and isExpansion passed through. If addContacto
    	// returns false, the built object is dropped and null is returned.
    	if (! PrireRa.getSqllite().addContacto(contacto, contexto, false, isExpansion ))   		
			contacto = null;
    	
    	return contacto;
    }

	/**
	 * Fetches one contact by contactoId and saves it through parseNewContact. Returns the stored
	 * Contacto, or null on a non-200 status, a refused insert, a missing required key or any other
	 * exception.
	 */
	public static Contacto get_contact_data(String usuarioId, String contactoId, Context contexto, Boolean isExpansion) {
		String METHOD_NAME = "get_contact_data";
		HttpURLConnection connection = null;//conexion con el servidor
		Contacto contacto = null;
		
		try {
			connection = makeConnection(URL_BASE2+METHOD_NAME);//conexion con el objeto url
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("contactosHH", PrireRa.getSqllite().getNumeroContactosHH());
			token.put("contactoId", contactoId);
			

			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME," - tokenClaro: "+tokenClaro);
		
			byte[] claveS = makeSolicitud(connection, tokenClaro,null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{				 
				 String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
				 
				 byte[] content64 = CodificadorBase64.decode(content.getBytes());

				 // obtengo la respuesta en claro a través de la clave se secreta
				 String contenido = new String(HHCifrador.descifraDatosAES(claveS, content64));

				 // la respuesta es un contacto
				 JSONObject contactoJS = new JSONObject(contenido);
	
				 MyLog.i("contacto -> ", contactoJS.toString());
	
				 // JSONException from parseNewContact reaches this method's catch, so a reply
				 // missing a required key yields null and nothing is saved.
				 contacto = parseNewContact(METHOD_NAME, contactoJS, contexto, isExpansion );
					
				
			} 
			else 
			{   
				contacto = null;
				System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
			contacto = null;
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return contacto;

	}

	/**
	 * Fetches a contact's name and stores it as an Ocupante in the local database. Returns true on
	 * HTTP 200 even when nombre and id are both missing, and false otherwise.
	 */
	public static Boolean getContactName(String usuarioId, String contactoId) {
		String METHOD_NAME = "get_contact_name";
		HttpURLConnection connection = null;//conexion con el servidor
		
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("contactoId", contactoId);
			
			String tokenClaro = token.toString();// paso el JSON a String
	
			MyLog.i(METHOD_NAME, " - tokenClaro: " + tokenClaro);
		
			byte[] claveS = makeSolicitud(connection, tokenClaro, null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
		
			JSONObject resultado = getJsonFromConnection(connection);
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{				 
				 String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
				 
				 byte[] content64 = CodificadorBase64.decode(content.getBytes());

				 // obtengo la respuesta en claro a través de la clave se secreta
				 String contenido = new String(HHCifrador.descifraDatosAES(claveS, content64));

				 // la respuesta es un contacto
				 JSONObject contactoJS = new JSONObject(contenido);
	
				 MyLog.i("contacto -> ", contactoJS.toString());
	
				 Ocupante ocupante = new Ocupante();
									
				 try{
					 // The name goes into the Ocupante's contactId, and the returned id goes into
					 // salaId.
					 ocupante.setContactId(contactoJS.getString("nombre"));
				 } catch (JSONException e) {MyLog.w(METHOD_NAME, "nombre no llega");}	
				 
				 try{
					 ocupante.setSalaId(contactoJS.getString("id"));
				 } catch (JSONException e) {MyLog.w(METHOD_NAME, "id no llega");}
				 
			
				 // The outcome of the insert does not change the returned value.
				 PrireRa.getSqllite().addOcupante(ocupante);
				
				 return true;
			} 
			else 
			{   
				 System.out.println(resultado.get("result"));
			}
		} 
		catch (Exception e) 
		{
			 MyLog.printStackTrace(e);
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return false;
	}

	/**
	 * Synchronizes the device's contacts with the server and returns nothing. It sends every entry
	 * of contactosASincronizar, saves the matched and new contacts from the reply, and queues
	 * unmatched entries as SyncContact records. It then clears the SyncContacts preference;
	 * failures are only logged.
	 */
	public static void sendContactList(String usuarioId, Map<String, Contacto> contactosASincronizar,
            Boolean expandir, Context contexto, Handler handler) {
		String METHOD_NAME = "get_contact_list";
		HttpURLConnection connection = null;// conexion con el servidor
		Contacto contacto = null;
		
		try {
			// A null or empty map opens no connection; the else branch only clears SyncContacts.
			if (contactosASincronizar != null && !contactosASincronizar.isEmpty())
			{
				connection = makeConnection(URL_BASE2 + METHOD_NAME);// conexion con el objeto url
				
				// creando el JArray con la lista de contactos
				JSONArray jsonArray = new JSONArray();
				
				// Each map value becomes one JSON entry. The map's keys themselves are not sent.
				for (Contacto c : contactosASincronizar.values())
				{
					JSONObject jc = new JSONObject();
					
					// numero is the contact's number on the device. In the reply, a numero of -1
					// is what makes the loop below create a brand-new contact.
					jc.put("numero", c.getCtNum());
					jc.put("nombre", c.getCtNombre());
					String tlfCompleto = c.getCtTlf();

                    String prefijo = PrireRa.getUsuario(contexto).getTlfPref();
				    // Numbers without a leading + get the user's prefix prepended; for example,
				    // prefix "+34" and "12345" become "+3412345". A null number, a number already
				    // starting with +, or a null prefix leaves the value unchanged.
				    if (c.getCtTlf() != null && !c.getCtTlf().startsWith("+") && prefijo != null)
				        tlfCompleto = PrireRa.getUsuario(contexto).getTlfPref() + c.getCtTlf();
		            
					jc.put("telefono", tlfCompleto);
					jc.put("mail", c.getCtMail());
					jsonArray.put(jc);
				}

				// creación de JSON			
				JSONObject token = new JSONObject();
			
				token.put("usuarioId", usuarioId);
				token.put("contactosHH", PrireRa.getSqllite().getNumeroContactosHH());
				token.put("contactos", jsonArray);
				
				String tokenClaro = token.toString();// paso el JSON a String
		
				MyLog.i(METHOD_NAME, " - tokenClaro: " +tokenClaro);
			
				// Signed. claveS decrypts the reply below, which here is a JSON array rather than
				// an object.
				byte[] claveS = makeSolicitud(connection, tokenClaro, null, true);
		
				// recibo la respuesta
				int httpResult = connection.getResponseCode();
			
				JSONObject resultado = getJsonFromConnection(connection);
				
				if (httpResult == HttpURLConnection.HTTP_OK) 
				{				 
					String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
					 
					byte[] content64 = CodificadorBase64.decode(content.getBytes());
	
					// obtengo la respuesta en claro a través de la clave se secreta
					String contenido = new String(HHCifrador.descifraDatosAES(claveS, content64));
	
					// la respuesta es una lista de contactos
					JSONArray contactos = new JSONArray(contenido);
					
					// Ids already applied from this reply. A later entry with the same id is
					// skipped, so each server contact updates at most one local entry.
					ArrayList<String> metidos = new ArrayList<String>();
		
					// recorro la respuesta
					if (contactos != null)
					{
						for (int i=0; i<contactos.length(); i++)
						{
						    // A missing numero or required key makes getInt or getString throw out
						    // of the loop to the outer catch. Later entries are then not processed
						    // and the preferences are not updated.
						    JSONObject jo = contactos.getJSONObject(i);
							MyLog.i("contacto "+i+ " -> ", jo.toString());
							
							// si el numero viene sin valor hay que añadirlo
							if (-1 == jo.getInt ("numero"))
							{	
								// creación del objeto contacto			            
								contacto = parseNewContact(METHOD_NAME, jo, contexto, false);
							}
							else
							{
								String identificadorContacto;
								
								// miro si me viene el telefono	
								try{
									// The local entry is looked up by the telefono the server
									// returns, else by mail, else by the empty string. Lookups
									// therefore succeed only when the map's keys equal those
									// returned values.
									identificadorContacto = jo.getString("telefono");
								} catch (JSONException e) { //si no llega el telefono leo el mail
									try{
										identificadorContacto = jo.getString("mail");
									} catch (JSONException e1) { 
										identificadorContacto = "";										
									}
								}
								
								contacto = contactosASincronizar.get(identificadorContacto);
								
								// Entries with no matching local contact are skipped, as are
								// entries whose id was already applied.
								if (null == contacto || metidos.contains(jo.getString("id")))
								{
									// si es nulo el contacto es que ya se ha metido en la base de datos y no hay q hacer nada.
									// con el ultimo if ponemos en un lado todos los q ya manejamos.
									// si el contacto nunca fue insertado es por un erros y le meteremos uno nuevo si el usuario lo quiere utilizar.
									continue;
								}
								
								metidos.add(jo.getString("id"));
								
								contacto.setContactId(jo.getString("id"));
								
								// tipo is passed as a string here, while searchContacts and
								// parseNewContact read it with getInt.
								contacto.setCtdevicetype(jo.getString("tipo"));
								
								try 
								{
									contacto.setCtMiestado(jo.getString("estado"));
								} catch (JSONException e) {MyLog.w(METHOD_NAME, "estado no llega");}
								
								try
								{
									contacto.setcPin(jo.getString("pin"));
								}catch (JSONException e){MyLog.w(METHOD_NAME, "Pin no llega");}

    							try
                                {
                                    if (jo.getString("miniatura") != null && jo.getString("miniatura").length() > 5) {
                                        // Same thumbnail handling as searchContacts: skipped at
                                        // five characters or fewer, otherwise scaled to 100x100
                                        // then 90x90, with the unscaled image kept if scaling
                                        // throws.
                                        Bitmap imagen = Comunes.getImage(CodificadorBase64.decode(jo.getString("miniatura")), 0);
                					
                                        try{
            								// Redimensiona la imagen para el icono
            								Bitmap resizedBitmap = Bitmap.createScaledBitmap(imagen, 100, 100, false);
            
            								Bitmap miniFoto = ThumbnailUtils.extractThumbnail(resizedBitmap, 90, 90);
            								contacto.setCtImage(Comunes.getBytes(miniFoto));
            							}catch (Exception e){
            								contacto.setCtImage(Comunes.getBytes(imagen));
            							}                                        
                                    }}catch (JSONException e){MyLog.w(METHOD_NAME, "miniatura no llega");}
								
								// device_pkmod and device_pkexp are required. If either is absent,
								// the exception ends the whole sync, not just this entry.
								contacto.setCtdevicepkMod(jo.getString("device_pkmod"));
								
								contacto.setCtdevicepkExp(jo.getString("device_pkexp"));
								
								contacto.setCtPrivate(0);
			
								// inserción en la bbdd
								MyLog.w(METHOD_NAME, "Inserto el contacto "+ contacto);
								// The updated map entry is saved with addContacto, and its result
								// is ignored. The same object stays in the map, so its contactId
								// is now set, which the next loop depends on.
								PrireRa.getSqllite().addContacto(contacto, contexto, false, false);
							}				
						}					
					}
					// Reached only after a 200 reply has been fully processed. Any entry still
					// without a contactId was never matched and is stored as a SyncContact with
					// its device number and version.
					for (Contacto c: contactosASincronizar.values())
					{
						if (c.getContactId() == null)
						{
							SyncContact synccontact = new SyncContact();
							synccontact.setId(c.getCtNum());
							synccontact.setContactId(c.getContactId());
							synccontact.setVersion(c.getVersion());				    			

							PrireRa.getSqllite().addSyncContact(synccontact);
						}
					}
					
					// Metado para marcar a falso las preferencia de sincronización y expandir de contactos
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
                    SharedPreferences.Editor editor = prefs.edit();
                    // SyncContacts is cleared after a successful exchange. With expandir, new
                    // contacts are expanded at once through Comunes.expadNewContacts; otherwise
                    // ExpandContacts is set to true instead.
                    editor.putBoolean("SyncContacts", false);
                    if (expandir)
                    {
                        Comunes.expadNewContacts(contexto, handler);
                    }
                    else
                        editor.putBoolean("ExpandContacts", true);
					
					// The edits are applied only here. While expadNewContacts runs, the stored
					// SyncContacts value has not changed yet.
					editor.commit();
				} 
				else 
				{   
					// On a non-200 status nothing is saved and neither preference changes, so
					// SyncContacts keeps its current value.
					contacto = null;
					System.out.println(resultado.get("result"));
				}
			}
			else
			{
				// Empty input still counts as synchronized: SyncContacts is cleared and
				// ExpandContacts is left alone.
				MyLog.i("sendContactList", "Me llega una lista vacia y no hago nada");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putBoolean("SyncContacts", false);
	            editor.commit();
			}
			
		}catch (Exception e) {
			// A failure partway through the reply loop leaves the contacts saved so far in the
			// database and the preferences uncommitted.
			MyLog.printStackTrace(e);

		} finally {
			closeConnection(connection, METHOD_NAME);
		}
	}	
	
	/**
	 * Uploads one part of a file. cadenacodificada is placed in the data field as given, outside
	 * the AES-encrypted token, which names the file, part number, total size and recipient.
	 * Returns the file id decrypted from the reply on HTTP 200, otherwise null.
	 */
	public static String doUploadBytes (String usuarioId,String destino, String fileId, String cadenacodificada,
			Integer fileParte, Integer fileSize) 
	{
		String METHOD_NAME = "uploadpartialfile";
		HttpURLConnection connection = null;//conexion con el servidor
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("fileId", fileId);
			token.put("fileParte", fileParte);
			token.put("fileSize", fileSize);
			token.put("contactoId", destino);
			
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			byte[] claveS = makeSolicitud(connection, tokenClaro,cadenacodificada, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			// Here the body is parsed only on HTTP 200. Other statuses print the HTTP reason
			// phrase instead, so an error body that is not JSON cannot throw.
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
				JSONObject resultado = getJsonFromConnection(connection);
				
	            MyLog.i("Despues de la llamada -> ", new Date().toString());
	            
				String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
			
				byte[] content64 = CodificadorBase64.decode(content.getBytes());
	
				// obtengo la respuesta en claro a través de la clave se secreta
				String fileid = new String(HHCifrador.descifraDatosAES(claveS, content64));
			
				MyLog.i("fileId -> ", fileid);
		
				return fileid;

			} 
			else 
			{
				System.out.println(connection.getResponseMessage());
			}
		} catch (Exception e){
			MyLog.printStackTrace(e);
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return null;
	}
	
	
	/**
	 * Announces an upload of fileSize bytes to contactoId. Returns the file id decrypted from
	 * content on HTTP 200, or null on any other status or an exception.
	 */
	public static String infoUploadFile(String usuarioId,String contactoId, Integer fileSize)
	{
		String METHOD_NAME = "infouploadfile";
		HttpURLConnection connection = null;//conexion con el servidor

		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("fileSize", fileSize);
			token.put("contactoId", contactoId);
		
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			byte[] claveS = makeSolicitud(connection, tokenClaro,null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			// As in doUploadBytes, the body is read only on success.
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
			    JSONObject resultado = getJsonFromConnection(connection);
				
	            MyLog.i("Despues de la llamada -> ", new Date().toString());
	            
				String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
			
				byte[] content64 = CodificadorBase64.decode(content.getBytes());
	
				// obtengo la respuesta en claro a través de la clave se secreta
				String fileid = new String(HHCifrador.descifraDatosAES(claveS, content64));
			
				MyLog.i("fileId -> ", fileid);
			
				return fileid;
			} 
			else 
			{
				System.out.println(connection.getResponseMessage());
			}
		} 
		catch (Exception e) 
		{
			MyLog.printStackTrace(e);
		} finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return null;
	}
	
	/**
	 * Asks how many parts a stored file has. Returns the part count on HTTP 200, 0 when the
	 * server's result is "ERROR:10", and -1 for any other failure, so callers must handle three
	 * outcomes.
	 */
	public static Integer infoDownloadFile(String usuarioId, String fileId)
	{
		String METHOD_NAME = "infodownloadfile";
		HttpURLConnection connection = null;//conexion con el servidor

		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("fileId", fileId);
			
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			byte[] claveS = makeSolicitud(connection, tokenClaro, null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			// Parsed before the status check, so an error body that is not JSON throws and gives
			// -1, never 0.
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{				
				String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
			
				byte[] content64 = CodificadorBase64.decode(content.getBytes());
    
				// obtengo la respuesta en claro a través de la clave se secreta
				String contenido = new String(HHCifrador.descifraDatosAES(claveS, content64));
	
				JSONObject contenidoJS = new JSONObject(contenido);
				
				// recupero el fileId
				String file_id = contenidoJS.getString("file_id");
				
				// file_id is only logged, but it is still required: if it is absent, the method
				// returns -1.
				MyLog.i("file_id -> ", file_id);
				
				// recupero el file_parts
				String file_parts = contenidoJS.getString("file_parts");
				
				MyLog.i("file_parts -> ", file_parts);
        		
        		// file_parts arrives as text and must parse as an integer: "3" returns 3, while a
        		// non-numeric value throws NumberFormatException and the method returns -1.
        		return Integer.valueOf(file_parts);				
	
				
			} else {
			    
			    // The cast requires result to be a JSON string. A number there throws
			    // ClassCastException, and the catch returns -1.
			    String codigo = (String)resultado.get("result");    
			    
			    System.out.println(codigo);
			    
			    if ("ERROR:10".equals(codigo))
			        return 0;
			    else
			        return -1; // en estos casos devolvemos error.
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
			return -1; // en estos casos devolvemos error.
			}finally {
				closeConnection(connection, METHOD_NAME);
			}
	
	}
	
	/**
	 * Downloads one part of a file into fo_enc and returns the total part count from the reply, or
	 * null on a non-200 status or an exception. The stream is written and flushed but not closed,
	 * so the caller keeps it across parts.
	 */
	public static Integer doDownloadPartialFile(String usuarioId, String fileId, Integer parte, FileOutputStream fo_enc)
	{
		String METHOD_NAME = "downloadpartialfile";
		HttpURLConnection connection = null;//conexion con el servidor
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("fileId", fileId);
			token.put("fileParte", parte);
			
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			byte[] claveS = makeSolicitud(connection, tokenClaro,null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			// Unlike doUploadBytes, the body is parsed before the status check, so an error body
			// that is not JSON also ends in null.
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
				String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
			
				byte[] content64 = CodificadorBase64.decode(content.getBytes());
    
				// obtengo la respuesta en claro a través de la clave se secreta
				String contenido = new String(HHCifrador.descifraDatosAES(claveS, content64));
	
				JSONObject contenidoJS = new JSONObject(contenido);
				
				// recupero el fileId
				String file_id = contenidoJS.getString("file_id");
				
				MyLog.i("file_id -> ", file_id);
				
				// recupero el file_parts
				String file_parts = contenidoJS.getString("file_parts");
				
				MyLog.i("file_parts -> ", file_parts);	
        		
        		// ahora recupero la data
        		byte[] buf64 = CodificadorBase64.decode(resultado.get("data").toString());
        		
        		// The data field is only base64-decoded, not decrypted with claveS, so the bytes
        		// are written exactly as the server encoded them.
        		fo_enc.write(buf64);
        		
        		fo_enc.flush();
        		
        		// Parsed after the write, so a non-numeric file_parts leaves this part in fo_enc
        		// while the method still returns null.
        		return Integer.valueOf(file_parts);				
	
				
			} else {
				System.out.println(resultado.get("result"));
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}

		return null;
	}
	
	/**
	 * Deletes a stored file by id and returns Boolean.TRUE only on HTTP 200.
	 */
	public static Boolean doDeleteFile(String usuarioId, String fileId)
	{
		String METHOD_NAME = "deletefile";
		HttpURLConnection connection = null;//conexion con el servidor
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("fileId", fileId);
			
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			makeSolicitud(connection, tokenClaro, null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
            if (httpResult == HttpURLConnection.HTTP_OK) {
                System.out.println(resultado.get("result"));
                return Boolean.TRUE;
            } else {
                System.out.println(resultado.get("result"));                
            }
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}

		return Boolean.FALSE;
	}
	
	/**
	 * Updates the user's profile fields and, when miniatura is not null, sends it base64-encoded
	 * in the data field. Returns true only on HTTP 200.
	 */
	public static Boolean doMiPerfil(String usuarioId, String nombreUsuario, String estado, String sonido,
			String locale, String privado, byte[] miniatura)
	{
		String METHOD_NAME = "miperfil";
		
		HttpURLConnection connection = null;//conexion con el servidor
		
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("nombreUsuario", nombreUsuario);
			token.put("estado", estado);
			token.put("sonido", sonido);
			token.put("locale", locale);
			// privado is a string here, whereas doRegisterSecure sends an Integer under the same
			// key.
			token.put("privado", privado);
			
			
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			// Concatenating a byte[] logs its type and identity hash, not its contents.
			MyLog.i(METHOD_NAME, " - miniatura: "+miniatura);
			
			String data = null;

			// With a null miniatura, data stays null and makeSolicitud leaves the data key out of
			// the request entirely.
			if (miniatura==null)
			    data = null;
			else
			    data = CodificadorBase64.encodeToString(miniatura);
			
			makeSolicitud(connection, tokenClaro, data, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
                System.out.println(resultado.get("result"));
                return Boolean.TRUE;
			} else {
			    
                System.out.println(resultado.get("result"));                
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}
		return Boolean.FALSE;	
	}
	
	/**
	 * Uses the same miperfil endpoint as doMiPerfil, but for a group: grupoId replaces privado in
	 * the token.
	 */
	public static Boolean doMiPerfilmuc(String usuarioId,String grupoId, String nombreUsuario, String estado, String sonido,
			String locale, byte[] miniatura)
	{
		String METHOD_NAME = "miperfil";
		
		HttpURLConnection connection = null;//conexion con el servidor
		
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("nombreUsuario", nombreUsuario);
			token.put("estado", estado);
			token.put("sonido", sonido);
			token.put("locale", locale);
			token.put("grupoId", grupoId);
		
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			MyLog.i(METHOD_NAME, " - miniatura: "+miniatura);
			
			String data = null;

			if (miniatura==null)
			    data = null;
			else
			    data = CodificadorBase64.encodeToString(miniatura);
			
			makeSolicitud(connection, tokenClaro, data, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
                System.out.println(resultado.get("result"));
                return Boolean.TRUE;
			} else {
			    
                System.out.println(resultado.get("result"));                
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}
		return Boolean.FALSE;	
	}
	
	/**
	 * Uploads a profile photo. The token carries only usuarioId, and the photo travels
	 * base64-encoded in data. Returns true only on HTTP 200.
	 */
	public static Boolean doPutFoto(String usuarioId, byte[] foto)
	{
		String METHOD_NAME = "putfotoperfil";
		
		HttpURLConnection connection = null;//conexion con el servidor
		
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
		
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			// Base64-encoding keeps the data field ASCII, which the writeBytes call in
			// makeSolicitud requires.
			makeSolicitud(connection, tokenClaro, CodificadorBase64.encodeToString(foto), true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
                System.out.println(resultado.get("result"));
                return Boolean.TRUE;
			} else {
                System.out.println(resultado.get("result"));                
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}
		return Boolean.FALSE;	
	}
	
	/**
	 * Uses the same putfotoperfil endpoint as doPutFoto, with grupoId added to the token.
	 */
	public static Boolean doPutFotoMUC(String usuarioId, byte[] foto, String grupoId)
	{
		String METHOD_NAME = "putfotoperfil";
		
		HttpURLConnection connection = null;//conexion con el servidor
		
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("grupoId", grupoId);
		
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			makeSolicitud(connection, tokenClaro, CodificadorBase64.encodeToString(foto), true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
                System.out.println(resultado.get("result"));
                return Boolean.TRUE;
			} else {
                System.out.println(resultado.get("result"));                
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}
		return Boolean.FALSE;	
	}
	
	/**
	 * Fetches another user's profile and returns it as an unsaved Contacto, or null on a non-200
	 * status or an exception. Only id is required in the reply; nombre, estado and miniatura are
	 * optional.
	 */
	public static Contacto doGetPerfil(String usuarioId, String contactoId)
	{
		String METHOD_NAME = "getperfil";
		
		HttpURLConnection connection = null;//conexion con el servidor
		
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("contactoId", contactoId);
			
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			byte[] claveS = makeSolicitud(connection, tokenClaro, null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
			    Contacto contacto = new Contacto();
	            String content = (String)resultado.get("content");//el contenido regresa en la clave content del JSON
                 
                byte[] content64 = CodificadorBase64.decode(content.getBytes());

                // obtengo la respuesta en claro a través de la clave se secreta
                String contenido = new String(HHCifrador.descifraDatosAES(claveS, content64));
                                
			    JSONObject contacto1 = new JSONObject(contenido);
			    		    
	            MyLog.i("contacto -> ", contacto1.toString());
	            
	            // ctNum -1 and ctPrivate 0 match parseNewContact, but this Contacto is not written
	            // to the database.
	            contacto.setCtNum(-1);            
	            contacto.setCtPrivate(0);
	            contacto.setContactId(contacto1.getString("id"));
	            
	            // miro si hubiera nombre en la respuesta
	            try
		        {
		            contacto.setCtNombre(contacto1.getString("nombre"));
		        }catch (JSONException e){MyLog.w(METHOD_NAME, "nombre no llega");}		        
	            
                // miro si hubiera estado en la respuesta
                try
                {
                    contacto.setCtMiestado(contacto1.getString("estado"));
                }catch (JSONException e){MyLog.w(METHOD_NAME, "nombre no llega");}                
		        
		        try
		        {
		            // Unlike searchContacts, the thumbnail is stored as decoded, without resizing,
		            // and only when longer than five characters.
		            if (contacto1.getString("miniatura") != null && contacto1.getString("miniatura").length() > 5)
		                contacto.setCtImage(CodificadorBase64.decode(contacto1.getString("miniatura")));
		        }catch (JSONException e){MyLog.w(METHOD_NAME, "nombre no llega");}      
	             
	            return contacto;
			} else {
                System.out.println(resultado.get("result"));                
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}
		return null;	
	}
	
	/**
	 * Fetches a contact's profile photo. Returns the bytes decoded from data on HTTP 200, and null
	 * otherwise.
	 */
	public static byte[] doGetFotoPerfil(String usuarioId, String contactoId)
	{
		String METHOD_NAME = "getfotoperfil";
		
		HttpURLConnection connection = null;//conexion con el servidor
		
		byte[] buf = null;
		
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("contactoId", contactoId);
			
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			makeSolicitud(connection, tokenClaro, null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{	        		
        		// data is only base64-decoded. No content is decrypted, so the secret from
        		// makeSolicitud is not kept.
        		buf = CodificadorBase64.decode(resultado.get("data").toString());     		
        		
				return buf;				
			} else {
                System.out.println(resultado.get("result"));                
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}
		
		return buf;	
	}
	
	/**
	 * Reports the OS release, API level, app version name, device code, build display string and
	 * manufacturer. Returns true only on HTTP 200.
	 */
	public static Boolean doDeviceInfo(String usuarioId, PackageInfo pInfo)
	{
		String METHOD_NAME = "putdeviceinfo";
		
		HttpURLConnection connection = null;//conexion con el servidor
		
		try {
			connection = makeConnection(URL_BASE2 + METHOD_NAME);
			
			// creación de JSON			
			JSONObject token = new JSONObject();
		
			token.put("usuarioId", usuarioId);
			token.put("soVersion", android.os.Build.VERSION.RELEASE);
			token.put("soApi", android.os.Build.VERSION.SDK_INT);
			token.put("hhVersion", pInfo.versionName);
			token.put("deviceCode", android.os.Build.DEVICE);
			token.put("deviceData", android.os.Build.DISPLAY);	
			token.put("manufacturer", android.os.Build.MANUFACTURER);
			
			String tokenClaro = token.toString();// paso el JSON a String
			MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
			
			makeSolicitud(connection, tokenClaro, null, true);
	
			// recibo la respuesta
			int httpResult = connection.getResponseCode();
			
			JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
			
			if (httpResult == HttpURLConnection.HTTP_OK) 
			{
                System.out.println(resultado.get("result"));
                return Boolean.TRUE;
			} else {
                System.out.println(resultado.get("result"));                
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}finally {
			closeConnection(connection, METHOD_NAME);
		}
		return Boolean.FALSE;	
	}

    /**
     * Requests a location image for the given coordinates and gps flag. On HTTP 200 it writes the
     * image to a temporary file and returns its bytes, otherwise null.
     */
    public static byte[] doGetUbicacion(String usuarioId, String latitud,
            String longitud, Boolean gps)
    {
        String METHOD_NAME = "getubicacion";
        
        HttpURLConnection connection = null;//conexion con el servidor
                
        try {
            connection = makeConnection(URL_BASE2 + METHOD_NAME);
            
            // creación de JSON         
            JSONObject token = new JSONObject();
        
            token.put("usuarioId", usuarioId);
            token.put("latitud", latitud);
            token.put("longitud", longitud);            
            token.put("gps", gps);            
            
            String tokenClaro = token.toString();// paso el JSON a String
            MyLog.i(METHOD_NAME, " - tokenClaro: "+tokenClaro);
            
            byte[] claveS = makeSolicitud(connection, tokenClaro, null, true);
    
            // recibo la respuesta
            int httpResult = connection.getResponseCode();
            
            JSONObject resultado = getJsonFromConnection(connection);

            MyLog.i("Despues de la llamada -> ", new Date().toString());
            
            if (httpResult == HttpURLConnection.HTTP_OK) 
            {           
                // Unlike doGetFotoPerfil and doDownloadPartialFile, data here is both
                // base64-decoded and AES-decrypted with this request's claveS.
                byte[] bs = HHCifrador.descifraDatosAES(claveS, CodificadorBase64.decode(resultado.get("data").toString()));
                File file = HHFileUtil.getFicheroTemp("ubicacion.bmp");
                // If saving the temporary file throws, the decrypted bytes are discarded and null
                // is returned.
                HHFileUtil.saveFile(file, bs);
                return bs;              
            } else {
                System.out.println(resultado.get("result"));                
            }
        } catch (Exception e) {
            MyLog.printStackTrace(e);
        }finally {
            closeConnection(connection, METHOD_NAME);
        }
        return null;    
    }
	

	
	//////////////////////////////////////////////////////////
	// métodos comunes para el buen tunear de las operaciones
	//////////////////////////////////////////////////////////
	
	private static byte[] makeSolicitud(HttpURLConnection connection, String tokenClaro, String data, boolean firmado) throws Exception
	{
		// secret key en claro
		
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		
		// A new AES secret is made on every call, so each reply can be read only with the key
		// returned by that same call. The getOutputStream call above has already opened the
		// connection.
		byte[] claveS = HHCifrador.generaSecret().getEncoded();
		
		// control carries the secret, RSA-encrypted with the public key from HHDatos and then
		// base64-encoded.
		String control64 = CodificadorBase64.encodeToString(HHCifrador.cifraRSACadena(HHDatos.getPublicKeyHH(), claveS));
		
		// token is the plaintext JSON, AES-encrypted with the secret; its bytes come from the
		// platform default charset.
		String token64 = CodificadorBase64.encodeToString(HHCifrador.cifraDatosAES(claveS, tokenClaro.getBytes()));
		
		JSONObject solicitud = new JSONObject();
		
		solicitud.put("control", control64);
		solicitud.put("token", token64);
		
        if (firmado)
        {
		    // firmo el token aqui
		    PrivateKey privateKey = PrireRa.keyPairUsuario.getPrivate();
		
		    // The signature covers a hash of the plaintext token, not the ciphertext, and uses
		    // PrireRa.keyPairUsuario. If that key pair is null, this throws into the caller's
		    // catch.
		    String firma64 = HHCifrador.firmDatos(privateKey, HHCifrador.hash(tokenClaro.getBytes()));
		 
		    solicitud.put("firma", firma64);
         }
		    
		if (data != null)
		{
            // data is added as given, outside the encryption. Callers pass base64 text or null.
            solicitud.put("data", data);
		}
		   
		
		// writeBytes keeps only the low eight bits of each char. Every field built here is base64
		// text, so data must also be ASCII for the body to arrive intact.
		wr.writeBytes(solicitud.toString());
		wr.flush();
		// Closing the stream ends the request body, and callers read the response code only after
		// this returns.
		wr.close();
		
		// Callers keep this secret to decrypt the reply's content, or to decrypt data in
		// doGetUbicacion.
		return claveS;			
	}
		
	/**
	 * Prepares a POST connection for urlStr with the JSON content type, without connecting yet.
	 * Redirects are not followed, so a 3xx reply reaches callers as a non-200 status and counts as
	 * failure.
	 */
	public static HttpURLConnection makeConnection(String urlStr) throws IOException
	{
		URL url = new URL(urlStr);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		
		// doOutput must be true before makeSolicitud calls getOutputStream, or that call throws.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", MEDIA_TYPE);
		connection.setRequestProperty("charset", "utf-8");
		connection.setUseCaches(false);
		
		return connection;
	}
	
	/**
	 * Disconnects if a connection exists. Errors are logged and swallowed, so the finally blocks
	 * that call it do not throw from disconnect.
	 */
	private static void closeConnection(HttpURLConnection connection, String errorMensaje)
	{
		// Null when makeConnection threw or when sendContactList got an empty map; in either case
		// there is nothing to close.
		if (connection != null)
		{
			try
			{
				connection.disconnect();
			} catch (Exception e)
			{
				MyLog.printStackTrace(e); // no perdemos tiempo
			}
		}
	}
	
	/**
	 * Reads the whole body as UTF-8 and parses it as one JSON object.
	 */
	private static JSONObject getJsonFromConnection(HttpURLConnection connection) throws IOException, JSONException
	{
		final StringBuilder output = new StringBuilder();
		
        // For statuses of 400 and above the body is on the error stream; getInputStream would
        // throw IOException for them.
        BufferedReader br = new BufferedReader(new InputStreamReader((connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()), "utf-8"));
        
		// Lines are rejoined with a newline. Line breaks are whitespace in JSON, so parsing is
		// unaffected.
		for(String line = br.readLine(); line != null; line = br.readLine()) 
			output.append(line + "\n");
		
		br.close();
		
		// An empty body, or one holding a JSON array or non-JSON text, makes this constructor
		// throw JSONException, which each caller turns into its failure value.
		return new JSONObject(output.toString());
	}
}
