package com.prirera.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Utilidades generales de la aplicacion.
 */
public abstract class AppUtils {

    /**
     * Two separate preference files keep the single WAS_CHECKED flag apart from per-key flags, so
     * a caller key named "WAS_CHECKED" does not collide with the no-key overload.
     */
    private static final String SharedPreferencesTAG = AppUtils.class.getName();

    private static final String SharedPreferencesTAGKey = AppUtils.class.getName() + ".key";

    /**
     * Permite ir a una pagina web con el browser del dispositivo
     */
    public static void goToWeb(Context context, String url) {

        // Nothing is caught here. ActivityNotFoundException reaches the caller when no app can
        // open the URL.
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        context.startActivity(launchBrowser);
    }

    /**
     * Llama por telefono al numero que le pasamos
     */
    public static void phoneCall(final Context context, String tlf) {

        // quitamos espacios y parentesis
        tlf = "tel:" + tlf.trim().replace(" ", "").replace("(", "").replace(")", "");
        // Example: " (91) 123 45 67" becomes "tel:911234567". Dashes and '+' are kept. ACTION_CALL
        // needs the CALL_PHONE permission, and only ActivityNotFoundException is swallowed,
        // silently.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(tlf));
        // Abrimos el activity
        try {
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
        }
    }

    /**
     * Permite que escriba un email con el cliente por defecto que el usuario
     * tenga configurado para su movil
     */
    public static void writeEmail(Context context, String messageChooserString, String emailTo, String subject, String message) {
        Intent email = new Intent(Intent.ACTION_SEND);

        // Destinatario
        if (emailTo != null && emailTo.length() > 0) {
            // EXTRA_EMAIL expects a String array, not a single String.
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        }

        // Asunto
        if (subject != null && subject.length() > 0) {
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // Mensaje
        if (message != null && message.length() > 0) {
            email.putExtra(Intent.EXTRA_TEXT, message);
        }

        // Tipo
        email.setType("message/rfc822");

        // Mensaje
        context.startActivity(Intent.createChooser(email, messageChooserString));
    }

    /**
     * Devuelve la version de la aplicación actual
     */
    public static String getVersionName(final Context context) {
        // Returns "" when the package lookup fails.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Devuelve el codigo de la version de la aplicación actual
     */
    public static int getVersionCode(final Context context) {
        // Returns -1 when the package is not found. Only NameNotFoundException is caught.
        int version = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Devuelve el nombre del paquete de la aplicación actual
     */
    public static String getPackageName(Context context) {
        String packageName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (Exception e) {
        }
        return packageName;
    }

    /**
     * Devuelve/Guarda un flag en {@link SharedPreferences} para indicar del
     * comprobar las veces que ha llamado a este metodo
     */
    public static boolean isFirstCheck(final Context context) {
        // Returns true only until the flag is stored. commit() writes synchronously, so an
        // immediate second call returns false.
        boolean isFirstCheck = false;
        SharedPreferences sp = context.getSharedPreferences(SharedPreferencesTAG, android.content.Context.MODE_MULTI_PROCESS);
        if (!sp.getBoolean("WAS_CHECKED", false)) {
            isFirstCheck = true;
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("WAS_CHECKED", true);
            ed.commit();
        }
        return isFirstCheck;
    }

    /**
     * Devuelve/Guarda un flag en {@link SharedPreferences} para indicar del
     * comprobar las veces que ha llamado a este metodo
     */
    public static boolean isFirstCheck(final Context context, String Key) {
        // Same rule as the overload above, tracked separately for each Key.
        boolean isFirstCheck = false;
        SharedPreferences sp = context.getSharedPreferences(SharedPreferencesTAGKey, android.content.Context.MODE_MULTI_PROCESS);
        if (!sp.getBoolean(Key, false)) {
            isFirstCheck = true;
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(Key, true);
            ed.commit();
        }
        return isFirstCheck;
    }

    /**
     * Emite un audio del sistema
     */
    public static Ringtone playSound(Context context, Uri notificationUri) {
        // Returns null when the ringtone cannot be obtained or fails to play. If getRingtone
        // returns null, the resulting NullPointerException is caught here.
        Ringtone ringtone = null;
        try {
            ringtone = RingtoneManager.getRingtone(context, notificationUri);
            ringtone.play();
        } catch (Exception e) {
        }

        return ringtone;
    }

}
