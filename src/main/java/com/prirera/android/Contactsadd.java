/*
 * Screen for adding a contact by a search text. GetContactos sends the text to the server on a
 * background Buscacontactos task. When a contact comes back that is not already in the local
 * SQLite store, the user confirms either through a simple alert or, when getcExtraInfo() is 1,
 * through a two-step dialog that asks for a mobile carrier and acceptance of the terms. Confirming
 * stores the contact, broadcasts "Contactsadd", starts RegistraHID with the contact's PIN and
 * carrier (empty on the simple path) and closes the screen.
 */
package com.prirera.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.prirera.android.custom.CustomProject;
import com.prirera.android.datos.Contacto;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.Connector;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.MyLog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;

public class Contactsadd extends HushHushActivity{
	
	/**
	 * Looked up again on every search in GetContactos.
	 */
	EditText esearch;
	ProgressDialog dialog;
	/**
	 * Result of the last search, set in Buscacontactos.onPostExecute and read by the confirm
	 * button's listener.
	 */
	Contacto contacto;
	/**
	 * These three fields are assigned only in showDialogContest, and enableSendButton reads all of
	 * them, so it may only run once that dialog has been built.
	 */
	private Button bSend;
	private CheckBox cAccept;
	private EditText contest_l2_carrier;
	/**
	 * Carrier text taken from the dialog when Send is pressed and passed on to RegistraHID.
	 */
	private String operador = "";
	
    public void onCreate(Bundle savedInstanceState){
        
      super.onCreate(savedInstanceState);
      setContentView(R.layout.contactsadd);
      initActionBar();
      
      // The font is loaded once into a static field and reused while that field stays set,
      // including by showDialogContest.
      if(PrireRa.typeAvenirReg==null) PrireRa.typeAvenirReg = Typeface.createFromAsset(getAssets(), "Avenir_Regular.ttf");
  	
      Button badd = (Button) findViewById(R.id.badd);
      Button binvite = (Button) findViewById(R.id.binvite);
		
      //Tipografías
      badd.setTypeface(PrireRa.typeAvenirReg);
      binvite.setTypeface(PrireRa.typeAvenirReg);
      
      binvite.setOnClickListener(new View.OnClickListener() {
    
    
        public void onClick(View v) {
          Intent intent=new Intent(Contactsadd.this, InviteFriends.class);
          startActivity(intent);
        }        
      });    
   
      badd.setOnClickListener(new View.OnClickListener() {
    
        public void onClick(View v) {
        	GetContactos();
        }        
      });     
    } 
    
    private void initActionBar(){
		
		getSupportActionBar().setTitle(getString(R.string.Anadircontacto));
		getSupportActionBar().setLogo(R.color.transparente);
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            result = false;
	            break;
	    }
	    return result;
	}
    
    public void GetContactos() {
    	
      esearch=(EditText)findViewById(R.id.esearch);
      
      // An empty box shows a toast and starts nothing; otherwise the connection is checked first,
      // so no task is started offline.
      if (esearch.getText().length()==0){
    	  
    	  Comunes.showCustomToast(this, R.drawable.icn_not_allowed, getString( R.string.Especifiquelosdatosdebusqueda), 0);
            
      }else{
    	  if (Connector.checkInternetConnection(this))
        {
    		  // The search text is the single parameter; Buscacontactos reads it as txtSearch[0].
    		  ConcurrentAsyncTask.execute(new Buscacontactos(), esearch.getText().toString());
    	  
        }else{
        	Comunes.showCustomToast(this, R.drawable.icn_not_allowed, getString(R.string.Noestaconectadoalservidorverifiquesuconexion), 0);
        }  
    	  
      }
      
    }   
    
	@Override
	protected void onPause(){
		super.onPause();	
		MyLog.i( "***************contacts ON PAUSE","claveActivar"+Background.v_pref_ClaveActivar); 
		Chatlist.pidePassword =false;	
	}
	
	@Override
	protected void onRestart(){
		
		super.onRestart();
		
		MyLog.i( "***************Chat ON RESTART","claveActivar"+Background.v_pref_ClaveActivar);
		// The check runs only when the ClaveActivar preference is on and pidePassword is still
		// true. The flag is then set to true unconditionally, while onPause sets it back to false.
		if(Background.v_pref_ClaveActivar) {	
			if (Chatlist.pidePassword ) {
				PrireRa.verificaSeguridad(this);
			}
		   } 
		Chatlist.pidePassword =true;	
	}
	

	/**
	 * Returns the contact found for the text. It returns null both when nothing matches and when
	 * the call throws, so either case ends in the same "not found" toast.
	 */
	private class Buscacontactos extends AsyncTask<Object, Integer, Contacto> { 
	  
	    protected Contacto doInBackground(Object... txtSearch) {
	       Contacto encontrado = null;
	  
	       try {
	       	   // Parametros del thread
	           String v_texto = (String)txtSearch[0];
	           encontrado = JsonServiceAccessor.searchContacts(PrireRa.getUsuario(Contactsadd.this).getUsrId(), v_texto, Contactsadd.this);
	
	       } catch (Exception e) {
	    	 MyLog.printStackTrace(e);
	       }
	       return encontrado;
	    }
	    
	    protected void onPostExecute(Contacto encontrado) {	      		    		
	    	contacto=encontrado;
	    	if(contacto!=null){	    			    		
	    		// A contact whose id is already stored locally is not added again; the toast names
	    		// it instead.
	    		Contacto ctc = PrireRa.getSqllite().getContacto(contacto.getContactId());
	    		if (ctc == null){
	    			// Phone and mail are set to null before the contact is stored, so only the
	    			// other fields from the search reach the local store.
	    			contacto.setCtTlf(null);
	    			contacto.setCtMail(null);
	    			// Mostramos el dialog contest para el contacto
	    			if(contacto.getcExtraInfo()==1) {
	    				// Only an extra-info value of exactly 1 takes the carrier dialog; every
	    				// other value gets the plain confirmation.
	    				showDialogContest(contacto);
	    			} else {
	    				final MyAlertDialog myAlertDialog = new MyAlertDialog(Contactsadd.this);
	    	            String incluir = getResources().getString(R.string.IncluirContacto);
	    	            // MessageFormat fills {0} in the IncluirContacto text with the contact
	    	            // name. Single quotes in that text are MessageFormat escapes and must be
	    	            // doubled to appear.
	    	            MessageFormat mensaje = new MessageFormat(incluir);
	    	            myAlertDialog.setMessage(mensaje.format(new Object[] {contacto.getCtNombre()}));
	    	            myAlertDialog.setRightButton(getResources().getString(R.string.Ok),
	    	              new View.OnClickListener() {
	    	                public void onClick(View v) {
	    	                	// The contact is stored locally and the broadcast is sent, then
	    	                	// server registration starts with an empty carrier. The screen
	    	                	// closes without waiting for RegistraHID.
	    	                	PrireRa.getSqllite().addContacto(contacto, Contactsadd.this, false, false);
	    	                	Comunes.broadcastIntent("Contactsadd", Contactsadd.this);
	    	        	  		ConcurrentAsyncTask.execute(new RegistraHID(), contacto.getcPin(), "");
	    	                	myAlertDialog.dismiss();
	    	                	finish();
	    	                }    	
	    	            });
	    				myAlertDialog.show();
	    			}  	
	    		}else{
	    			Comunes.showCustomToast(Contactsadd.this, R.drawable.icn_not_allowed, getString(R.string.ContactoyaenHH)+": "+encontrado.getCtNombre(), 1);
	    		}
	    	}else{
	    		Comunes.showCustomToast(Contactsadd.this, R.drawable.icn_not_allowed, getString(R.string.Nosehanencontradocontactosconesascondiciones), 1);
	    	}
	    }
	}
	
	/**
	 * Builds the carrier dialog. Page contest_l1 shows the name and a Continue button; contest_l2
	 * holds the carrier spinner, a hidden carrier field, the terms checkbox and Send. Send starts
	 * disabled, and enableSendButton turns it on only while the box is checked and the carrier
	 * field is non-empty.
	 */
	private void showDialogContest(final Contacto contacto) {
		final Dialog aboutDialog= new Dialog(this,CustomProject.getIdProjectTheme());
		aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutDialog.setContentView(R.layout.dialog_contest);
		// Touches outside the dialog do not close it, so the user leaves through Send or the back
		// key.
		aboutDialog.setCanceledOnTouchOutside(false);
		final LinearLayout contest_l1 = (LinearLayout)aboutDialog.findViewById(R.id.contest_l1);
		final LinearLayout contest_l2 = (LinearLayout)aboutDialog.findViewById(R.id.contest_l2);
		TextView contest_l1_title = (TextView)aboutDialog.findViewById(R.id.contest_l1_title);
		TextView contest_l1_name = (TextView)aboutDialog.findViewById(R.id.contest_l1_name);
		TextView contest_l1_desc = (TextView)aboutDialog.findViewById(R.id.contest_l1_desc);
		TextView contest_l2_title = (TextView)aboutDialog.findViewById(R.id.contest_l2_title);
		// This field holds the carrier whether it was picked from the spinner or typed for the
		// last entry; Send reads only this field, never the spinner.
		contest_l2_carrier = (EditText)aboutDialog.findViewById(R.id.contest_l2_carrier);
		cAccept = (CheckBox)aboutDialog.findViewById(R.id.cAccept);
		TextView tAccept = (TextView)aboutDialog.findViewById(R.id.tAccept);
		Button bContinue = (Button)aboutDialog.findViewById(R.id.bContinue);
		bSend = (Button)aboutDialog.findViewById(R.id.bSend);
		bSend.setEnabled(false);
		Spinner spinner = (Spinner) aboutDialog.findViewById(R.id.carrier_selector);
		
		//Fonts
		if(PrireRa.typeAvenirReg==null) PrireRa.typeAvenirReg = Typeface.createFromAsset(getAssets(), "Avenir_Regular.ttf");
		contest_l1_title.setTypeface(PrireRa.typeAvenirReg);
		contest_l1_name.setTypeface(PrireRa.typeAvenirReg);
		contest_l1_desc.setTypeface(PrireRa.typeAvenirReg);
		contest_l2_title.setTypeface(PrireRa.typeAvenirReg);
		contest_l2_carrier.setTypeface(PrireRa.typeAvenirReg);
		bContinue.setTypeface(PrireRa.typeAvenirReg);
		bSend.setTypeface(PrireRa.typeAvenirReg);
		cAccept.setTypeface(PrireRa.typeAvenirReg);
		tAccept.setTypeface(PrireRa.typeAvenirReg);
		
		// the TextView Terminos Privacidad is underlined
		tAccept.setPaintFlags(tAccept.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Abrimos el enlace
				String url = PrireRa.url_eula;
				// Opens PrireRa.url_eula in whichever app handles ACTION_VIEW for that URI.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		//Valores por defecto
		contest_l1.setVisibility(LinearLayout.VISIBLE);
		contest_l2.setVisibility(LinearLayout.GONE);
		contest_l2_carrier.setVisibility(EditText.INVISIBLE);
		contest_l1_name.setText(contacto.getCtNombre().toUpperCase().trim());
		
		// Botón continuar (contest_l1)
		bContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Continue only swaps pages; the dialog stays open, and Send stays disabled until
				// the checks pass.
				contest_l1.setVisibility(LinearLayout.GONE);
				contest_l2.setVisibility(LinearLayout.VISIBLE);
			}
		});
		
		// Checkbox (contest_l2)
		cAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableSendButton();
			}
		});
		
		// Botón enviar (contest_l2)
		bSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The emptiness test repeats the enable rule, so a click with an empty carrier
				// does nothing.
				operador = contest_l2_carrier.getText().toString();
				if(operador != null && operador.length()!=0) {
					PrireRa.getSqllite().addContacto(contacto, Contactsadd.this, false, false);
		        	Comunes.broadcastIntent("Contactsadd", Contactsadd.this);
		        	// The carrier is the second task parameter, read as txtSearch[1] in
		        	// RegistraHID.
		        	ConcurrentAsyncTask.execute(new RegistraHID(), contacto.getcPin(), operador);
		        	aboutDialog.cancel();
		        	finish();
				}
			}
		});
		
		contest_l2_carrier.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit re-evaluates Send, including a setText call from the spinner
				// listener.
				enableSendButton();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
			});
		
		// the Spinner selector for mobile phone carrier is set
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This call sees the old field text, but setText below fires the text watcher,
				// which re-evaluates with the new text. Example: with the box checked and the
				// first entry chosen, the field holds that label and Send is enabled. Choosing the
				// last entry then clears the field, and Send turns off until something is typed.
				enableSendButton();
				String name = parent.getItemAtPosition(position).toString();	
				// Only the literal last entry "Otros" lets the user type a carrier; any other
				// entry copies its own label into the hidden field.
				if( name.equals("Otros") ) {
					contest_l2_carrier.setText("");
					contest_l2_carrier.setVisibility(EditText.VISIBLE);
					contest_l2_carrier.requestFocus();
					showKeyBoard(contest_l2_carrier);	
				} else {
					hideKeyBoard(contest_l2_carrier);
					contest_l2_carrier.setText(parent.getItemAtPosition(position).toString());
					contest_l2_carrier.setVisibility(EditText.INVISIBLE);
				}	
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				enableSendButton();
				hideKeyBoard(contest_l2_carrier);
				contest_l2_carrier.setText("");
				contest_l2_carrier.setVisibility(EditText.INVISIBLE);
			}
		});

		// List order is the display order, and the "Otros" entry must stay equal to the string
		// tested in onItemSelected.
		List<String> operadores = new ArrayList<String>();
		operadores.add("Movistar");
		operadores.add("Orange");
		operadores.add("Vodafone");
		operadores.add("Jazztel");
		operadores.add("Yoigo");
		operadores.add("40 Móvil");
		operadores.add("Amena");
		operadores.add("Bankinter");
		operadores.add("Blau");
		operadores.add("Cable móvil");
		operadores.add("Carrefour");
		operadores.add("Eroski Móvil");
		operadores.add("Euskaltel");
		operadores.add("Happy móvil");
		operadores.add("Hits Mobile");
		operadores.add("Lebara");
		operadores.add("Lowi");
		operadores.add("Más móvil");
		operadores.add("Móvil directo");
		operadores.add("Ono");
		operadores.add("Pepe phone");
		operadores.add("Racc");
		operadores.add("Simyo");
		operadores.add("Tele cable");
		operadores.add("Tuenti");
		operadores.add("Viva Mobile");
		operadores.add("You mobile");
		operadores.add("Otros");
		 
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, operadores);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Setting the adapter makes the spinner select the first entry, so the hidden field starts
		// with that label rather than empty.
		spinner.setAdapter(dataAdapter);
		
		aboutDialog.show();
	}
	
	private void enableSendButton() {
		// Send is enabled only when the box is checked and the field has at least one character; a
		// checked box with an empty field leaves it disabled.
		if(cAccept.isChecked()) {
			if(contest_l2_carrier.getText().toString().length()>0) {
				bSend.setEnabled(true);
			}else {
				bSend.setEnabled(false);
			}
		}else {
			bSend.setEnabled(false);
		}
	}
	
	/**
	 * Parameters are the contact PIN and the carrier text, which is empty from the plain
	 * confirmation. Any exception gives null, and onPostExecute treats that like false: the only
	 * effect is a log line on success.
	 */
	private class RegistraHID extends AsyncTask<Object, Integer, Boolean> { 
	    protected Boolean doInBackground(Object... txtSearch) {
	       Boolean resultado = null;
	  
	       try {
	       	   // Parametros del thread
	           String v_texto = (String)txtSearch[0];
	           String v_operador = (String)txtSearch[1];
	           resultado = JsonServiceAccessor.registerContact(PrireRa.getUsuario(Contactsadd.this).getUsrId(), v_texto, Contactsadd.this, v_operador);
	       } catch (Exception e) {
	    	 MyLog.printStackTrace(e);
	       }
	       return resultado;
	    }
	    
	    protected void onPostExecute(Boolean encontrado) {	   
	    	// null when the registration failed
	    	if (Boolean.TRUE.equals(encontrado))
	    		Log.w("HID", "REGISTRADO");
	    }
	}
}
