package com.prirera.android.fragment;

import com.prirera.android.datos.Mensaje;

import java.util.ArrayList;

/**
 * Result of the AsynChroMensaje loader: the messages of the open chat.
 */
public class DataHandlerMensaje {
	private final ArrayList<Mensaje> data;

	public DataHandlerMensaje(ArrayList<Mensaje> data) {
		this.data = data;
	}

	public ArrayList<Mensaje> getData() {
		return data;
	}
}
