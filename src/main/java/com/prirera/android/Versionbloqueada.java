/*
 * Screen shown at a blocked version: it calls Comunes.setVersionBlockedSP on creation and offers
 * one button that wipes local state. The button resets preferences, closes and deletes the local
 * database, clears the stored password and closes the connection, then opens Register in a new
 * task. A first Back press is swallowed, so Back does not leave this screen.
 */
package com.prirera.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.prirera.android.service.Connector;

public class Versionbloqueada extends Activity {

	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Comunes.setVersionBlockedSP(this);
        setContentView(R.layout.versionbloqueada);

		
        android.widget.Button bregister = (android.widget.Button) findViewById(R.id.bregister);
        bregister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Variables de SharedPreferences a default
				Background.initPreferences (true, Versionbloqueada.this);
                
                // The database helper is closed before deleteDatabase so the file is not held
                // open; the result is only logged, and the flow continues either way.
                PrireRa.getSqllite().close();
				if (deleteDatabase("KOMUN")) {
					Log.i("ok","deleteDatabase(): database deleted.");
				} else {
					Log.i("ok","deleteDatabase(): database NOT deleted.");
				}
				// The refused session ends too: a new user gives its own PIN and logs in.
				PrireRa.v_userPassword = null;
				Connector.closeConenction();

                // finish is called before startActivity; the launch still works because the intent
                // takes this activity as its context.
                Versionbloqueada.this.finish();
                
                Intent intent = new Intent(Versionbloqueada.this, Register.class);
                // CLEAR_TASK makes Register the only screen of the task, so earlier screens are dropped.
                intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity (intent);
		}});        
        
		if (PrireRa.typeAvenirReg == null)
			PrireRa.typeAvenirReg = Typeface.createFromAsset(this.getAssets(), "Avenir_Regular.ttf");
		
		TextView titulo = (TextView) findViewById (R.id.titulo);
		titulo.setTypeface (PrireRa.typeAvenirReg);
	}

	
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Skipping super for a first Back press keeps the default Back handling from starting, so
        // the screen stays; repeats and other keys go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	return false;
        }
        return super.onKeyDown (keyCode, event);
    }
}
