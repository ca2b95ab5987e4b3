/*
 * Lets the user tick contacts from the local store who are not yet affiliates of the open group
 * chat, then makes each ticked one an affiliate and posts a text message to the group naming them.
 * onCreate builds a static ContactosAdapter once. The rows, the search filter and the add button
 * all read and write the same Contacto objects, whose selected flag is the only record of a tick.
 * ContactosFilter keeps its own list of every contact, so a search can narrow the visible rows and
 * an empty search can bring them all back. activaBoton runs again after each tick to keep the
 * button in step.
 */
package com.prirera.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.service.EmoticonUtil;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.jivesoftware.smack.packet.Message;

/**
 * Screen for adding contacts to the current group chat (PrireRa.v_usuariochat). The list holds
 * only contacts that are not yet affiliates. Ticked contacts become affiliates, and a control
 * message naming them is posted to the group.
 */
public class MucAddContact extends Activity implements SearchView.OnQueryTextListener{

	/**
	 * Static, so it lasts across onCreate calls; onDestroy nulls it so the next opening reloads
	 * contacts and affiliates.
	 */
	public static ContactosAdapter contactosAdapter = null;
	/**
	 * Backing list handed to the adapter; the adapter's clear and add calls, driven by the filter,
	 * change it in place.
	 */
	List <Contacto> contactoslocales;
	/**
	 * Handler bound to the thread that loads the class, passed on to enviaMensajeNuevo.
	 */
	protected static Handler mHandler = new Handler();
	private Button badd;
    private SearchView mSearchView;
    
	@Override
	public void onDestroy() {
		contactosAdapter = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muc_add_contact);
		initActionBar();
		// While the static adapter is still set, the load is skipped and existing rows and ticks
		// are reused.
		if (contactosAdapter==null){
			// Only contacts that are not yet affiliated with the group
			contactoslocales = new ArrayList<Contacto>();
			List <Contacto> contactostemp = PrireRa.getSqllite().getContactos(PrireRa.v_chatprivados,false, false)	;
			List <Contacto> affiliates = MUCHack.getAffiliates(this);
			for (Contacto c:contactostemp){
				// Matches a stored contact to an affiliate through Contacto equality; with no
				// affiliates every contact is listed.
				if (!affiliates.contains(c))
					contactoslocales.add(c);
			}
			contactosAdapter = new ContactosAdapter(this, R.layout.muc_create_linea, contactoslocales);
		}
		
		TextView tgroupName = (TextView)findViewById(R.id.groupName);
		TextView titulo = (TextView)findViewById(R.id.titulo);
		tgroupName.setText(PrireRa.v_usuariochat.getCtNombre());
		badd = (Button)findViewById(R.id.badd);

		if (PrireRa.typeAvenirReg == null)
			PrireRa.typeAvenirReg  =  Typeface.createFromAsset(getAssets(), "Avenir_Regular.ttf");
		tgroupName.setTypeface( PrireRa.typeAvenirReg);
		titulo.setTypeface( PrireRa.typeAvenirReg);
		badd.setTypeface( PrireRa.typeAvenirReg);
		
		// Runs once here so the button starts disabled unless a reused adapter already holds a
		// tick.
		activaBoton();

		badd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			     // When offline only a toast is shown; nothing changes and the screen stays open.
			     if (!PrireRa.connected){
			    	Comunes.showCustomToast(
					MucAddContact.this,
					R.drawable.icn_not_allowed,
					MucAddContact.this.getString(R.string.Noestaconectadoalservidorverifiquesuconexion),
					Toast.LENGTH_SHORT);
			    	
			     }else{
					try{
						String v_invitados="";
						// Reads every item, also those hidden by a search.
						for(Contacto c:contactosAdapter.getAllItems()){
							if (c.getSeleccionado()){
								// Each affiliate is added as soon as it is found, so if a later
								// step throws, those already added stay added.
								MUCHack.addAffiliate(c.getContactId());
								// Joins names with a comma, e.g. ticked Ana and Luis give Ana,
								// Luis.
								if (v_invitados.length()>0)
									v_invitados+=", ";
								v_invitados+=c.getCtNombre().trim();
							}
						}

						//Mensaje de control para  el chat de grupo

						String msjString =
								PrireRa.getUsuario(MucAddContact.this).getUsrLogin().trim()
								+" "+ getResources().getString(R.string.haanadidoalgrupo1)+" "
								+v_invitados+" "
								+getResources().getString(R.string.haanadidoalgrupo2)+" "
								+PrireRa.v_usuariochat.getCtNombre().trim();

						// The text is the login, the first string, the joined names, the second
						// string and the group name, each separated by one space.
						Mensaje msj = Comunes.creaMensaje(msjString, Mensaje.TIPO_TEXTO, PrireRa.v_usuariochat);
						if (msj != null){
							Message msg = Comunes.creaXMPPMensaje(msj, PrireRa.v_usuariochat);
							if (msg != null){
								// Gives the stored message the packet id of the XMPP message, so
								// both carry the same id.
								msj.setMsjId(msg.getPacketID());
								Comunes.enviaMensajeNuevo(msg, msj, PrireRa.v_usuariochat, MucAddContact.this, mHandler);
							}
							// Closes once a message record exists, even when no XMPP packet could
							// be built and nothing was sent.
							finish();
						}

					}catch(Exception e){
						// A failure is only printed; the screen stays open with the ticks intact.
						e.printStackTrace();
					}
				}			
            }

		});
			
		ListView lcontacts = (ListView) findViewById(R.id.lcontacts);
		lcontacts.setAdapter(contactosAdapter);
	}



	/**
	 * Enables the button only while at least one contact is ticked.
	 */
	private void activaBoton(){
		badd.setEnabled(false);
		for(Contacto c:contactosAdapter.getAllItems()){
			if (c.getSeleccionado()){
				badd.setEnabled(true);
				break;
			}
		}
	}

	private void initActionBar(){

		// Hides the progress spinner and shows a titled bar with an up arrow, a transparent logo
		// and no custom view.
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setTitle(R.string.Anadircontactos);
		getSupportActionBar().setLogo(R.color.transparente);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setNavigationMode(0);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
	}

	public boolean onQueryTextSubmit(String query) {
		// Filtering runs asynchronously; the list refreshes when publishResults fires.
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
		// The up arrow closes the screen without adding anyone; other items are left unhandled.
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

		/**
		 * Created on the first search; from then on getAllItems returns the filter's full list
		 * instead of the visible rows.
		 */
		public ContactosFilter getFilter() {
			if (filter == null) {
				filter = new ContactosFilter(this);
			}
			return filter;
		}
		/**
		 * Returns every contact, also those hidden by a search. The Contacto objects are shared.
		 * Ticks set on them survive filtering because the same objects are added back.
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
			// Clears and refills the backing list one item at a time.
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
				final  LinearLayout contactline = (LinearLayout) v.findViewById(R.id.contactline);
				// A private value of 1 picks the secure-zone colour; any other value picks the
				// chat bar colour.
				if (o.getCtPrivate()==1){
					contactline.setBackgroundResource(R.color.zonasegura);
				}else{
					contactline.setBackgroundResource(R.color.barrachat);
				}
				final CheckBox cname = (CheckBox) v.findViewById(R.id.cname);
				TextView tname = (TextView) v.findViewById(R.id.tname);
				tname.setText(EmoticonUtil.getEmojiText(MucAddContact.this, o.getCtNombre()));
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
				   // checkbox has already toggled when this runs, so isChecked gives the new
				   // state.
				   cname.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Contacto o = getItem(position);
							if (cname.isChecked()){
								o.setSeleccionado(true);  
							}else
								o.setSeleccionado(false);  
							getItem(position).setSeleccionado(o.getSeleccionado());  
							// Rechecks every contact so the add button follows the tick just made.
							activaBoton();
						}
					});


			}
			return v;
		}
	}



}
