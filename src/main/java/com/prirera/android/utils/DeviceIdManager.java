/*
 * Provides a device id that stays the same across calls. The first request builds one from the
 * IMEI, digits taken from Build field lengths and the Android ID, passes it through
 * HHCifrador.hashPassword, and stores it in shared preferences; later requests read the stored
 * value. Removing it makes the next request build a new one.
 */
package com.prirera.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.prirera.android.cifer.HHCifrador;

public class DeviceIdManager 
{
	private static final String LOG_TAG = DeviceIdManager.class.getSimpleName();

	private static final String DEFAULT_DEVICE_ID ="6543210987654321";
	private static final String ALGORITMO_HASH 	= "SHA1";
	private static final String SP_DEVICE_ID 	= "sp_device_id";
	private static final String SP_DEVICE_ID_TAG = "sp_device_id_tag";

	public static String getDeviceIdLong(Context context) {	

		// A stored id wins, so a value is generated at most once until removeDeviceIdFromSP clears
		// it; a read error also counts as missing.
		String deviceId = readDeviceIdFromSP(context);
		if (deviceId == null) {
			deviceId = generateDeviceIdLong(context);
			writeDeviceIdInSP(context, deviceId);
		}
		return deviceId;
	}


	public static String generateDeviceIdLong(Context context) {

		// Returned unchanged if anything below throws, for example a missing telephony service or
		// a failing hash.
		String deviceIdLong = DEFAULT_DEVICE_ID;

		try{

			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String szImei = null;
			try {
				szImei = tm.getDeviceId();
			} catch (SecurityException e) {
				// Without the right to read it, the id is built as when the IMEI is null.
				MyLog.printStackTrace(e);
			}

			// Eleven digits, each a Build field's length mod 10: a BOARD of 7 characters gives 7,
			// and one of 12 gives 2.
			String m_szDevIDShort = "" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) 
					+ (Build.DISPLAY.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) 
					+ (Build.TYPE.length()%10);

			String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// String concatenation turns a null IMEI or Android ID into the text null, so the id
			// can still be built without them.
			String v_deviceUnique=szImei+m_szDevIDShort+m_szAndroidID;

			Log.i("DEVUELVE ID NUEVA","ES generada");

			
				deviceIdLong = HHCifrador.hashPassword(v_deviceUnique.getBytes());
		}

		catch(Exception ex){

		}

		return deviceIdLong;
	}


	/**
	 * @return deviceId obtenido del campo almacenado en SP o null si no se puede leer (cargar) su valor en SP
	 */
	public static String readDeviceIdFromSP(Context mContext) {	
		String deviceId = null;
		try {
			// MODE_MULTI_PROCESS makes other processes of the app reread these preferences from
			// disk.
			SharedPreferences settings = mContext.getSharedPreferences(SP_DEVICE_ID, Context.MODE_MULTI_PROCESS);
			deviceId = settings.getString(SP_DEVICE_ID_TAG, null);
			MyLog.i(LOG_TAG, "deviceId readed from SP: " + (deviceId != null ? deviceId : "null!"));
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
		return deviceId;
	}

	/**
	 * @param deviceId que se quiere guardar en SP
	 */
	public static void writeDeviceIdInSP(Context mContext, String deviceId) {	
		try {
			SharedPreferences settings = mContext.getSharedPreferences(SP_DEVICE_ID, Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SP_DEVICE_ID_TAG, deviceId);
			editor.commit();
			MyLog.i(LOG_TAG, "writed deviceId InSP: " + deviceId);
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
	}


	/**
	 * Only the stored id is cleared; the next getDeviceIdLong call generates and stores a fresh
	 * one.
	 */
	public static void removeDeviceIdFromSP(Context mContext) {	
		try {
			SharedPreferences settings = mContext.getSharedPreferences(SP_DEVICE_ID, Context.MODE_MULTI_PROCESS);
			settings.edit().remove(SP_DEVICE_ID_TAG).commit();
			MyLog.i(LOG_TAG, "removed deviceId from SP!");
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
	}
}
