/*
 * Filters a ListContactoAdapter by name against a copy of the full list set through
 * setListaOriginal, and publishResults passes the matches back to the adapter.
 */
package com.prirera.android.fragment;

import android.widget.Filter;

import com.prirera.android.datos.Contacto;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the list of an adapter by name: the contacts whose name contains the text, ignoring
 * case; an empty text gives the whole list.
 */
public class ContactosFilter extends Filter {

	private final ListContactoAdapter adapter;
	private List<Contacto> listaOriginal = new ArrayList<Contacto>();

	public ContactosFilter(ListContactoAdapter adapter) {
		this.adapter = adapter;
	}

	public void setListaOriginal(List<Contacto> listaOriginal) {
		// The list is copied, so later changes to the caller's list do not alter what is filtered
		// until this is called again.
		this.listaOriginal = new ArrayList<Contacto>(listaOriginal);
	}

	@Override
	protected FilterResults performFiltering(CharSequence prefix) {
		List<Contacto> lista = new ArrayList<Contacto>();
		// A null prefix counts as empty. Both sides are lower-cased with the default locale, so
		// "ANA" matches "Mariana".
		String texto = prefix == null ? "" : prefix.toString().toLowerCase();
		for (Contacto c : listaOriginal) {
			// A contact with a null name matches only an empty text.
			if (texto.length() == 0 || (c.getCtNombre() != null && c.getCtNombre().toLowerCase().contains(texto))) {
				lista.add(c);
			}
		}
		FilterResults results = new FilterResults();
		results.values = lista;
		results.count = lista.size();
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		adapter.setListaItems((List<Contacto>) results.values);
	}
}
