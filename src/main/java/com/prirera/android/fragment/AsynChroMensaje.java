package com.prirera.android.fragment;

import android.content.Context;

import com.prirera.android.Chat;
import com.prirera.android.PrireRa;

/**
 * Loads the messages of the open chat (PrireRa.v_usuariochat), the last Chat.LIMITEMENSAJES or
 * all of them.
 */
public class AsynChroMensaje extends Cargador<DataHandlerMensaje> {

	public AsynChroMensaje(Context context, int id) {
		super(context);
	}

	@Override
	public DataHandlerMensaje loadInBackground() {
		return new DataHandlerMensaje(PrireRa.getSqllite().getMensajesPintar(Chat.v_cargartodos));
	}
}
