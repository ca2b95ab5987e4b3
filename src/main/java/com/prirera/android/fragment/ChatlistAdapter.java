/*
 * Builds the rows of the chat list on top of the shared contact row that
 * ContactosAdapter.pintaContacto draws, then fills in the chat-only parts: last message text, its
 * time, the pending count and, for outgoing messages, a state icon. Each refresh through
 * notifyDataSetChanged copies the row count into PrireRa.numChatsVisibles first. Taps and long
 * taps go to the ChatlistListener given at construction.
 */
package com.prirera.android.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirera.android.PrireRa;
import com.prirera.android.R;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.service.EmoticonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the chat list: avatar, name, last message with its time and state, and the number of
 * messages not read yet.
 */
public class ChatlistAdapter extends ListContactoAdapter {

	public interface ChatlistListener {
		void onChatSelected(Contacto item);

		void onContactLongSelected(Contacto item);
	}

	private final int layout;
	private final ChatlistListener listener;

	public ChatlistAdapter(Context c, int layout, List<Contacto> lista, ChatlistListener listener) {
		super(c, layout, lista);
		this.layout = layout;
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Copied on every refresh, so PrireRa.numChatsVisibles follows the adapter's current
		// count, including after a filter changes the items.
		PrireRa.numChatsVisibles = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// pintaContacto reuses convertView when there is one, so each optional view below is set
		// both to VISIBLE and to GONE; a recycled row would otherwise keep the previous row's
		// state.
		View v = ContactosAdapter.pintaContacto(convertView, parent, getItem(position), lInflater, layout);
		final Contacto o = getItem(position);
		v.findViewById(R.id.tstate).setVisibility(View.GONE);

		TextView tlastmsg = (TextView) v.findViewById(R.id.tlastmsg);
		tlastmsg.setVisibility(View.VISIBLE);
		// A null message type means there is no last message, and textoUltimo is skipped because a
		// switch on a null value throws NullPointerException.
		tlastmsg.setText(o.getcMsgtype() == null ? "" : EmoticonUtil.getEmojiText(getContext(), textoUltimo(o)));

		TextView tlasttime = (TextView) v.findViewById(R.id.tlasttime);
		tlasttime.setVisibility(View.VISIBLE);
		tlasttime.setText(horaUltimo(o.getcLastMsg()));

		View rpending = v.findViewById(R.id.rpending);
		// The badge appears only for a non-empty pending text; null and "" both hide it.
		if (o.getcMsgpending() != null && o.getcMsgpending().length() > 0) {
			rpending.setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.tpending)).setText(o.getcMsgpending());
		} else {
			rpending.setVisibility(View.GONE);
		}

		ImageView iconsendtype = (ImageView) v.findViewById(R.id.iconsendtype);
		// The icon needs a last message that is outgoing (MODO_SALIDA); incoming or absent
		// messages hide it.
		if (o.getcMsgtype() != null && o.getMsjMode() != null && o.getMsjMode() == Mensaje.MODO_SALIDA) {
			iconsendtype.setVisibility(View.VISIBLE);
			iconsendtype.setImageResource(icono(o.getMsjStatus()));
		} else {
			iconsendtype.setVisibility(View.GONE);
		}

		// Listeners are set again on every call so that a recycled view reports the contact of its
		// current position, captured in the final o.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onChatSelected(o);
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				listener.onContactLongSelected(o);
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
		return v;
	}

	/** Texto del ultimo mensaje: el texto, o el tipo o nombre del adjunto. */
	private String textoUltimo(Contacto o) {
		// Text-like types show their decrypted text through PrireRa.v_descifradorAES. Media types
		// show a fixed label, and any other type shows the attachment name, or the generic file
		// label when the name is null.
		switch (o.getcMsgtype()) {
		case Mensaje.TIPO_TEXTO:
		case Mensaje.TIPO_CAMBIOSUBJECT:
		case Mensaje.TIPO_SOLICITUD_POSICION:
			return o.getTextoDescifrado(PrireRa.v_descifradorAES);
		case Mensaje.TIPO_IMAGEN:
			return getContext().getString(R.string.Foto);
		case Mensaje.TIPO_VIDEO:
			return getContext().getString(R.string.Video);
		case Mensaje.TIPO_CONTACTO:
			return getContext().getString(R.string.Contacto);
		case Mensaje.TIPO_POSICION:
			return getContext().getString(R.string.Ubicacion);
		default:
			return o.getcAnexoName() != null ? o.getcAnexoName() : getContext().getString(R.string.Archivo);
		}
	}

	/**
	 * The checks run in order: null or below ESTADO_ENVIADO gives state_0, and then exact matches
	 * give state_1, state_2 or state_3. Any other value falls back to state_0.
	 */
	private static int icono(Integer estado) {
		if (estado == null || estado < Mensaje.ESTADO_ENVIADO) {
			return R.drawable.state_0;
		}
		if (estado == Mensaje.ESTADO_ENVIADO) {
			return R.drawable.state_1;
		}
		if (estado == Mensaje.ESTADO_RECIBIDO) {
			return R.drawable.state_2;
		}
		return estado == Mensaje.ESTADO_LEIDO ? R.drawable.state_3 : R.drawable.state_0;
	}

	/** Hora si el mensaje es de hoy, si no el dia. */
	private static String horaUltimo(String fecha) {
		// Expects text laid out as yyyy-MM-dd HH:mm, and anything shorter than 16 characters gives
		// an empty time. On today's date it returns characters 11 to 16 (HH:mm). Otherwise it
		// returns the day at 8 to 10 and the month at 5 to 7, joined as dd/MM.
		if (fecha == null || fecha.length() < 16) {
			return "";
		}
		// Today is formatted with the device's default time zone, and the prefix comparison only
		// works because both strings share the yyyy-MM-dd layout.
		String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return fecha.startsWith(hoy) ? fecha.substring(11, 16) : fecha.substring(8, 10) + "/" + fecha.substring(5, 7);
	}
}
