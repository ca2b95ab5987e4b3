/*
 * Confirmation screen for removing the account. The typed password is trimmed, hashed with
 * HHCifrador.hashPassword and compared with PrireRa.v_userPassword. On a match, DeleteUserTask
 * calls JsonServiceAccessor.doDeleteuserSecure behind a progress dialog that cannot be cancelled.
 * A "0" result clears the default preferences, deletes the "KOMUN" database, drops the session and
 * connection and closes the screen. Null and "ERROR:" results show toasts, and onStop cancels a
 * running task.
 */
package com.prirera.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.Connector;
import com.prirera.android.service.JsonServiceAccessor;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class DeleteUser extends Activity {
	private EditText password;
	/**
	 * Kept so that onStop can cancel the running task.
	 */
	private DeleteUserTask deleteUserTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.deleteuser);
		
		password = (EditText)findViewById(R.id.tpassword);		
		//Teclado autoabierto al iniciar
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested before showSoftInput so the keyboard opens on the password field as
		// the screen starts.
		password.requestFocus();
		imm.showSoftInput(password, 0);
		
		Button beliminar = (Button) findViewById(R.id.beliminar);
		
		beliminar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(password.length()==0){
    				Toast.makeText(DeleteUser.this,DeleteUser.this.getResources().getString(R.string.Introduzcasuclavedeacceso), Toast.LENGTH_LONG).show();
				}else{
					//Comprobamos que la pass del usaurio concuerda
					String spass;
					Editable epass = password.getText();
					if (epass==null){
						spass = "";
					}else{
						// Surrounding spaces are ignored here and in the request, because
						// doInBackground trims the field text again.
						spass = epass.toString().trim();
					}
					
					// Only a hash equal to the stored PrireRa.v_userPassword starts the
					// deletion.
					String thpass = HHCifrador.hashPassword(spass.getBytes());
					if (PrireRa.v_userPassword.equals(thpass)){
						//cargamos una pantalla de progrwso indicando que se intenta eliminar la cuenta
						deleteUserTask = new DeleteUserTask();
						// The task reads the password field itself in doInBackground rather than
						// using spass.
						ConcurrentAsyncTask.execute(deleteUserTask);
						
					}else{						
						Toast.makeText(DeleteUser.this,DeleteUser.this.getResources().getString(R.string.PasswordIncorrecta), Toast.LENGTH_LONG).show();
					}	
				}
			}
		});
		
		Button bregresar = (Button) findViewById(R.id.bregresar);
		
		bregresar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				finish();			
			}
		});
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Cancelling makes onCancelled run instead of onPostExecute, and onCancelled dismisses the
		// progress dialog and, if the server deleted the account, wipes the local data.
		if (deleteUserTask!=null && deleteUserTask.getStatus() == AsyncTask.Status.RUNNING){
            deleteUserTask.cancel(true);
        }
	}
	
	private class DeleteUserTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog pd = null;
		@Override
		protected void onPreExecute() {
			// The last two arguments make the dialog indeterminate and not cancelable, so the back
			// key cannot dismiss it while the request runs.
			pd = ProgressDialog.show(
					DeleteUser.this,
					DeleteUser.this.getResources().getString(R.string.Eliminarcuenta),
					DeleteUser.this.getResources().getString(R.string.ConectadoconHushHush),
					true, false);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Prefix and number are joined only when the number is non-blank, and then spaces are
			// removed: "+34" and "612 345 678" give "+34612345678". A blank number sends an empty
			// string.
			String telfCompleto = "";
			if(PrireRa.v_usuario.getUsrTlf().trim().length()>0)
	    		telfCompleto=(PrireRa.v_usuario.getTlfPref()+PrireRa.v_usuario.getUsrTlf()).replaceAll(" ","");
			
			return JsonServiceAccessor.doDeleteuserSecure(
				PrireRa.v_usuario.getUsrId(),
				password.getText().toString().trim(),
				telfCompleto,
				PrireRa.v_usuario.getUsrMail(),
				DeleteUser.this,
				true);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (pd != null) {
				pd.dismiss();
			}
			
			//hay error
			if(result==null){
				Toast.makeText(DeleteUser.this, 
						DeleteUser.this.getResources().getString(R.string.Nosehapodidoconectarconelservidor), Toast.LENGTH_LONG).show();
			}
			//no hay error
			else if("0".equals(result)){
				try{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DeleteUser.this);
					SharedPreferences.Editor e = preferences.edit();
				    e.clear();
				    e.commit();
				    // Preferences are re-initialised only after the cleared editor has been
				    // committed.
				    Background.initPreferences(true,DeleteUser.this);
				    // The helper from getSqllite is closed before the "KOMUN" database file is
				    // deleted; the result of deleteDatabase is only logged.
				    PrireRa.getSqllite().close();
					if(deleteDatabase("KOMUN")){
						Log.i("ok", "deleteDatabase(): database deleted.");
					}else{
						Log.i("ok", "deleteDatabase(): database NOT deleted.");
					}
					PrireRa.v_usuario = null;
					// The deleted account's session ends: a new user gives its own PIN and logs in.
					PrireRa.v_userPassword = null;
					Connector.closeConenction();
					finish();				
				}catch (Exception e) {
					// A failure part way leaves the screen open, with whatever was already wiped
					// staying wiped.
					Log.e("DeleteUser","",e);
				}
	    	}else if (result.startsWith("ERROR:")) {
	    		// A result that is not null, not "0" and not prefixed "ERROR:" shows nothing; the
	    		// progress dialog has already been dismissed.
	    		Toast.makeText(DeleteUser.this, DeleteUser.this.getResources().getString(R.string.Nohasidoposibledarbaja), Toast.LENGTH_LONG).show();
	    	}
		}
		
		@Override
		protected void onCancelled(String result) {
			if (pd!=null) pd.dismiss();
			// The account may be gone on the server already; then its local data goes too.
			if ("0".equals(result)) onPostExecute(result);
		}
	}

}
