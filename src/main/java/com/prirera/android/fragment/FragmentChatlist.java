/*
 * A list fragment that shows the user's chats. An AsynChro loader under ID 10 loads the data in
 * the background, and a ChatlistAdapter shows it. inicializaLoader runs from onActivityCreated and
 * from recargaLoader: it binds the adapter and an empty view, then starts or restarts the loader.
 * onLoadFinished hands the loaded list to the adapter and to its filter, then applies the stored
 * query again. A long click stores the contact in contactoLongClick and opens the context menu,
 * whose items depend on that contact; the chosen item goes to the Chatlist activity.
 */
package com.prirera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirera.android.Chatlist;
import com.prirera.android.PrireRa;
import com.prirera.android.R;
import com.prirera.android.datos.Contacto;
import com.prirera.android.utils.MyLog;

import java.util.ArrayList;

import org.holoeverywhere.app.ListFragment;

public class FragmentChatlist extends ListFragment implements
		LoaderManager.LoaderCallbacks<DataHandler> {

	/**
	 * Loader ID within the activity's support LoaderManager. FragmentContactos uses the same
	 * manager with ID 20, so the two IDs must stay different.
	 */
	public static final int ID = 10;
	public ChatlistAdapter chatlistAdapter;

	/**
	 * Starts null. inicializaLoader creates it empty so the adapter has data before the first
	 * load. Loaded data then reaches the adapter through setListaItems.
	 */
	private ArrayList<Contacto> listaContactosActivity = null;

	public LoaderManager loaderManager;

	/**
	 * Last query passed to the filter; null means no filter has been applied yet.
	 */
	private String filterQuery = null;
	/**
	 * Set on each long click and read by onCreateContextMenu and onContextItemSelected. It is not
	 * cleared afterwards, so it holds the last contact pressed.
	 */
	private Contacto contactoLongClick;
	private TextView emptyLabel1;
	private TextView emptyLabel2;
	private ImageView emptyLogo;

	public FragmentChatlist() {
	}

	/**
	 * Always refreshes the adapter, but filters only when the query is non-null and differs from
	 * the stored one. Calling with "an" twice filters once. Null keeps the previous query. An
	 * empty string differs from null, so it is stored and filtered.
	 */
	public void filtraLoader(String bFilter) {
		if (chatlistAdapter != null) {
			chatlistAdapter.notifyDataSetChanged();
		}

		if (bFilter != null && !bFilter.equals(filterQuery)) {
			filterQuery = bFilter;
			if (chatlistAdapter != null)
				chatlistAdapter.getFilter().filter(filterQuery);
		}
	}

	public void recargaLoader() {
		inicializaLoader();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The retained instance keeps chatlistAdapter, filterQuery and loaderManager across
		// activity recreation. This is why the adapter check below compares its context with the
		// new activity.
		setRetainInstance(true);
		inicializaLoader();
		// Needed for showContextMenu in the long-click listener to open a menu.
		registerForContextMenu(this.getListView());
	}

	private void inicializaLoader() {
		if (null == listaContactosActivity) {
			listaContactosActivity = new ArrayList<Contacto>();
		}

		FragmentActivity mActivity = getActivity();
		// The adapter is built once per activity, and only while attached. With no activity, no
		// adapter is set and the list stays unbound until a later call.
		if ((chatlistAdapter == null || chatlistAdapter.getContext() != mActivity) && mActivity != null) {
			chatlistAdapter = new ChatlistAdapter(getActivity(),
					R.layout.chatlist_line, listaContactosActivity,
					new ChatlistAdapter.ChatlistListener() {

						@Override
						public void onChatSelected(Contacto item) {
							// The host must be a Chatlist; any other activity throws
							// ClassCastException here.
							Chatlist mActivity = (Chatlist) getActivity();
							mActivity.ListItemClick(item);
						}
						@Override
						public void onContactLongSelected(Contacto item) {
							contactoLongClick = item;
							// contactoLongClick is stored first so that onCreateContextMenu, run
							// by this call, sees the contact just pressed.
							getListView().showContextMenu();
						}
					});
		}

		if (chatlistAdapter != null) {
			setListAdapter(chatlistAdapter);
			getListView().setEmptyView(generateEmptyView());
		}

		// The manager is fetched once from the first attached activity and kept after that.
		if (loaderManager == null && mActivity != null)
			loaderManager = mActivity.getSupportLoaderManager();

		if (loaderManager != null) {
			// The first call creates the loader. Later calls restart it, so onCreateLoader builds
			// a new AsynChro and recargaLoader always triggers a fresh load.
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		this.getMenuInflater().inflate(R.menu.chatlist_context, menu);

		// A contact whose getCtPrivate() is 1 shows item 1 and hides item 0; otherwise item 0
		// shows. With no stored contact, item 0 shows. The menu resource must hold at least five
		// items.
		if (null != contactoLongClick
				&& contactoLongClick.getCtPrivate().intValue() == 1) {
			menu.getItem(1).setVisible(true);
			menu.getItem(0).setVisible(false);
		} else {
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(false);
		}

		// In this list item 2 is shown and item 3 hidden; FragmentContactos does the opposite.
		menu.getItem(2).setVisible(true);
		menu.getItem(3).setVisible(false);

		// Item 4 shows only for a contact that is not a group chat and has a non-empty phone
		// number.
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
		boolean result = false;
		// With no long-clicked contact the item is left unhandled and false is returned.
		if (null != contactoLongClick) {
			Chatlist mActivity = (Chatlist) getActivity();
			result = mActivity.doContextItemSelected(item, this.getActivity(),
					contactoLongClick);
		}
		return result;
	}

	@Override
	public Loader<DataHandler> onCreateLoader(int id, Bundle bundle) {
		// forceLoad starts loading as soon as the loader is built.
		AsynChro mAsynChro = new AsynChro(getActivity(), ID);
		mAsynChro.forceLoad();
		return mAsynChro;
	}

	@Override
	public void onLoadFinished(Loader<DataHandler> loader, DataHandler data) {
		// The same list becomes both the displayed items and the filter's original list, so later
		// filters narrow the full load. An empty or null query is not applied again.
		chatlistAdapter.setListaItems(data.getData());
		chatlistAdapter.getFilter().setListaOriginal(data.getData());
		if (filterQuery != null && filterQuery.length() > 0)
			chatlistAdapter.getFilter().filter(filterQuery);
	}

	@Override
	public void onLoaderReset(Loader<DataHandler> loader) {

	}

	private View generateEmptyView() {
		// The view is inflated and added only when the fragment's layout does not already contain
		// it. It goes in at index 0 of the list's parent so it sits with the list.
		View emptyView = getView().findViewById(R.id.chatlist_empty_view);

		if (emptyView == null) // Empty view haven't create before in xml
		{
			emptyView = getLayoutInflater().inflate(
					R.layout.view_chatlist_empty, null);
			// add the empty view to your listview parent layout manually
			((ViewGroup) getListView().getParent()).addView(emptyView,0);
			emptyLabel1 = (TextView) emptyView
					.findViewById(R.id.chatlist_empty_label_title);
			emptyLabel2 = (TextView) emptyView
					.findViewById(R.id.chatlist_empty_label_desc);
			emptyLogo = (ImageView) emptyView
					.findViewById(R.id.chatlist_empty_imageview);
			emptyLabel1.setTypeface(PrireRa.getAvenirReg(getActivity()));
			emptyLabel2.setTypeface(PrireRa.getAvenirReg(getActivity()));
		}
		return emptyView;
	}

}
