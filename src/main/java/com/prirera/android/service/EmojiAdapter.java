/*
 * Grid adapter for the emoticon panel. It holds the characters of the selected category, built by
 * EmoticonUtil.getTags, and shows each one as a square ImageView with the drawable found by
 * EmoticonUtil.getDrawable.
 */
package com.prirera.android.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

/**
 * Celdas del panel de emoticonos: las imagenes de la categoria elegida.
 */
public class EmojiAdapter extends BaseAdapter {

	private final Context mContext;
	private EmoticonUtil.Tipo tipo = EmoticonUtil.Tipo.Smiley;
	/**
	 * Field initializers run in declaration order, so tipo is already Smiley when this list is
	 * built.
	 */
	private List<String> tags = EmoticonUtil.getTags(tipo);

	public EmojiAdapter(Context c) {
		mContext = c;
	}

	public void setTipo(EmoticonUtil.Tipo tipo) {
		this.tipo = tipo;
		// The list is rebuilt here, but the grid is not notified; the caller has to refresh it to
		// see the new category.
		tags = EmoticonUtil.getTags(tipo);
	}

	public EmoticonUtil.Tipo getTipo() {
		return tipo;
	}

	public int getCount() {
		return tags.size();
	}

	public Object getItem(int position) {
		return tags.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// A 36 dp side is converted to pixels, so a density of 2.0 gives 72 px cells.
			int lado = (int) (36 * mContext.getResources().getDisplayMetrics().density);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new GridView.LayoutParams(lado, lado));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Each tag is a single character, and getTags only produces characters inside the range
		// that getDrawable accepts.
		imageView.setImageResource(EmoticonUtil.getDrawable(mContext, tags.get(position).charAt(0)));
		return imageView;
	}
}
