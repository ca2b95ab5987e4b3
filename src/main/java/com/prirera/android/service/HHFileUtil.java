package com.prirera.android.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.prirera.android.utils.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ficheros de la aplicacion: temporales, adjuntos cifrados con la clave del dispositivo y
 * ficheros guardados por el usuario, bajo la carpeta HushHush del almacenamiento externo.
 */
public class HHFileUtil {

	private static final String CARPETA = "HushHush";

	private static File carpeta(String nombre) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), CARPETA), nombre);
		dir.mkdirs();
		return dir;
	}

	/** Fichero temporal, legible por las aplicaciones que lo abren o lo escriben. */
	public static File getFicheroTemp(String nombre) {
		return new File(carpeta(".temp"), nombre);
	}

	/** Adjunto del mensaje, cifrado con la clave del dispositivo. */
	public static File getFicheroSecure(String msjId) {
		return new File(carpeta(".secure"), msjId);
	}

	/** Fichero que el usuario guarda o comparte. */
	public static File getFicheroFiles(String nombre) {
		return new File(carpeta("Files"), nombre);
	}

	public static String getFilePathFromContentUri(Uri uri, ContentResolver resolver) {
		String path = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/** Extension del nombre sin el punto, o "" si no tiene. */
	public static String GetFileExt(String nombre) {
		if (nombre == null || nombre.lastIndexOf('.') < 0) {
			return "";
		}
		return nombre.substring(nombre.lastIndexOf('.') + 1);
	}

	/** Imagen del fichero reducida a maxAncho x maxAlto como maximo y girada rotacion grados. */
	public static Bitmap resizeImage(File fichero, int maxAncho, int maxAlto, int rotacion) {
		BitmapFactory.Options opciones = new BitmapFactory.Options();
		opciones.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fichero.getAbsolutePath(), opciones);
		int escala = 1;
		while (opciones.outWidth / (escala * 2) >= maxAncho && opciones.outHeight / (escala * 2) >= maxAlto) {
			escala *= 2;
		}
		opciones = new BitmapFactory.Options();
		opciones.inSampleSize = escala;
		Bitmap bitmap = BitmapFactory.decodeFile(fichero.getAbsolutePath(), opciones);
		float factor = Math.min(1f, Math.min((float) maxAncho / bitmap.getWidth(), (float) maxAlto / bitmap.getHeight()));
		Matrix matriz = new Matrix();
		matriz.postScale(factor, factor);
		matriz.postRotate(rotacion);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matriz, true);
	}

	public static void copyFile(File origen, File destino) {
		try (InputStream in = new FileInputStream(origen); OutputStream out = new FileOutputStream(destino)) {
			byte[] buf = new byte[8192];
			int leidos;
			while ((leidos = in.read(buf)) > 0) {
				out.write(buf, 0, leidos);
			}
		} catch (IOException e) {
			MyLog.printStackTrace(e);
		}
	}

	public static void saveFile(File fichero, byte[] datos) throws IOException {
		try (OutputStream out = new FileOutputStream(fichero)) {
			out.write(datos);
		}
	}
}
