package com.prirera.android.fragment;

import android.content.Context;

import com.prirera.android.PrireRa;

/**
 * Loads the chat list (FragmentChatlist.ID) or the contacts (FragmentContactos.ID) from the
 * database, with the private contacts only while the secure zone is open.
 */
public class AsynChro extends Cargador<DataHandler> {

	private final int id;

	public AsynChro(Context context, int id) {
		super(context);
		this.id = id;
	}

	@Override
	public DataHandler loadInBackground() {
		if (id == FragmentChatlist.ID) {
			return new DataHandler(PrireRa.getSqllite().getChatlist(PrireRa.v_chatprivados));
		}
		return new DataHandler(PrireRa.getSqllite().getContactos(PrireRa.v_chatprivados, false, false));
	}
}
