package com.prirera.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Enlaces web, de correo y de las redes sociales. Las paginas y el correo los abre AppUtils.
 */
public abstract class WebUtils {

	public static void goToWeb(Context context, String url) {
		AppUtils.goToWeb(context, url);
	}

	public static void writeEmail(Context context, String messageChooserString, String emailTo, String subject, String message) {
		AppUtils.writeEmail(context, messageChooserString, emailTo, subject, message);
	}

	/** Abre la pagina en la aplicacion de Facebook, o en el navegador si no esta. */
	public static void launchFacebookIntent(Context context, String account) {
		abreApp(context, "fb://facewebmodal/f?href=https://www.facebook.com/" + account, "https://www.facebook.com/" + account);
	}

	/** Abre la cuenta en la aplicacion de Twitter, o en el navegador si no esta. */
	public static void launchTwitterIntent(Context context, String account) {
		abreApp(context, "twitter://user?screen_name=" + account, "https://twitter.com/" + account);
	}

	private static void abreApp(Context context, String uriApp, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriApp)));
		} catch (ActivityNotFoundException e) {
			goToWeb(context, url);
		}
	}
}
