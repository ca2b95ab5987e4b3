package com.prirera.android.utils;

import android.content.Context;
import android.net.Uri;

import com.prirera.android.service.HHFileUtil;

import java.util.Locale;

/**
 * Rutas de los ficheros que eligen otras aplicaciones, y tamanos y duraciones legibles.
 */
public class FileUtils {

	/** Ruta del fichero de un Uri file:// o content://, o null si no se conoce. */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return HHFileUtil.getFilePathFromContentUri(uri, context.getContentResolver());
	}

	public static String getReadableFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] unidades = { "KB", "MB", "GB", "TB" };
		double valor = bytes / 1024.0;
		int unidad = 0;
		while (valor >= 1024 && unidad < unidades.length - 1) {
			valor /= 1024;
			unidad++;
		}
		return String.format(Locale.US, "%.1f %s", valor, unidades[unidad]);
	}

	public static String getDurationString(long ms) {
		long segundos = ms / 1000;
		if (segundos >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", segundos / 3600, (segundos / 60) % 60, segundos % 60);
		}
		return String.format(Locale.US, "%02d:%02d", segundos / 60, segundos % 60);
	}
}
