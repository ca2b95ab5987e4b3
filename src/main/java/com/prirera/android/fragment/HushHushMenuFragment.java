/*
 * A side-menu fragment that handles no action itself: every button and clickable view passes its
 * tap to the host activity through HushHushMenuListener. onAttach casts the activity to that
 * interface. onCreateView inflates the layout and runs prepareInterface, which finds the views,
 * sets the font, wires the listeners and calls updateScreen. updateScreen reads the user and the
 * private-chat state from PrireRa statics to fill the name, status, avatar and secure-zone button.
 * The host can call updateScreen or updateAvatar again after those statics change, but only after
 * the view exists, since both use fields set in prepareInterface.
 */
package com.prirera.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirera.android.Comunes;
import com.prirera.android.PrireRa;
import com.prirera.android.R;
import com.prirera.android.utils.ImageUtil;
import com.prirera.android.utils.MyLog;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

public class HushHushMenuFragment extends Fragment {
	
	/**
	 * Set in onAttach and used by every click listener; it is never cleared here.
	 */
	private HushHushMenuListener mCallback;
	
	private TextView nameTextView;
	private TextView statusTextView;
	private ImageView photoImageView;
	private View editProfileClickableView;
	private View hidClickableView;
	private Button switchSecureZoneButton;
	private Button createGroupButton;
	private Button addContactsButton;
	private Button cipherFilesButton;
	private Button syncContactsButton;
	private Button settingsButton;
	private Button findUsButton;
	
	private View mView;
	
	/**
	 * Each menu entry maps to one method. menuEditProfile is reached from both the edit view and
	 * the photo.
	 */
	public interface HushHushMenuListener {
		public void menuSwitchSecureZone();
		public void menuCreateGroup();
		public void menuAddContacts();
		public void menuCipherFiles();
		public void menuSyncContacts();
		public void menuSettings();
		public void menuFindUs();
		public void menuEditProfile();
		public void menuHiD();
	}
	
	@Override
	public void onAttach(Activity activity){
		 // A host without the interface fails at attach with a message naming the activity, not at
		 // the first tap. The cast runs before super.onAttach.
		 try {
			 mCallback = (HushHushMenuListener) activity;
	        } catch (ClassCastException e) {
	            throw new RuntimeException(activity + " must implement HushHushMenuListener!");
	        }
		 super.onAttach(activity);
	}
	
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment system adds it.
        mView = inflater.inflate(R.layout.fragment_hushhush_menu, container, false);
        prepareInterface();
        return mView;
    }

    /**
     * The only place the view fields are set, so it must run after mView is inflated. Until then
     * updateScreen and updateAvatar would find null views.
     */
    private void prepareInterface(){
    	nameTextView = (TextView)mView.findViewById(R.id.menu_name_textview);
    	statusTextView = (TextView)mView.findViewById(R.id.menu_status_textview);
    	photoImageView = (ImageView)mView.findViewById(R.id.menu_logo_imageview);
    	switchSecureZoneButton = (Button)mView.findViewById(R.id.menu_switch_secure_zone_button);
    	createGroupButton = (Button)mView.findViewById(R.id.menu_create_group_button);
    	addContactsButton = (Button)mView.findViewById(R.id.menu_add_contact_button);
    	cipherFilesButton = (Button)mView.findViewById(R.id.menu_cipher_files_button);
    	syncContactsButton = (Button)mView.findViewById(R.id.menu_sync_contacts_button);
    	settingsButton = (Button)mView.findViewById(R.id.menu_settings_button);
    	findUsButton = (Button)mView.findViewById(R.id.menu_find_us_button);
    	editProfileClickableView = mView.findViewById(R.id.menu_edit_imageview);
    	hidClickableView = mView.findViewById(R.id.menu_hid_imageview);
    	
    	nameTextView.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	statusTextView.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	
    	switchSecureZoneButton.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	createGroupButton.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	addContactsButton.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	cipherFilesButton.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	syncContactsButton.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	settingsButton.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	findUsButton.setTypeface(PrireRa.getAvenirReg(getActivity()));
    	
    	// Each listener only forwards to mCallback; what the tap does is up to the host activity.
    	switchSecureZoneButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuSwitchSecureZone();
    			
    		}
    	});
    	
    	createGroupButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuCreateGroup();
    		}
    	});
    	
    	addContactsButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuAddContacts();
    		}
    	});
    	

    	cipherFilesButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuCipherFiles();
    		}
    	});
    	
    	syncContactsButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuSyncContacts();
    		}
    	});
    	
    	settingsButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuSettings();
    		}
    	});
    	
    	findUsButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuFindUs();
    		}
    	});
    	
    	
    	
    	
    	editProfileClickableView.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuEditProfile();
    		}
    	});
    	
    	hidClickableView.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuHiD();
    		}
    	});
    	
    	// A tap on the photo opens profile editing, just like the edit view.
    	photoImageView.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mCallback.menuEditProfile();
    		}
    		
    	});
    	
    	
    	// Runs last, once every view is found and styled.
    	updateScreen();
    }
    
    /**
     * Actualiza los datos de la Interfaz
     */
    public void updateScreen() {
    	// With no user loaded, nothing is changed and the views keep their layout defaults,
    	// including the secure-zone button.
    	if( null!= PrireRa.v_usuario){
		
			nameTextView.setText(PrireRa.v_usuario.getUsrLogin());
			// A null or empty status shows the default status string.
			if(null!=PrireRa.v_usuario.getUsrMiestado() && PrireRa.v_usuario.getUsrMiestado().length()!=0) statusTextView.setText(PrireRa.v_usuario.getUsrMiestado()); else statusTextView.setText(getString(R.string.estadoDefault));
			
			
			updateAvatar();
	
			// When v_chatprivados is true, the button shows the deactivate text with selected
			// colours and icon. Otherwise it shows the activate text with the normal style. Each
			// call sets text, colour, background and icon together so no style from the other
			// state is left behind.
			if(PrireRa.v_chatprivados){
				switchSecureZoneButton.setText(R.string.menu_deactivate_secure_zone);
				switchSecureZoneButton.setTextColor(getResources().getColor(R.color.blanco));
				switchSecureZoneButton.setBackgroundResource(R.drawable.background_drawer_selected_selector);
				switchSecureZoneButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_secure_drawer_selected,0,0,0);
			}else{
				switchSecureZoneButton.setText(R.string.menu_activate_secure_zone);
				switchSecureZoneButton.setTextColor(getResources().getColor(R.color._Gris4a));
				switchSecureZoneButton.setBackgroundResource(R.drawable.background_drawer_selector);
				switchSecureZoneButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_secure_drawer,0,0,0);
			}
		}
    }
    
    /**
     * Any exception, including a null user or a failed image load, is logged and replaced by the
     * default avatar. This keeps a direct call from crashing the menu. With a photo, the loaded
     * bitmap is drawn with rounded corners, using its own width as the second argument.
     */
    public void updateAvatar(){
    	try {
			if(null != PrireRa.v_usuario.getUsrFoto()) {
				final Bitmap myBitmap = Comunes.getImageForList(PrireRa.v_usuario.getUsrFoto(), 0);
				photoImageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(myBitmap, myBitmap.getWidth()));
			}else{
				photoImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
			photoImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
		}
    }
}
