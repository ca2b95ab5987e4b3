/*
 * Screen where a newly registered user enters the verification code. A phone icon and number are
 * shown when the user has a phone; otherwise a mail icon and address are shown. onCreate builds
 * the views and, in the phone case, registers an SMS receiver. It also starts a 90-second
 * countdown that keeps Resend disabled until the countdown ends. Typing six or more characters
 * swaps Resend for Open, and Open runs VerifyUserTask, which on success stores the returned key
 * material encrypted with the user's password and moves to Chatlist. Back offers to cancel, which
 * runs DeleteUserTask; on success a Handler message opens Chatlist, and all tasks read the global
 * PrireRa.v_usuario.
 */
package com.prirera.android;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.datos.RegisterResponse;
import com.prirera.android.datos.Usuario;
import com.prirera.android.receiver.SmsReceiver;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.MyLog;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;

public class Verifier extends Activity {

	/**
	 * Code last taken from the field or from verificaCodigo; it is set on the UI thread and later
	 * read by the background part of VerifyUserTask.
	 */
	private static	String			codigoEnviar		= "";
	private 		EditText 		codigoSMS;
	/**
	 * Set to the current screen in onCreate; the static SMS start and stop helpers reach the
	 * activity through it, and it is public so outside code can call verificaCodigo.
	 */
	public	static	Verifier	instance			= null;
	private CircleProgress circle_progress;
	/**
	 * Countdown length in milliseconds; every use divides it by 1000, so 90000 gives a 90-second
	 * loop limit and a progress maximum of 90.
	 */
	private long 	TIEMPO_DE_ESPERA = 90000;
	private ReSendCodeTask reSendCodeTask;
	private Button	bOpen;
	private Button 	bResend;
	private WaitingTimerTask waitingTimerTask;


	/**
	 * Kept statically so paraServicioSMS unregisters the same object; it stays null for a user
	 * without a phone, and then nothing is unregistered.
	 */
	private 		static SmsReceiver mSMSreceiver = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verifier);

        // DeleteUserTask posts arg1 == 1 after the local users are removed; this screen then opens
        // Chatlist and closes. Any other arg1 is ignored.
        handlerRespuesta = new Handler() {
            public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {			// si se ha eliminado el usuario
					Intent intent = new Intent(Verifier.this, Chatlist.class);
					startActivity(intent);
					finish();
				}
            }
        };
        // Font is cached in a shared static and loaded only when no screen has loaded it yet.
        if (PrireRa.typeAvenirReg == null)
			PrireRa.typeAvenirReg = Typeface.createFromAsset(this.getAssets(), "Avenir_Regular.ttf");


		codigoSMS = (EditText) findViewById(R.id.codigoSMS);
		// Must be set before arrancaServicioSMS below, which registers the receiver through this
		// static reference.
		instance = this;

		LinearLayout	lBack					= (LinearLayout) findViewById(R.id.lBack);

		TextView 		tTextReg		= (TextView) findViewById(R.id.tTextReg);
		TextView 		tTitulo			= (TextView) findViewById(R.id.tTitulo);


		circle_progress = (CircleProgress) findViewById(R.id.circle_progress);
		bOpen			= (Button) findViewById(R.id.bOpen);
		bResend			= (Button) findViewById(R.id.bResend);

		ImageView 		iRegisterType		= (ImageView) findViewById(R.id.iRegisterType);

		tTextReg.setTypeface(PrireRa.typeAvenirReg);
		tTitulo.setTypeface(PrireRa.typeAvenirReg);
		codigoSMS.setTypeface(PrireRa.typeAvenirReg);
		bOpen.setTypeface(PrireRa.typeAvenirReg);
		bResend.setTypeface(PrireRa.typeAvenirReg);

		// Open appears only once six characters are typed, and Resend is enabled only when the
		// countdown finishes.
		bOpen.setVisibility(View.GONE);
		bResend.setEnabled(false);
		// hacemos saltar el evento al introducir el codigo. Cuando se llegue a 6 digitos ocultamos bResend
		// y mostramos bOpen
		codigoSMS.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				verificaEditText ();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		// Called before the fields of PrireRa.v_usuario are read below and by every task.
		PrireRa.getUsuario(this);
		// A non-blank phone chooses the SMS path; the shown number is prefix plus number with all
		// spaces removed, e.g. "+1" and "555 0100" give "+15550100".
		if (PrireRa.v_usuario.getUsrTlf()!=null && PrireRa.v_usuario.getUsrTlf().trim().length() > 0) {
			arrancaServicioSMS();
			iRegisterType.setImageDrawable (getResources().getDrawable(R.drawable.icn_phone_selected));
			tTextReg.setText((PrireRa.v_usuario.getTlfPref() + PrireRa.v_usuario.getUsrTlf()).replaceAll(" ", ""));
		} else {
			iRegisterType.setImageDrawable (getResources().getDrawable(R.drawable.icn_mail_selected));
			tTextReg.setText(PrireRa.v_usuario.getUsrMail());
		}


		bOpen.setOnClickListener(new View.OnClickListener () {
			public void onClick (View view) {
				// Only emptiness is checked here; the text is copied into codigoEnviar before the
				// task starts, because doInBackground reads that field.
				if (codigoSMS.getText().length() == 0) {
					Comunes.showCustomToast(Verifier.this, R.drawable.icn_not_allowed, getString(R.string.Smsobligatorio), 1);
					codigoSMS.requestFocus();
				} else {
					codigoEnviar = codigoSMS.getText().toString();
					VerifyUserTask mt = new VerifyUserTask();
					ConcurrentAsyncTask.execute(mt);
				}
			}
		});

		lBack.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) {
				final MyAlertDialog myAlertDialog = new MyAlertDialog (Verifier.this);
				myAlertDialog.setMessage (getResources().getString(R.string.cancelarVerificacion));
				myAlertDialog.setRightButton (getResources().getString(R.string._yes), new View.OnClickListener() {
					@Override
					public void onClick (View view) {
						// y mandamos al servidor la eliminacion del usuario aunque no pase nada
						codigoEnviar = codigoSMS.getText().toString();
						DeleteUserTask mt = new DeleteUserTask();
						ConcurrentAsyncTask.execute(mt);
						// Preferences are reset at once, without waiting for the server; leaving
						// the screen happens later through handlerRespuesta, and only if the
						// delete succeeds or the user is unknown.
						Background.initPreferences(true, Verifier.this);
						myAlertDialog.cancel();
					}
				});
				myAlertDialog.show();
			}
		});

		bResend.setOnClickListener(new View.OnClickListener () {
			public void onClick (View view) {
				// Kept in a field so onStop can cancel a resend that is still running.
				reSendCodeTask = new ReSendCodeTask ();
				ConcurrentAsyncTask.execute(reSendCodeTask);
			}
		});

		// Signal waiting to user.
		waitingTimerTask 		= new WaitingTimerTask ();
        // Passes 90 as the loop limit in seconds; each successful resend starts a fresh timer the
        // same way.
        ConcurrentAsyncTask.execute(waitingTimerTask, TIEMPO_DE_ESPERA/1000);
	}

	// fin de onCreate()
	@Override
	public void onDestroy() {
		// Unregisters the SMS receiver so it does not outlive this screen.
		paraServicioSMS();

		super.onDestroy();
	}		// fin de onDestroy ()


    /**
     * Runs on every text change and from verificaCodigo: at six or more characters Open replaces
     * Resend, below six the reverse. For example, typing the sixth digit of "123456" shows Open;
     * Resend's enabled state is left to the timer.
     */
    private void verificaEditText () {
    	if (codigoSMS.length() >= 6) {
			bOpen.setVisibility(View.VISIBLE);
			bResend.setVisibility(View.GONE);
    	} else {
			bOpen.setVisibility(View.GONE);
			bResend.setVisibility(View.VISIBLE);
    	}
    }

	/* al recibir SMS verifica el codigo */
	public void verificaCodigo(String codigo) {
		if (codigo.length() > 0)
			codigoSMS.setText(codigo);

		codigoEnviar = codigo;
		verificaEditText ();
	}

    @Override
    protected void onRestart (){
		super.onRestart();
		// A countdown cancelled in onStop starts again.
		if (waitingTimerTask != null && waitingTimerTask.isCancelled()) {
			waitingTimerTask = new WaitingTimerTask ();
			ConcurrentAsyncTask.execute(waitingTimerTask, TIEMPO_DE_ESPERA/1000);
		}
    }

    @Override
    protected void onStop (){
		// A cancelled task skips onPostExecute, so a cancelled timer does not enable Resend until
		// onRestart starts it again.
		if (waitingTimerTask != null)
			if (waitingTimerTask.getStatus() == AsyncTask.Status.RUNNING)
				waitingTimerTask.cancel (true);
		// A cancelled resend runs onCancelled instead of onPostExecute, so its dialog is dismissed
		// and no new timer starts.
		if (reSendCodeTask != null)
			if (reSendCodeTask.getStatus() == AsyncTask.Status.RUNNING)
				reSendCodeTask.cancel (true);

        super.onStop();
   }

	
	/* *********************************************************************
	 * 
	 * TAREAS 
	 * 
	 * *********************************************************************
	 */
	private class ReSendCodeTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show (Verifier.this, getResources().getString(R.string.Registrodeusuario), getResources().getString(R.string.ConectadoconHushHush), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
			// The phone is sent as prefix plus number without spaces, or as an empty string for a
			// mail-only user; the verify and delete tasks build it the same way.
			String telfCompleto = "";
			if (PrireRa.v_usuario.getUsrTlf().trim().length() > 0)
				telfCompleto = (PrireRa.v_usuario.getTlfPref() + PrireRa.v_usuario.getUsrTlf()).replaceAll(" ", "");

			return  JsonServiceAccessor.doResendSecure(PrireRa.v_usuario.getUsrId(), telfCompleto, PrireRa.v_usuario.getUsrMail(), Verifier.this);
        }

        @Override
        protected void onPostExecute(Boolean valido) {
			progressDialog.dismiss();
			// Success restarts the countdown, which disables Resend for another 90 seconds;
			// failure only shows an error dialog and leaves Resend enabled.
			if (valido) {
				waitingTimerTask = new WaitingTimerTask ();
		        ConcurrentAsyncTask.execute(waitingTimerTask, TIEMPO_DE_ESPERA/1000);
			} else {
				final MyAlertDialog myAlertDialog = new MyAlertDialog(Verifier.this);
				myAlertDialog.setMessage(R.string.verifier_errorSendingCode);
				myAlertDialog.setSingleButton(getResources().getString(R.string.Ok), null);
				myAlertDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}
	}

	
	/**
	 * Counts whole seconds on a background thread and reports each one to the circular progress
	 * view; only normal completion enables Resend.
	 */
	private class WaitingTimerTask extends AsyncTask<Long, Long, Void> {
		private long totalTimeSec;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bResend.setEnabled(false);
			circle_progress.setMax ((int)(TIEMPO_DE_ESPERA/1000));
			circle_progress.setProgress(0);
			circle_progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Long... args) {
			// args[0] is the limit in seconds, 90 at every call site.
			totalTimeSec = args[0];
			long timeAlreadyWaited = 0;
			long SLEEP_DURING_WAITING = 1000;
			
			// The bound is inclusive: with 90 the loop covers 0 to 90, which is 91 sleeps, so
			// Resend enables after about 91 seconds, and progress tops out at 90, matching setMax.
			while (timeAlreadyWaited <= totalTimeSec) {
				try {
					// An interrupted sleep is ignored, and the second is still counted.
					Thread.sleep(SLEEP_DURING_WAITING);
					publishProgress(timeAlreadyWaited);
				} catch (InterruptedException ex) {
				}
				timeAlreadyWaited += 1;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Long... values) {
			long timeAlreadyWaited = values[0];
			circle_progress.setProgress((int)timeAlreadyWaited);
		}

		@Override
		protected void onPostExecute(Void result) {
			bResend.setEnabled(true);
		}
	}


	/**
	 * Sends the typed code to the server; on result "0" it stores the returned account data and
	 * leaves for Chatlist, otherwise it shows a toast chosen by the result text.
	 */
	protected class VerifyUserTask extends AsyncTask<View, Integer, RegisterResponse> {
		private ProgressDialog	pd			= null;

		@Override
		protected void onPreExecute() {
	        pd = ProgressDialog.show(Verifier.this, getResources().getString(R.string.Registrodeusuario), getResources().getString(R.string.ConectadoconHushHush), true, false);
		}


		@Override
		protected RegisterResponse doInBackground (View... parametro) {
			String telfCompleto = "";

			if (PrireRa.v_usuario.getUsrTlf().trim().length() > 0) 			// si se esta registrando con el TLF
				telfCompleto = (PrireRa.v_usuario.getTlfPref() + PrireRa.v_usuario.getUsrTlf()).replaceAll(" ", "");

			// codigoEnviar was set by the Open click handler just before this task started.
			return  JsonServiceAccessor.doVerifySercure(PrireRa.v_usuario.getUsrId(), codigoEnviar, telfCompleto, PrireRa.v_usuario.getUsrMail(), Verifier.this);
		}

		@Override
		protected void onPostExecute (RegisterResponse result) {
			super.onPostExecute(result);
			pd.dismiss();

            if (result == null) {
                Comunes.showCustomToast(Verifier.this, R.drawable.icn_not_allowed, getString(R.string.Nosehapodidoconectarconelservidor), 1);
			} else if ("0".equals (result.getResult())) {
					try {
						Usuario user = PrireRa.getSqllite().getUser();

							user.setUsrId(result.getUsrId());

							String pasuser = user.getUsrPass();
							// Each RSA private key part and a freshly generated secret key are
							// encrypted with the stored password and kept Base64 encoded; the
							// password must still be present here, because it is cleared just
							// below.
							byte[]	priv_mod 	= HHCifrador.cifraDatosClaroAES(pasuser, result.getRsaKey().getModulus ().getBytes("UTF-8"));
							byte[]	priv_exp 	= HHCifrador.cifraDatosClaroAES(pasuser, result.getRsaKey().getExponent().getBytes("UTF-8"));
							byte[]	priv_d 		= HHCifrador.cifraDatosClaroAES(pasuser, result.getRsaKey().getD ().getBytes("UTF-8"));

							byte[]  sk = HHCifrador.generaSecret().getEncoded();
							byte[]	priv_key	= HHCifrador.cifraDatosClaroAES(pasuser, sk);

							user.setDevPrivMod		( CodificadorBase64.encodeToString(priv_mod) );
							user.setDevPrivExp		( CodificadorBase64.encodeToString(priv_exp) );
							user.setDevPrivD		( CodificadorBase64.encodeToString(priv_d) );
							user.setDevPrivKey		( CodificadorBase64.encodeToString(priv_key) );

							user.setUsrPin			(result.getHid());
							user.setUsrMiestado		(result.getEstado());
							user.setUsrFoto			(result.getImagen());
							user.setUsrPass			(null);		// no la guardamos por seguridad

							PrireRa.getSqllite().updateUser(user);
							// The global user is replaced by the updated one, so later screens see
							// the new id and keys.
							PrireRa.v_usuario = user;


							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Verifier.this);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("cambiadoIDD", true);
							// commit writes synchronously, so the flag is stored before Chatlist
							// starts.
							editor.commit();

							Intent intent = new Intent (Verifier.this, Chatlist.class);
							startActivity (intent);
							finish();

					} catch (Exception e) {
							// Any failure while storing leaves the user on this screen with no
							// message; only the stack trace is logged.
							MyLog.printStackTrace(e);
					}
				
	        } else if (result.getResult().startsWith("ERROR:20")) {
	        	Comunes.showCustomToast(Verifier.this, R.drawable.icn_not_allowed, getString(R.string.Codigointroducidoincorrecto), 1);
			} else if (result.getResult().startsWith("ERROR:")) {
            	Comunes.showCustomToast(Verifier.this, R.drawable.icn_not_allowed, getString (R.string.Nosehapodidoverificarregistro), 1);
            }
		}
		
		@Override
		protected void onCancelled () {
			super.onCancelled();
		}
	}		// Fin de AsyncTask VerifyUserTask


	/**
	 * Deletes the user on the server, sending the stored password. Both "0" and "ERROR:20" count
	 * as done, and only then are the local users removed and handlerRespuesta told to open
	 * Chatlist.
	 */
	protected class DeleteUserTask extends AsyncTask<View, Integer, String> {
		private ProgressDialog	pd			= null;

		@Override
		protected void onPreExecute() {
	        pd = ProgressDialog.show(Verifier.this, getResources().getString(R.string.Registrodeusuario), getResources().getString(R.string.ConectadoconHushHush), true, false);
		}


			@Override	
			protected String doInBackground (View... parametro) {
				String telfCompleto = "";
				if (PrireRa.v_usuario.getUsrTlf().trim().length() > 0)
					telfCompleto = (PrireRa.v_usuario.getTlfPref() + PrireRa.v_usuario.getUsrTlf()).replaceAll(" ", "");
				
				return  JsonServiceAccessor.doDeleteuserSecure (PrireRa.v_usuario.getUsrId(), PrireRa.v_usuario.getUsrPass(), telfCompleto, PrireRa.v_usuario.getUsrMail(), Verifier.this, false);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pd.dismiss();
	            if (result == null) {
	                Comunes.showCustomToast(Verifier.this, R.drawable.icn_not_allowed, getString (R.string.Nosehapodidoconectarconelservidor), 1);
		        } else if ("0".equals(result) || result.startsWith("ERROR:20")) {	// ok o usuario no existe
					try {
						PrireRa.getSqllite().deleteUsers();

						// Cleared only after doInBackground has already read the user's fields.
						PrireRa.v_usuario = null;
						
						if (handlerRespuesta != null) {
	                        Message msg = Message.obtain ();
	                        msg.arg1 = 1;
	                        // arg1 1 is the one value handleMessage acts on; sending through the
	                        // Handler moves the screen change onto its looper.
	                        handlerRespuesta.sendMessage (msg);
	                    }
					} catch (Exception e) {
						Log.e(getClass().getName(), "", e);
					}
		        } else if (result.startsWith("ERROR:")) {
		        	Comunes.showCustomToast(Verifier.this, R.drawable.icn_not_allowed, getString (R.string.Nosepuedeeliminarusuario), 1);
		        }
	        }
			
			@Override
			protected void onCancelled () {
				super.onCancelled();
			}
		}		// fin de AsyncTask DeleteUserTask
	
	/**
	 * Created in onCreate before any task can run; DeleteUserTask checks it for null before
	 * posting.
	 */
	private Handler handlerRespuesta;


    /* *********************************************************************
     * 
     * Arranca servicios 
     * 
     * *********************************************************************
     */
    private static void arrancaServicioSMS() {
        // Un filtro para los mensajes recibidos
		mSMSreceiver = new SmsReceiver ();
		IntentFilter mIntentFilter = new IntentFilter();
		
        // Listens for the system SMS-received broadcast; registration goes through the static
        // instance, so this runs only after onCreate has set it.
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        instance.registerReceiver (mSMSreceiver, mIntentFilter);
    }

    /* *********************************************************************
     *
     * Para servicios
     *
     * *********************************************************************
     */
    private static void paraServicioSMS() {
        if (mSMSreceiver != null) {
        	try {
        		// Unregistering a receiver that is not registered throws; the exception is caught
        		// and only logged at info level.
        		instance.unregisterReceiver (mSMSreceiver);
            } catch (Exception e) {
                Log.i("Servicio SMS", "no se ha podido detener");
            }
        }
    }


}		// Fin de clase Verifier
