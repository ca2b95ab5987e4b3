package com.prirera.android.service;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoticonos de SoftBank (U+E001 a U+E537), cada uno con su imagen R.drawable.eXXX. Las
 * categorias del panel reparten las paginas de SoftBank.
 */
public class EmoticonUtil {

	public enum Tipo {
		Smiley(0xE401, 0xE44C), Event(0xE101, 0xE15A, 0xE301, 0xE34D), Nature(0xE001, 0xE05A),
		Place(0xE501, 0xE537), Symbol(0xE201, 0xE253);

		private final int[] rangos;

		Tipo(int... rangos) {
			this.rangos = rangos;
		}
	}

	/** Los emoticonos de una categoria, en el orden del panel. */
	public static List<String> getTags(Tipo tipo) {
		List<String> tags = new ArrayList<String>();
		for (int r = 0; r < tipo.rangos.length; r += 2) {
			for (int c = tipo.rangos[r]; c <= tipo.rangos[r + 1]; c++) {
				tags.add(String.valueOf((char) c));
			}
		}
		return tags;
	}

	/** Imagen del emoticono, o 0 si el caracter no lo es. */
	static int getDrawable(Context context, char c) {
		if (c < 0xE001 || c > 0xE537) {
			return 0;
		}
		return context.getResources().getIdentifier(Integer.toHexString(c), "drawable", context.getPackageName());
	}

	/** El texto con cada emoticono sustituido por su imagen. */
	public static CharSequence getEmojiText(Context context, String texto) {
		SpannableStringBuilder sb = new SpannableStringBuilder(texto == null ? "" : texto);
		for (int i = 0; i < sb.length(); i++) {
			int drawable = getDrawable(context, sb.charAt(i));
			if (drawable != 0) {
				sb.setSpan(new ImageSpan(context, drawable), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return sb;
	}
}
