/*
 * Builds the rows of the contacts list. The static pintaContacto draws the part shared with
 * ChatlistAdapter (name, photo or coloured initials, secure-zone and blocked badges), and getView
 * adds the status line, hides the chat-only fields and forwards taps and long taps to the
 * ContactsListener. Each refresh records the row count in PrireRa.numContactosVisibles.
 */
package com.prirera.android.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirera.android.Comunes;
import com.prirera.android.PrireRa;
import com.prirera.android.R;
import com.prirera.android.datos.Contacto;
import com.prirera.android.service.EmoticonUtil;
import com.prirera.android.utils.MyLog;

import java.util.List;

/**
 * Rows of the contacts list: avatar, name, status and the secure-zone and blocked badges.
 */
public class ContactosAdapter extends ListContactoAdapter {

	public interface ContactsListener {
		void onContactSelected(Contacto item);

		void onContactLongSelected(Contacto item);
	}

	private final int layout;
	private final ContactsListener listener;

	public ContactosAdapter(Context c, int layout, List<Contacto> lista, ContactsListener listener) {
		super(c, layout, lista);
		this.layout = layout;
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// The count is stored before the views are refreshed, so it always matches the current,
		// possibly filtered, items.
		PrireRa.numContactosVisibles = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = pintaContacto(convertView, parent, getItem(position), lInflater, layout);
		final Contacto o = getItem(position);
		TextView tstate = (TextView) v.findViewById(R.id.tstate);
		tstate.setVisibility(View.VISIBLE);
		// Both a null and an empty status fall back to the default status string.
		if (o.getCtMiestado() == null || o.getCtMiestado().length() == 0) {
			tstate.setText(getContext().getString(R.string.estadoDefault));
		} else {
			tstate.setText(EmoticonUtil.getEmojiText(getContext(), o.getCtMiestado()));
		}
		// The row layout also holds the chat-list fields, and a recycled view may come from a row
		// that showed them, so they are hidden explicitly.
		v.findViewById(R.id.tlastmsg).setVisibility(View.GONE);
		v.findViewById(R.id.tlasttime).setVisibility(View.GONE);
		v.findViewById(R.id.rpending).setVisibility(View.GONE);
		v.findViewById(R.id.iconsendtype).setVisibility(View.GONE);
		// The listeners are replaced on each call so that a reused view acts on the contact now
		// shown in it.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onContactSelected(o);
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				listener.onContactLongSelected(o);
				return true;
			}
		});
		return v;
	}

	/**
	 * Row of chatlist_line with the avatar (photo or coloured initials), the name and the badges.
	 */
	static View pintaContacto(View convertView, ViewGroup parent, Contacto o, android.view.LayoutInflater inflater, int layout) {
		// A view is inflated only when none is passed for reuse, and the caller must then reset
		// every field it shows.
		View v = convertView != null ? convertView : inflater.inflate(layout, parent, false);
		Context ctx = v.getContext();
		TextView tname = (TextView) v.findViewById(R.id.tname);
		tname.setText(EmoticonUtil.getEmojiText(ctx, o.getCtNombre()));
		ImageView iimage = (ImageView) v.findViewById(R.id.iimage);
		LinearLayout lAvatar = (LinearLayout) v.findViewById(R.id.lavatar);
		TextView lAvatarText = (TextView) v.findViewById(R.id.lavatartext);
		// If loading the photo or building the avatar throws, the row still shows, with the
		// coloured-avatar area in place of the photo.
		try {
			if (o.getCtImage() != null) {
				iimage.setImageBitmap(Comunes.getImageForList(o.getCtImage(), 0));
				iimage.setVisibility(View.VISIBLE);
				lAvatar.setVisibility(View.GONE);
			} else {
				iimage.setVisibility(View.GONE);
				lAvatar.setVisibility(View.VISIBLE);
				// The colour input is the hash of the contact id's text, so it depends only on
				// that id and a contact keeps the same colour across rows and refreshes.
				lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(ctx, String.valueOf(o.getContactId()).hashCode()));
				Comunes.generaContactoName(ctx, lAvatarText, o.getCtNombre());
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
			iimage.setVisibility(View.GONE);
			lAvatar.setVisibility(View.VISIBLE);
		}
		// Each badge shows only for a flag equal to 1; null or any other value hides it.
		v.findViewById(R.id.chatlist_secure_zone_view).setVisibility(
				o.getCtPrivate() != null && o.getCtPrivate() == 1 ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.chatlist_blocked_view).setVisibility(
				o.getCtLock() != null && o.getCtLock() == 1 ? View.VISIBLE : View.GONE);
		return v;
	}
}
