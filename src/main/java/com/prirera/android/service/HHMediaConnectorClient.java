package com.prirera.android.service;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Anade un fichero guardado a la galeria: lo escanea al conectar y desconecta al terminar.
 */
public class HHMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {

	private final String path;
	private MediaScannerConnection scanner;

	public HHMediaConnectorClient(String path) {
		this.path = path;
	}

	public void setScanner(MediaScannerConnection scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onMediaScannerConnected() {
		scanner.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}
}
