/*
 * A contacts list whose adapter and backing list are shared through PrireRa statics. It loads data
 * with an AsynChro loader under ID 20 and binds to the host Chatlist. onAttach sets mActivity and
 * onViewCreated sets mListView, and inicializaLoader needs both, so it runs from onActivityCreated
 * and from recargaLoader. Each load refreshes the shared adapter and filter. Once per process, it
 * may also show a dialog that sends the user to InviteFriends when there are no contacts. Long
 * clicks, the context menu and filtering work as in the chat list, but the menu shows item 3
 * instead of item 2.
 */
package com.prirera.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirera.android.Chatlist;
import com.prirera.android.PrireRa;
import com.prirera.android.InviteFriends;
import com.prirera.android.MyAlertDialog;
import com.prirera.android.R;
import com.prirera.android.datos.Contacto;
import com.prirera.android.utils.MyLog;

import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;

/**
 * Contacts list backed by loader ID 20. Its adapter and backing list are static fields in
 * PrireRa, so they are shared by every instance and outlive this fragment.
 */
public class FragmentContactos extends ListFragment implements
		LoaderManager.LoaderCallbacks<DataHandler> {

	public static final int ID = 20;
	/**
	 * Set in onViewCreated. The context-menu registration, the empty view and the long-click
	 * listener all depend on it being set before inicializaLoader runs.
	 */
	private ListView mListView;
	private String filterQuery = null;
	private Contacto contactoLongClick;
	private TextView emptyLabel1;
	private TextView emptyLabel2;
	private ImageView emptyLogo;
	private Button emptyInviteButton;
	/**
	 * Refreshed on every attach. The cast requires the host to be a Chatlist.
	 */
	protected Chatlist mActivity; // convenience reference to parent activity

	public LoaderManager loaderManager;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = this.getListView();
	}

	@Override
	public void onAttach(Activity mActivity) {
		super.onAttach(mActivity);
		this.mActivity = (Chatlist) mActivity;
	}

	/**
	 * Always refreshes the shared adapter. The query is applied only when it is non-null and new,
	 * so a repeated query filters once.
	 */
	public void filtraLoader(String bFilter) {
		if (PrireRa.contactosAdapter != null) {
			PrireRa.contactosAdapter.notifyDataSetChanged();
		}
		if (bFilter != null && !bFilter.equals(filterQuery)) {
			filterQuery = bFilter;
			if (PrireRa.contactosAdapter != null)
				PrireRa.contactosAdapter.getFilter().filter(filterQuery);
		}
	}

	/**
	 * The refresh after the restart redraws the list with current data while the new load runs.
	 */
	public void recargaLoader() {
		inicializaLoader();
		if (PrireRa.contactosAdapter != null) {
			PrireRa.contactosAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained fragment keeps filterQuery, contactoLongClick and loaderManager across
		// recreation, while onAttach and onViewCreated replace mActivity and mListView.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		inicializaLoader();
		registerForContextMenu(mListView);
	}

	private void inicializaLoader() {
		if (null == PrireRa.listaContactosActivity) {
			PrireRa.listaContactosActivity = new ArrayList<Contacto>();
		}

		// The shared adapter is built again by each fragment that doesn't hold it (a new one, or one
		// whose adapter another Chatlist took over), so that its listener is bound to this
		// instance's mListView and contactoLongClick.
		if ((PrireRa.contactosAdapter == null || getListAdapter() != PrireRa.contactosAdapter) && mActivity != null) {
			PrireRa.contactosAdapter = new ContactosAdapter(
					getActivity(),
					R.layout.chatlist_line,
					PrireRa.listaContactosActivity,
					new ContactosAdapter.ContactsListener() {

						@Override
						public void onContactSelected(Contacto item) {
							mActivity.ListItemClick(item);
						}

						
						@Override
						public void onContactLongSelected(Contacto item) {
							// Exceptions from opening the menu are discarded, so the contact is
							// still stored even if no menu appears.
							try
							{
								contactoLongClick = item;
								mListView.showContextMenu();
							}
							catch(Exception e )
							{
								
							}
						}
						
					});

		}
		if (PrireRa.contactosAdapter != null) {
			// Binds the shared adapter and attaches the empty view whenever the adapter exists.
			setListAdapter(PrireRa.contactosAdapter);
			mListView.setEmptyView(generateEmptyView());
		}

		if (loaderManager == null && mActivity != null)
			loaderManager = mActivity.getSupportLoaderManager();

		if (loaderManager != null) {
			// Creates the loader on the first call and restarts it on later ones, so each reload
			// runs a new AsynChro.
			if (loaderManager.getLoader(ID) == null) {
				loaderManager.initLoader(ID, null, this);
			} else {
				loaderManager.restartLoader(ID, null, this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		this.getMenuInflater().inflate(R.menu.chatlist_context, menu);

		// Item 2 is hidden and item 3 shown here, the reverse of the chat list. Items 0, 1 and 4
		// follow the same private-contact and phone rules.
		menu.getItem(2).setVisible(false);
		if (null != contactoLongClick
				&& contactoLongClick.getCtPrivate().intValue() == 1) {
			menu.getItem(1).setVisible(true);
			menu.getItem(0).setVisible(false);
		} else {
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(false);
		}

		menu.getItem(2).setVisible(false);
		menu.getItem(3).setVisible(true);

		if (null != contactoLongClick
				&& !Contacto.DEVICE_TYPE_GROUPCHAT
						.equals(contactoLongClick.getCtdevicetype())
				&& contactoLongClick.getCtTlf() != null
				&& contactoLongClick.getCtTlf().length() > 0) {
			MyLog.i("MENU ", "LLamar a:" + contactoLongClick.getCtTlf());
			menu.getItem(4).setVisible(true);
		} else {
			menu.getItem(4).setVisible(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false with no long-clicked contact, or when the menu is the chat list's (the tab
		// on screen), leaving the item unhandled.
		return null!=contactoLongClick && getUserVisibleHint() ? mActivity.doContextItemSelected(item, this.getActivity(),
				contactoLongClick) : false;
	}

	@Override
	public Loader<DataHandler> onCreateLoader(int id, Bundle bundle) {
		// Uses the activity cached in onAttach as the loader's context.
		AsynChro mAsynChro = new AsynChro(mActivity, ID);
		mAsynChro.forceLoad();
		return mAsynChro;
	}

	@Override
	public void onLoadFinished(Loader<DataHandler> loader, DataHandler data) {
		// The loaded list becomes both the shown items and the filter's source, and any non-empty
		// stored query is applied again.
		PrireRa.contactosAdapter.setListaItems(data.getData());
		PrireRa.contactosAdapter.getFilter().setListaOriginal(data.getData());
		if (filterQuery != null && filterQuery.length() > 0)
			PrireRa.contactosAdapter.getFilter().filter(filterQuery);
		
		// Si no tiene contactos, se muestra mensaje para que invite a alguien.
		boolean SincronizacionInicial =PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("SincronizacionInicial", true);
		// The count comes from PrireRa.numContactos, not from the loaded list. The dialog also
		// needs no invite prompt shown yet and no contact sync running.
		if (  !PrireRa.haInvitado && !Chatlist.sincronizandoContactos && !SincronizacionInicial && PrireRa.numContactos == 0) {
			// Set before showing, so a later load in the same process does not open the dialog
			// again.
			PrireRa.haInvitado = true;
			final MyAlertDialog myAlertDialog = new MyAlertDialog(
					mActivity);
			myAlertDialog
					.setMessage(R.string.Sincontactos);
			myAlertDialog.setRightButton(getResources().getString(R.string.Ok),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clears the static Chatlist.pidePassword flag before starting
							// InviteFriends, then closes the dialog.
							Chatlist.pidePassword =false;
							Intent intent = new Intent(mActivity,
									InviteFriends.class);
							startActivity(intent);
							myAlertDialog.cancel();
						}
					});
			myAlertDialog.show();
		}

	}

	@Override
	public void onLoaderReset(Loader<DataHandler> loader) {

	}

	private View generateEmptyView() {
		// Reuses an empty view already in the layout; otherwise it inflates one and inserts it at
		// index 0 of the list's parent. It also wires an invite button to the activity's invite
		// dialog.
		View emptyView = getView().findViewById(R.id.contacts_empty_view);

		if (emptyView == null) // Empty view haven't create before in xml
		{
			emptyView = getLayoutInflater().inflate(
					R.layout.view_contacts_empty, null);
			// add the empty view to your listview parent layout manually
			((ViewGroup) mListView.getParent()).addView(emptyView,0);

			emptyLabel1 = (TextView) emptyView
					.findViewById(R.id.contacts_empty_label_title);
			emptyLabel2 = (TextView) emptyView
					.findViewById(R.id.contacts_empty_label_desc);
			emptyLogo = (ImageView) emptyView
					.findViewById(R.id.contacts_empty_imageview);
			emptyLabel1.setTypeface(PrireRa.getAvenirReg(mActivity));
			emptyLabel2.setTypeface(PrireRa.getAvenirReg(mActivity));
			emptyInviteButton = (Button) emptyView
					.findViewById(R.id.contacts_empty_invite_button);
			emptyInviteButton.setTypeface(PrireRa.getAvenirReg(mActivity));
			emptyInviteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mActivity.showInviteDialog();
				}
			});
		}
		return emptyView;
	}
}
