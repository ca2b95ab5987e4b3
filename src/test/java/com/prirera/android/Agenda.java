package com.prirera.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts for the tests (Robolectric has no contacts provider): contacts with their
 * phones and mails, served as the Contacts, Phone and Email tables of ContactsContract.
 */
public class Agenda extends ContentProvider {

	static final List<String[]> contactos = new ArrayList<>();

	/** Adds a contact: its name, then phones and mails (those with an @). Returns its _ID. */
	static int anade(String nombre, String... datos) {
		int id = contactos.size() + 1;
		for (String d : datos) {
			contactos.add(new String[] { String.valueOf(id), nombre, d });
		}
		if (datos.length == 0) {
			contactos.add(new String[] { String.valueOf(id), nombre, null });
		}
		return id;
	}

	/** A data row of the app's own kind whose DATA2 is the user's id, as the phone's contacts app opens it. */
	static Uri perfil(String usuarioId) {
		contactos.add(new String[] { "perfil", usuarioId, null });
		return Uri.parse("content://com.android.contacts/data/" + (contactos.size() - 1));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> segmentos = uri.getPathSegments();
		if (segmentos.get(0).equals("data") && segmentos.get(1).matches("\\d+")) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "mimetype", "DATA2" });
			String[] fila = contactos.get(Integer.parseInt(segmentos.get(1)));
			c.addRow(new Object[] { segmentos.get(1), "vnd.android.cursor.item/vnd.com.prirera.android.profile", fila[1] });
			return c;
		}
		if (segmentos.get(0).equals("contacts")) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "lookup" });
			String anterior = null;
			for (String[] fila : contactos) {
				if (!fila[0].equals(anterior) && !fila[0].equals("perfil") && (segmentos.size() == 1 || fila[0].equals(segmentos.get(1)))) {
					c.addRow(new Object[] { fila[0], fila[1], fila[0] });
				}
				anterior = fila[0];
			}
			return c;
		}
		boolean correos = segmentos.get(1).equals("emails");
		MatrixCursor c = new MatrixCursor(projection);
		for (String[] fila : contactos) {
			if (fila[2] != null && fila[2].contains("@") == correos && (args == null || fila[0].equals(args[0]))) {
				c.addRow(new Object[] { fila[2] });
			}
		}
		return c;
	}

	/** The contact's vCard, as the phone's contacts make it (contacts/as_vcard/<lookup>). */
	@Override
	public android.content.res.AssetFileDescriptor openAssetFile(Uri uri, String mode) throws java.io.FileNotFoundException {
		String id = uri.getLastPathSegment();
		StringBuilder tarjeta = new StringBuilder("BEGIN:VCARD\nVERSION:2.1\n");
		for (String[] fila : contactos) {
			if (fila[0].equals(id)) {
				if (tarjeta.indexOf("FN:") < 0) {
					tarjeta.append("FN:").append(fila[1]).append('\n');
				}
				if (fila[2] != null) {
					tarjeta.append(fila[2].contains("@") ? "EMAIL:" : "TEL;CELL:").append(fila[2]).append('\n');
				}
			}
		}
		try {
			java.io.File f = java.io.File.createTempFile("vcard", ".vcf");
			byte[] datos = tarjeta.append("END:VCARD\n").toString().getBytes("UTF-8");
			java.nio.file.Files.write(f.toPath(), datos);
			return new android.content.res.AssetFileDescriptor(android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, datos.length);
		} catch (java.io.IOException e) {
			throw new java.io.FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
