package com.prirera.android.fragment;

import com.prirera.android.datos.Contacto;

import java.util.List;

/**
 * Result of the AsynChro loader: the contacts or chats to show.
 */
public class DataHandler {
	private final List<Contacto> data;

	public DataHandler(List<Contacto> data) {
		this.data = data;
	}

	public List<Contacto> getData() {
		return data;
	}
}
