/*
 * Supplies Contacto items to a list view from a list it keeps its own reference to, and it exposes
 * a ContactosFilter built around the adapter itself.
 */
package com.prirera.android.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.prirera.android.datos.Contacto;

import java.util.List;

public abstract class ListContactoAdapter extends ArrayAdapter<Contacto> {
	protected LayoutInflater 	lInflater = null;
	protected List<Contacto> 	contactosList;
	public ContactosFilter 		filter;

	public ListContactoAdapter( Context c, int textViewResourceId, List<Contacto> lista ){
		
		super( c, textViewResourceId, lista );

		lInflater = (LayoutInflater) c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		contactosList = lista;
		filter = new ContactosFilter( this );
		
	}

	public	List<Contacto>	getListaItems() {
		return contactosList;
	}

	/**
	 * The list passed in must not be the adapter's own list, because clearing runs first and would
	 * leave nothing to copy back.
	 */
	public	void			setListaItems( List<Contacto> nuevaLista ) {
		contactosList.clear();
		contactosList.addAll( nuevaLista );
		notifyDataSetChanged();
	}

	@Override
	public	ContactosFilter	getFilter() {
		return filter;
	}

	@Override
	public	int		getCount() {
		return contactosList.size();
	}

	@Override
	public	Contacto	getItem( int pos ) {
		return contactosList.get( pos );
	}

	@Override
	public	long	getItemId( int position ) {
		// The id is just the position, so it changes whenever the contents are replaced or
		// filtered.
		return position;
	}

}
