/*
 * Settings screen built from the preferences XML resource. Two entries set
 * PrireRa.password_option_change_password to 2 or 3 and then open ChangePassword, and the
 * account-deletion entry launches DeleteUser through its intent. onStart closes the screen when no
 * user is loaded. onDestroy reloads the preferences and reports presence, then either stores a
 * ciphered password hash under "ClaveEntrar" or removes it, depending on
 * Background.v_pref_RecordarClave.
 */
package com.prirera.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import com.prirera.android.cifer.HHCifrador;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.PreferenceScreen;

public class Configuracion extends PreferenceActivity{
	/**
	 * Static, so every instance shares one handler, which onDestroy hands to
	 * Comunes.enviaPresenciaVisible.
	 */
	private static Handler mHandler=new Handler();
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);	
		Preference preferencia = findPreference("AccountDelete");
        preferencia.setIntent(new Intent(getApplicationContext(), DeleteUser.class));
        
        CheckBoxPreference RecordarClave=( CheckBoxPreference) getPreferenceManager().findPreference("RecordarClave");
        
        PreferenceScreen changePassword=(PreferenceScreen) getPreferenceManager().findPreference("ChangePassword");
		changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{		      
			public boolean onPreferenceClick(Preference prf) 
			{		  
				// The static option (2 here, 3 for the secure-password entry) is written before
				// startActivity, because the intent itself carries no extra telling ChangePassword
				// which mode to use.
				PrireRa.password_option_change_password=2;
				Intent intent=new Intent(Configuracion.this, ChangePassword.class);
				startActivity(intent);
				return true;
			}	
		});
		
		PreferenceScreen ChangeSecurePassword=(PreferenceScreen) getPreferenceManager().findPreference("ChangeSecurePassword");
		ChangeSecurePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{		      
			public boolean onPreferenceClick(Preference prf) 
			{		  
				PrireRa.password_option_change_password=3;
				Intent intent=new Intent(Configuracion.this, ChangePassword.class);
				startActivity(intent);
				return true;
			}	
		});
        
        RecordarClave.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference prf,Object cambio) 
			{
				if(cambio instanceof Boolean)
				{
					Boolean boolVal = (Boolean) cambio;
					if(boolVal)
					{
					}
				}
				// Returning true accepts every change, so the checkbox value is always saved.
				return true;
			}
		});
        
		initActionBar();
	}
	
	private void initActionBar(){
		
		getSupportActionBar().setTitle(getString(R.string.Configuracion));
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	        // The up arrow enabled in initActionBar closes the screen; any other item returns
	        // false so default handling continues.
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            result = false;
	            break;
	    }
	    return result;
	}
    
    @Override
    protected void onStart(){    
    	
    	super.onStart();
    	// With no user loaded, for example after DeleteUser sets PrireRa.v_usuario to null, the
    	// screen closes itself.
    	if(PrireRa.v_usuario==null){
			finish(); 
		}
    	
    }

    public void onDestroy() {
    	// Runs before the RecordarClave test below, which reads Background.v_pref_RecordarClave
    	// rather than the preference itself.
    	Background.leePreferencias(Configuracion.this);
    	
      Comunes.enviaPresenciaVisible(Configuracion.this,mHandler);
      
    	try{
	    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	 SharedPreferences.Editor editor = prefs.edit();
    	      if(Background.v_pref_RecordarClave){
    	    	  Log.i("PPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPut sttring"," ondestroy");
    	         // The stored value is PrireRa.v_userPassword passed through
    	         // HHCifrador.cifraPasswordHash together with the Android id; putString with null
    	         // in the other branch removes the key.
    	         editor.putString("ClaveEntrar", HHCifrador.cifraPasswordHash(PrireRa.v_userPassword, PrireRa.getAndroidId(this)));
    	      }else{
    	         editor.putString("ClaveEntrar", null);
    	      }
    	      editor.commit();
    	}catch (Exception e) {
   		 	// Any failure, including one from the cipher, is only logged, and super.onDestroy
   		 	// still runs.
   		 	Log.e("Configuracion","",e);	
   	 	}
    	    
      super.onDestroy();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	Log.i( "***************Configuracion ON PAUSE","claveActivar"+Background.v_pref_ClaveActivar); 
    	// Cleared on every pause; Contactsadd.onRestart shows how this flag gates the security
    	// check.
    	Chatlist.pidePassword =false;
    }
}
