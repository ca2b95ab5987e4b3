package com.prirera.android.service;

import com.prirera.android.datos.Mensaje;

import org.jivesoftware.smack.packet.Message;

/**
 * Recibe el final de la descarga o de la subida de un adjunto.
 */
public interface FileListener {
	void onFileDownloaded(Boolean result);

	void onFileUploaded(Boolean result, Message msg, Mensaje mensaje);
}
