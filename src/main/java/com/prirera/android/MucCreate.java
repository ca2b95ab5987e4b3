/*
 * Creates a new group chat. The user types a name and ticks contacts from the local store; on
 * confirm each ticked contact is saved as an occupant of a new random room id, and the chat is
 * then created under that id. The static ContactosAdapter, its ContactosFilter and the create
 * button share the same Contacto objects, whose selected flag records each tick. The filter keeps
 * its own list of every contact, so a search narrows the rows without losing ticks on hidden ones.
 * activaBoton runs after each tick and each name edit to keep the button in step.
 */
package com.prirera.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Ocupante;
import com.prirera.android.service.EmoticonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

public class MucCreate extends Activity implements SearchView.OnQueryTextListener{

	/**
	 * Static, so the list and its ticks last until onDestroy clears it; the next opening then
	 * reloads every contact.
	 */
	public static ContactosAdapter contactosAdapter = null;
	/**
	 * Handler bound to the thread that loads the class, passed on to creaMultiuserChat.
	 */
	protected static Handler mHandler = new Handler();
	private Button badd;
    private SearchView mSearchView;

	private EditText ename;
	@Override
	public void onDestroy() {
		contactosAdapter = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muc_create);
		initActionBar();
		// Every stored contact is listed here; unlike the add screen, there is no affiliate check.
		if (contactosAdapter==null){
			contactosAdapter = new ContactosAdapter(this, R.layout.muc_create_linea, PrireRa.getSqllite().getContactos(PrireRa.v_chatprivados,false, false));
		}

		TextView tnombre = (TextView)findViewById(R.id.tnombre);
		TextView titulo = (TextView)findViewById(R.id.titulo);
		ename = ((EditText)findViewById(R.id.ename));
		// Hides the label and shows the editable name field with a hint in its place.
		tnombre.setVisibility(TextView.GONE);
		ename.setVisibility(EditText.VISIBLE);
		ename.setHint(getResources().getString(R.string.Nombredelchatdegrupo));

		badd = (Button)findViewById(R.id.badd);

		if (PrireRa.typeAvenirReg == null)
			PrireRa.typeAvenirReg  =  Typeface.createFromAsset(getAssets(), "Avenir_Regular.ttf");
		ename.setTypeface( PrireRa.typeAvenirReg);
		badd.setTypeface( PrireRa.typeAvenirReg);
		titulo.setTypeface( PrireRa.typeAvenirReg);
		// The button starts disabled because the name field starts empty.
		activaBoton();
		ename.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputes on each edit, so clearing the name disables the button.
				activaBoton();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});


		badd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable texto = ename.getText();
				// An empty or blank name shows a toast and creates nothing.
				if ((texto!=null) && (texto.toString().trim().length()==0)){
					Comunes.showCustomToast(
							MucCreate.this,
							R.drawable.icn_not_allowed,
							MucCreate.this.getString(R.string.Indiqueelnombredelmuc),
							Toast.LENGTH_SHORT);
				}else if ((PrireRa.connected!=null) && (!PrireRa.connected)){
			        	Comunes.showCustomToast(
			    				MucCreate.this,
			    				R.drawable.icn_not_allowed,
			    				MucCreate.this.getString(R.string.Noestaconectadoalservidorverifiquesuconexion),
			    				Toast.LENGTH_SHORT);
				}else{
				     // A new random room id, a 36-character UUID string, used both for the
				     // occupants and for the chat itself.
				     String salaId = UUID.randomUUID().toString();

					try{						
						// Occupants are stored under salaId before creaMultiuserChat is called
						// with the same id. Ticked contacts hidden by the search count too.
						for(Contacto c:contactosAdapter.getAllItems()){
							if (c.getSeleccionado()){
								PrireRa.getSqllite().addOcupante(new Ocupante(salaId,c.getContactId()));
							}
						}
						// The name is passed trimmed, e.g. a typed name with spaces around Team
						// becomes Team.
						Comunes.creaMultiuserChat(texto.toString().trim(), salaId, PrireRa.getUsuario(MucCreate.this).getUsrId(), MucCreate.this, mHandler);
						// Closes only when nothing threw; on failure the error is logged and
						// occupants already stored stay stored.
						finish();
					}catch(Exception e){
						Log.e("MucCreate", "",e);
					}
				}			
            }

		});
			
		ListView lcontacts = (ListView) findViewById(R.id.lcontacts);
		lcontacts.setAdapter(contactosAdapter);
	}



	/**
	 * Enables the button only when the name is non-empty and at least one contact is ticked.
	 */
	private void activaBoton(){
		badd.setEnabled(false);
		// The length is checked untrimmed, so a name of only spaces enables the button; the click
		// handler then rejects it with a toast.
		if (ename.getText().toString().length()!=0){
			for(Contacto c:contactosAdapter.getAllItems()){
				if (c.getSeleccionado()){
					badd.setEnabled(true);
					break;
				}
			}
		}
	}

	private void initActionBar(){

		// Hides the progress spinner and shows a titled bar with an up arrow, a transparent logo
		// and no custom view.
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setTitle(R.string.Crearungrupo);
		getSupportActionBar().setLogo(R.color.transparente);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setNavigationMode(0);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
	}
	
	public boolean onQueryTextSubmit(String query) {
		// Filtering runs asynchronously; the rows refresh when publishResults fires.
		contactosAdapter.getFilter().filter(query); 
		// Returning false leaves the SearchView to its default handling.
		return false;
	}

	public boolean onQueryTextChange(String newText) {
		// Filters on every keystroke, not only on submit.
		return onQueryTextSubmit(newText);
	}

	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
		   getMenuInflater().inflate(R.menu.muc_create_m, menu);
	       MenuItem searchItem = menu.findItem(R.id.action_search);
	       // The listener is attached here, so search only works once the options menu has been
	       // built.
	       mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	       mSearchView.setOnQueryTextListener(this);
	       return super.onCreateOptionsMenu(menu);
     }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen without creating anything; other items are left
		// unhandled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}



	/**
	 * Case-insensitive name filter that matches anywhere in the name, e.g. query an keeps both
	 * Juan and Ana. performFiltering runs off the UI thread and publishResults on it, so mLock
	 * guards the shared list.
	 */
	public class ContactosFilter extends Filter {


		private final Object mLock = new Object();

		List <Contacto> listaOriginal = new ArrayList<Contacto>();
		ContactosAdapter adapterOriginal;

		public ContactosFilter(ContactosAdapter elAdapter) {
			adapterOriginal = elAdapter;

			// The adapter's filter field is still null during this call, so this gets a new list
			// of the current rows; afterwards getAllItems returns this list.
			listaOriginal = elAdapter.getAllItems();

		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			Log.i("ContactosFilter", "LLAMO AL FILTRO  -> " + prefix.toString());
			FilterResults results = new FilterResults();

			// An empty query hands back the full list, restoring every row.
			if (prefix == null || prefix.length() == 0) {
				synchronized (mLock) {
					results.values = listaOriginal;
					results.count = listaOriginal.size();
				}
			} else {
				synchronized (mLock) {
					String prefixString = prefix.toString().toLowerCase();
					List <Contacto> listaFiltrada = new ArrayList<Contacto>();

					for (Contacto item : listaOriginal) {
						// Both sides are lower-cased so case is ignored.
						String itemName = item.getCtNombre().toString().toLowerCase();
						
						if (itemName.contains(prefixString)){
							listaFiltrada.add(item);
						}
						
					                                  
					}
					
					results.values = listaFiltrada;
					results.count = listaFiltrada.size();
				}
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			synchronized (mLock) {
				// Replaces the adapter contents with the matched Contacto objects, so ticks travel
				// with them.
				adapterOriginal.setAllItems((ArrayList<Contacto>) results.values);
				adapterOriginal.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adapter over Contacto objects; a tick lives on the object through setSeleccionado, not in
	 * the row view.
	 */
	public class ContactosAdapter extends ArrayAdapter<Contacto>{
		public ContactosFilter filter;
		
		
		public ContactosAdapter(Context context, int textViewResourceId, List <Contacto> listaContactos) {
			super(context,textViewResourceId,listaContactos);
		}

		public ContactosFilter getFilter() {
			// Created on the first search; from then on getAllItems returns the filter's full list
			// instead of the visible rows.
			if (filter == null) {
				filter = new ContactosFilter(this);
			}
			return filter;
		}

		/**
		 * Returns every contact, also those hidden by a search. The Contacto objects are shared.
		 * Ticks survive filtering because the same objects are added back.
		 */
		public List<Contacto> getAllItems(){
			if (filter != null) return filter.listaOriginal;
			List <Contacto> all = new ArrayList<Contacto>();
			for (int i=0;i<this.getCount();i++){
				all.add(this.getItem(i));
			}
			return all;
		}

		public void setAllItems(List <Contacto> listachat){
			// Clears and refills the adapter's list one item at a time.
			this.clear();
			for(Contacto contacto:listachat){
				this.add(contacto);
			}
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Reuses a recycled row when given one and inflates only when needed.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.muc_create_linea, null);
			}
			final Contacto o = this.getItem(position);
			if (o != null) {
				LinearLayout contactline = (LinearLayout) v.findViewById(R.id.contactline);
				// Both branches set white, so every row gets the same background.
				if (o.getCtPrivate()==1){
					contactline.setBackgroundResource(R.color.blanco);
				}else{
					contactline.setBackgroundResource(R.color.blanco);
				}
				final CheckBox cname = (CheckBox) v.findViewById(R.id.cname);					
				TextView tname = (TextView) v.findViewById(R.id.tname);
				tname.setTextColor(getResources().getColor(R.color._GrisOscuro));
				tname.setText(EmoticonUtil.getEmojiText(MucCreate.this, o.getCtNombre()));
				// A null flag shows as unticked.
				if ((o.getSeleccionado()!=null)  &&  (o.getSeleccionado()==true)){
					cname.setChecked(true);
				}else{
					cname.setChecked(false);
				}
				TextView tstate = (TextView) v.findViewById(R.id.tstate);
				// A null or empty status shows the default status string.
				if ((o.getCtMiestado() ==null) || (o.getCtMiestado().length() ==0)) {
					tstate.setText(getString(R.string.estadoDefault));
				}else{
					tstate.setText(o.getCtMiestado());
				}	
				ImageView iimage =(ImageView) v.findViewById(R.id.iimage);
				final LinearLayout lAvatar = (LinearLayout) v.findViewById(R.id.lavatar); 
				final TextView lAvatarText = (TextView) v.findViewById(R.id.lavatartext); 
				try{
					// Shows the stored image when present; otherwise a coloured box with the name,
					// coloured from the hash of the contact id.
					if (o.getCtImage()!=null){
						iimage.setImageBitmap(Comunes.getImageForList(o.getCtImage(),0));
						iimage.setVisibility(View.VISIBLE);
						lAvatar.setVisibility(View.GONE);
					}else{
						iimage.setVisibility(View.GONE);
						lAvatar.setVisibility(View.VISIBLE);
						lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(getContext(),o.getContactId().hashCode()));
						Comunes.generaContactoName(getContext(), lAvatarText, o.getCtNombre());
					}
				}catch(Exception e){
					iimage.setVisibility(View.GONE);
					lAvatar.setVisibility(View.VISIBLE);
					// If reading the image throws, the colour comes from getCtNum instead of the
					// id hash.
					lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(getContext(),o.getCtNum()));
					Comunes.generaContactoName(getContext(), lAvatarText, o.getCtNombre());
					Log.e("Error al leer la imagen del contacto", "es ", e);
				}
				final  LinearLayout contacbackground = (LinearLayout) v.findViewById(R.id.contacbackground);
				
				// Tapping anywhere on the row acts like tapping the checkbox, so both paths run
				// the handler below.
				contacbackground.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					  Log.e("Listview", "click");
					  cname.performClick();
					}
				});
				
			
				// Set again on every bind, so a recycled view acts on its current position. The
				// checkbox has already toggled when this runs, so isChecked gives the new state.
				cname.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Contacto o = getItem(position);
						if (cname.isChecked()){
							o.setSeleccionado(true);  
						}else
							o.setSeleccionado(false);  
						getItem(position).setSeleccionado(o.getSeleccionado());  
						// Rechecks the name and every contact so the create button follows the
						// tick just made.
						activaBoton();
					}
				});

			


			}
			return v;
		}
	}



}
