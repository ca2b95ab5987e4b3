/*
 * Downloads the attachment of a received message in the background. The parts are fetched from the
 * service into a temporary file, decrypted with the AES key carried in the message token, and
 * encrypted again with PrireRa.v_cifradorAES into the secure file. The path and status 2 are then
 * saved to the database and the file is deleted on the service. Progress is drawn on whichever row
 * view Background.mensajesProgress holds for the message id at that moment, falling back to fila,
 * and the outcome goes to the FileListener.
 */
package com.prirera.android.service;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.prirera.android.Background;
import com.prirera.android.PrireRa;
import com.prirera.android.R;
import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;

/**
 * Descarga el adjunto de un mensaje recibido: lo baja por partes del servicio, lo descifra con la
 * clave de sesion del mensaje y lo guarda cifrado con la del dispositivo. Muestra el avance en la
 * fila del mensaje.
 */
public class FileManager {

	private final Context contexto;
	private final String usrId;
	private final Mensaje mensaje;
	private final FileListener listener;
	private final View fila;

	public FileManager(Context contexto, String usrId, Mensaje mensaje, FileListener listener, View fila) {
		this.contexto = contexto;
		this.usrId = usrId;
		this.mensaje = mensaje;
		this.listener = listener;
		this.fila = fila;
	}

	public void doDownload() {
		ConcurrentAsyncTask.execute(new Descarga());
	}

	private class Descarga extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// The pending marker is swapped for the progress ring, which restarts at 0 out of 100.
			fila.findViewById(R.id.descargaPendiente).setVisibility(View.GONE);
			fila.findViewById(R.id.ldownloading).setVisibility(View.VISIBLE);
			CircleProgress barra = (CircleProgress) fila.findViewById(R.id.progressBar1);
			barra.setMax(100);
			barra.setProgress(0);
			// Registering the row under the message id lets progress and the end state reach a
			// view stored later under the same id, and onPostExecute removes the entry.
			Background.mensajesProgress.put(mensaje.getMsjId(), fila);
			// The status is -1 during the download, 2 after success and 0 after failure.
			mensaje.setAnexoStatus(-1);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The temporary file is deleted in the finally block on every path, including the
			// early returns and exceptions.
			File cifrado = HHFileUtil.getFicheroTemp(mensaje.getMsjId() + ".sesion");
			try {
				Integer partes = JsonServiceAccessor.infoDownloadFile(usrId, mensaje.getAnexoFileid());
				// A null or non-positive part count ends the download before any file is written.
				if (partes == null || partes <= 0) {
					return false;
				}
				// The try-with-resources closes the stream before decryption reads the file.
				try (FileOutputStream fo = new FileOutputStream(cifrado)) {
					for (int parte = 0; parte < partes; parte++) {
						if (JsonServiceAccessor.doDownloadPartialFile(usrId, mensaje.getAnexoFileid(), parte, fo) == null) {
							return false;
						}
						// Integer percentage after each part: with 3 parts it reports 33, 66 and
						// 100.
						publishProgress((parte + 1) * 100 / partes);
					}
				}
				File seguro = HHFileUtil.getFicheroSecure(mensaje.getMsjId());
				Cipher sesion = HHCifrador.getCifradorAES(CodificadorBase64.decode(mensaje.getMsjToken()), Cipher.DECRYPT_MODE);
				// Cipher objects are not thread-safe, so use of the shared device cipher is
				// serialized by locking on it; this only holds if other users lock the same
				// object.
				synchronized (PrireRa.v_cifradorAES) {
					HHCifrador.descifrayCifraFichero(sesion, cifrado, PrireRa.v_cifradorAES, seguro);
				}
				mensaje.setAnexoPath(seguro.getAbsolutePath());
				mensaje.setAnexoStatus(2);
				PrireRa.getSqllite().updateMensaje(mensaje, false);
				// The copy on the service is deleted only after the secure file is written and the
				// database is updated.
				JsonServiceAccessor.doDeleteFile(usrId, mensaje.getAnexoFileid());
				return true;
			} catch (Exception e) {
				MyLog.printStackTrace(e);
				return false;
			} finally {
				cifrado.delete();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... valores) {
			View vista = Background.mensajesProgress.get(mensaje.getMsjId());
			((CircleProgress) (vista != null ? vista : fila).findViewById(R.id.progressBar1)).setProgress(valores[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Removing the entry ends the registration, so a later download of the same message
			// starts clean.
			View vista = Background.mensajesProgress.remove(mensaje.getMsjId());
			vista = vista != null ? vista : fila;
			vista.findViewById(R.id.ldownloading).setVisibility(View.GONE);
			// On failure the status goes back to 0 and the pending marker shows again, so the user
			// can retry.
			if (!result) {
				mensaje.setAnexoStatus(0);
				vista.findViewById(R.id.descargaPendiente).setVisibility(View.VISIBLE);
			}
			listener.onFileDownloaded(result);
		}
	}
}
