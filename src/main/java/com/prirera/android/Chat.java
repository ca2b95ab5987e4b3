/*
 * Drives one conversation screen for the contact held in PrireRa.v_usuariochat. A loader fetches
 * the stored messages, refrescamensajes rebuilds the scroll body from them through addmessage, and
 * the static nuevos and cambios maps carry later messages and status changes that refrescaPantalla
 * drains under their locks when the static refrescador hook runs. Outgoing text, positions,
 * position requests and vCards become XMPP messages sent by EnviaMensaje. Media that is picked,
 * captured or shared goes through a ProcessGenericFileTask subclass, which builds a thumbnail body
 * and encrypts the file with the device cipher; EnviaFichero then re-encrypts it with the session
 * key and uploads it in base64 chunks, and the message itself is sent only after the last chunk. A
 * Handler loop polls presence every 8 seconds and retries pending read receipts, and the static
 * bloquearUI flag is set before launching any picker or helper activity so that the following
 * onResume skips the full reload.
 */
package com.prirera.android;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.prirera.android.cifer.CodificadorBase64;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.custom.CustomProject;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.datos.Ocupante;
import com.prirera.android.fragment.AsynChroMensaje;
import com.prirera.android.fragment.DataHandlerMensaje;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.Connector;
import com.prirera.android.service.DetectorSwipe;
import com.prirera.android.service.EmojiAdapter;
import com.prirera.android.service.EmoticonUtil;
import com.prirera.android.service.FileListener;
import com.prirera.android.service.FileManager;
import com.prirera.android.service.HHFileUtil;
import com.prirera.android.service.HHMediaConnectorClient;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.service.SwipeDetector;
import com.prirera.android.tracker.GATracker;
import com.prirera.android.utils.AppUtils;
import com.prirera.android.utils.FileUtils;
import com.prirera.android.utils.MyLog;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import javax.crypto.Cipher;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.Toast;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

/**
 * The activity is its own TextToSpeech init listener, its own long-click listener (for the emoji
 * icon), the loader callback for the message list, the swipe target for voice notes and the file
 * listener for downloads and uploads. Many fields are public static so that other components can
 * poke this screen without holding a reference to it.
 */
public class Chat extends Activity implements OnInitListener, 
		OnLongClickListener, LoaderCallbacks<DataHandlerMensaje>, DetectorSwipe, FileListener {

	// Controles contantes
	private static final String LOG_TAG = Chat.class.getSimpleName();
	
	
	// USADOS PARA EL LOADER
	public static final int ID=50;
	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult. Every
	 * value from 0 to 10 is distinct, so a new code must avoid that range.
	 */
	private static final int REQUEST_EDIT_VIDEO = 10;
	
	private static final int REQUEST_SELECT_SOUND = 4;
	private static final int REQUEST_RECORD_SOUND = 5;
	private static final int REQUEST_SELECT_FILE = 6;
	private static final int REQUEST_SHOW_FILE = 7;
	private static final int REQUEST_SELECT_CONTACT = 8;
	private static final int REQUEST_SEND_POSITION = 9;
	
	/**
	 * Static hooks that point at this instance's runnables only while the screen is in front.
	 * onResume sets them, onPause clears them unless bloquearUI is set, and a back press clears
	 * them. runnableEstado checks refrescadorPresencia for null to decide whether to keep polling.
	 */
	public static Runnable refrescador = null;
	public static Runnable refrescadorEscribiendo = null;
	public static Runnable refrescadorPresencia = null;
	/**
	 * Messages waiting to be drawn, keyed by message id. refrescaPantalla adds each one through
	 * addmessage and then empties the map inside a synchronized block on the map itself, so any
	 * writer must lock the same object.
	 */
	public static Map<String,Mensaje> nuevos = new HashMap<String,Mensaje>();
	/**
	 * Pending status changes, mapping a message id to its new state code. refrescaPantalla applies
	 * them with cambiaEstadoMensaje and then clears the map while holding its lock.
	 */
	public static Map<String,Integer> cambios = new HashMap<String,Integer>();
	/**
	 * Epoch milliseconds until which the peer counts as typing. Escribiendo sleeps in 3-second
	 * steps while this value lies in the future, then nulls it.
	 */
	public static Long escribiendo = null;
	/**
	 * While false, a "load older" button is offered whenever the loaded list has exactly
	 * LIMITEMENSAJES entries.
	 */
	public static Boolean v_cargartodos = false;
	/**
	 * Page size and step for older messages. Each press of the load button adds mensajesASumar to
	 * LIMITEMENSAJES, so the limit goes 100, 200, 300. onCreate resets both fields because they
	 * are static and would otherwise keep the last chat's value.
	 */
	public static Integer mensajesASumar = 100;
	public static Integer LIMITEMENSAJES = 100;
	/**
	 * A single static Handler, created when the class loads, that is passed to Connector and
	 * Comunes for their callbacks.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * The message row whose upload or download widgets the next EnviaFichero or FileManager run
	 * will update. It is set just before each transfer starts.
	 */
	public static View lmensaje_seleccionado = null; 
	private ArrayList<Mensaje> listaMensajesActivity = null;
	private TextToSpeech tts;
	public boolean v_cifrado = true;
	/**
	 * Maps a message id to its inflated row so that cambiaEstadoMensaje can find the state icon.
	 * It is cleared on every full redraw in refrescamensajes.
	 */
	Map<String,View>mensajes = new HashMap<String,View>();
	/**
	 * Incoming messages in the received state whose read receipts are still owed. The receipt
	 * thread clears the list after a successful send, and runnableEstado retries while it is
	 * non-empty.
	 */
	private static List<Mensaje>mensajesNotificarLectura=null;
	/**
	 * The day of the last date separator drawn. addmessage inserts a new separator only when a
	 * message's server date differs from this value.
	 */
	public Date v_fechapintada = null;
	/**
	 * Set to false for exactly one scroll, after older messages are loaded, so the view jumps to
	 * the top. actualizascroll sets it back to true.
	 */
	private boolean scrollDown = true;
	
	/**
	 * The status text shown under the contact name: online, last-seen time, typing, or the member
	 * list of a group.
	 */
	private String v_defaultActividad = "";
	private Handler mHandlerPresencia = null;
	
	private static String chatdegruposender=null;
	
	Location currentLocation = null;
	
	private GridView gEmoji;
	private ProgressDialog progressDialogLoading;
	
	public Mensaje v_mensajeSeleccionado;
	public LinearLayout v_mensajeSeleccionadoLayout;
	
	protected Object sinc = new Object();
	
	private String currentFilePath;
	
	LinearLayout cuerpo;
	private TextView v_lastcon;
	private View lgroupchat = null;
	
	LinearLayout lpie;
	LinearLayout lgesto;
	AnimationDrawable animaleft;
	AnimationDrawable animaright;
	
	private MediaRecorder recorder;
	
	/**
	 * Minimum gap between two "typing" notifications sent to the peer.
	 */
	private static final long TIEMPO_DE_ESPERA = 3 * 1000; //miliseconds
	private Date lastWriting;
	
	//constantes para el tamaño de las imagenes
	private static final int PIXELS_IMAGEN = 1024;
	/**
	 * Edge lengths in pixels for the video thumbnail (square) and for the image thumbnail that
	 * travels in the message body.
	 */
	private static final int PIXELS_MINVIDEO = 192;
	private static final int PIXELS_MINIATURA= 256;
	private static final int PIXELS_REDONDEO = 10;
	
	//FILE TO SHOW
	private File tmp_actual_file = null;
	
	/**
	 * File-size thresholds in bytes that EnviaFichero uses to pick the upload chunk length; see
	 * the worked numbers there.
	 */
	private static final int CHUNK_CONTROL = 100000;
	private static final int CHUNK_CONTROL_GRANDE = 2000000;
	private static final int CHUNK_PEQUE_SIZE = 10000;
	
	/**
	 * Request codes for picking a photo, taking a photo, picking a video and capturing a video.
	 */
	private static final int REQUEST_SELECT_PHOTO = 0;
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_SELECT_VIDEO = 2;
	private static final int REQUEST_CAPTURE_VIDEO = 3;
	private LinearLayout lchat = null;
	private LinearLayout loptions = null;
	private LinearLayout lphoto = null;
	private LinearLayout lvideo = null;
	private LinearLayout linearEmoji;
	/**
	 * The grid entries built in prepareOptionButtons. Their order fixes the positions that
	 * OptionsAdapter reports.
	 */
	private List<optionButton> optionButtons = null;
	private Menu mainMenu;
	private ProcessGenericFileTask processFileTask;
	
	/**
	 * Set to true before leaving for a picker or helper screen. onPause then keeps the refresh
	 * hooks, and the next onResume skips actualizascroll and iniciachat once and resets the flag.
	 * EnviaFichero also raises it while re-encrypting a file.
	 */
	private static boolean bloquearUI = false;
	/**
	 * Public flags that onResume checks and resets: recargarUI forces a fresh iniciachat, and
	 * abandonarUI finishes the activity.
	 */
	public static boolean recargarUI = false;
	public static boolean abandonarUI = false;
	
	/**
	 * The font is loaded lazily from assets the first time a bubble or sender label needs it, and
	 * is then shared by every instance because the field is static.
	 */
	private static Typeface typeAvenirReg = null;
	
	/**
	 * The TextToSpeech init callback. On success it uses the device locale; on failure tts is
	 * nulled so that the "play" context action skips speaking, and a toast reports the problem.
	 */
	@Override	
	public void onInit(int code) {
		if (code == TextToSpeech.SUCCESS) {
			tts.setLanguage(Locale.getDefault());
		} else {
			tts = null;
			Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, 
					"Failed to initialize TTS engine.", Toast.LENGTH_LONG);
		}
	}
	
	
	/**
	 * Stops speech and removes the pending runnableEstado so that the presence Handler stops
	 * posting after the activity is gone. Failures are swallowed or only logged so that
	 * super.onDestroy always runs.
	 */
	@Override
	protected void onDestroy() {	
		if (tts != null) {
			try {
				tts.stop();
				tts.shutdown();
			} catch (Exception e) { 
			}	
		}
		if (mHandlerPresencia!=null){
			try{
				mHandlerPresencia.removeCallbacks(runnableEstado);
			}catch(Exception ex){
				MyLog.printStackTrace(ex);
			}
		}
		
		MyLog.e("TAG","Chat onDestroy!");
			
		super.onDestroy();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.d("CHAT", "Configuracion Changed");
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Back returns to the chat list with CLEAR_TOP and SINGLE_TOP, so an existing list instance is
	 * reused instead of stacking a new one, and this activity finishes.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, Chatlist.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();
	}
		
	/*Funcion que captura el evento del botón de 'atras' del dispositivo*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the emoji panel, then the options panel, each time returning early
		// without calling super. Only when both are closed does it drop the static refresh hooks
		// and fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (linearEmoji.getVisibility()==View.VISIBLE){
				linearEmoji.setVisibility(View.GONE);
				return false;
			}
			
			if (loptions.getVisibility()==View.VISIBLE){
				hideMenu();
				return false;
			}
			
			// Ponemos las variables de refresco a null
			refrescador = null;
			refrescadorEscribiendo = null;
			refrescadorPresencia = null;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Replaces the action bar content with the chat_cabecera layout stretched to full width.
	 * inicializaIconos and iniciachat later look up views inside this custom view, so this must
	 * run before them.
	 */
	private void initActionBar() {
		// ActionBar Android
		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
 		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		View v = inflater.inflate(R.layout.chat_cabecera, null);
 		
 		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

 		actionBar.setCustomView(v, layout);
 		actionBar.setDisplayShowCustomEnabled(true);
 		
 		actionBar.setDisplayUseLogoEnabled(false);
 		getSupportActionBar().setIcon(android.R.color.transparent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = false;
		switch(item.getItemId()){
			// The up arrow finishes the activity directly, unlike the back key, which goes through
			// onBackPressed.
			case android.R.id.home:
				finish();
				result=true;
				break;
		}
		return result;
	}
	
	/**
	 * Keeps the camera output path across recreation, because the camera app can cause this
	 * activity to be rebuilt before REQUEST_TAKE_PHOTO or REQUEST_CAPTURE_VIDEO returns.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
	  super.onSaveInstanceState(bundle);
	  bundle.putString("currentFilePath", currentFilePath);
	}
	
	/**
	 * Sends the "STATE=WRT:" body as a normal-type packet at most once every TIEMPO_DE_ESPERA. For
	 * keystrokes at 0 s, 1 s and 3.5 s, packets go out at 0 s and 3.5 s, because 3500 > 3000 while
	 * 1000 is not. Send errors are only logged.
	 */
	public void enviaEscribiendo(String to){
		try{
			if (lastWriting == null || new Date().getTime() - lastWriting.getTime() > TIEMPO_DE_ESPERA) {
				lastWriting = new Date();
				Message msgresp = new Message(to, Message.Type.normal);
				msgresp.setBody("STATE=WRT:");
				Comunes.sendPacket(msgresp);
			}
			
		}catch(Exception ex){
			MyLog.printStackTrace(ex);
		}
	}
	
	/**
	 * Builds the screen in a fixed order: the loading dialog (dismissed in onLoadFinished), an
	 * early exit when no chat contact is set, the layout, the option buttons, the action bar, a
	 * password check, a first presence query plus the presence timer, and the icons.
	 * inicializaIconos assigns ttexto, so it must come before any of the listeners on ttexto.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// After recreation bloquearUI is cleared so that onResume performs the full reload, and
		// the pending camera path is restored.
		if(savedInstanceState != null){
			//keep track of currentFilePath
			bloquearUI = false;
			currentFilePath = savedInstanceState.getString("currentFilePath");
		}
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		progressDialogLoading = new ProgressDialog(Chat.this, CustomProject.getIdAlertDialogTheme());
		progressDialogLoading.setCancelable(false);
		progressDialogLoading.setMessage(getResources().getString(R.string.chat_start_message));
		progressDialogLoading.setProgressStyle(0);
		progressDialogLoading.setIndeterminate(true);
		progressDialogLoading.setIcon(R.drawable.h1);
		progressDialogLoading.setIndeterminateDrawable(Chat.this.getResources().getDrawable(R.drawable.logo_girando));
		progressDialogLoading.show();
		firstTime = true;
		
		// onInit receives the result of creating this engine.
		tts = new TextToSpeech(this, this);
		listaMensajesActivity = null;
		LIMITEMENSAJES = 100;
		mensajesASumar = LIMITEMENSAJES;
		
		// Without a chat contact nothing can be drawn, so the dialog is dismissed and the activity
		// ends before setContentView.
		if (PrireRa.v_usuariochat == null){
			progressDialogLoading.dismiss();
			finish();
			return;
		}
		setContentView(R.layout.chat);
		
		prepareOptionButtons();

		final ImageButton bsend = (ImageButton) findViewById(R.id.bsend);
		
		// Inicializamos la ActionBar
		initActionBar();
		
		v_lastcon = (TextView) findViewById(R.id.tstate);
		
		// Compruebo si hay password
		if (PrireRa.v_userPassword == null){
			Chatlist.pidePassword = false;
			Intent i = new Intent(this, Chatlist.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
		}
		
		//Al lanzar la primera vez miro la presencia...
		ConcurrentAsyncTask.execute(new Presencia());
		//LANZO EL TIMER DE PRESENCIA...
		startTimerPresencia();
		cuerpo = (LinearLayout) findViewById(R.id.lcontenedor);
		
		v_cargartodos = false;
		
		inicializaIconos();
		
		// The "Enter sends" preference decides whether the soft keyboard shows a send action.
		if (Background.v_pref_introenvia){
			ttexto.setImeOptions(EditorInfo.IME_ACTION_SEND);
		}
		else{
			ttexto.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
		}
		// The keyboard's send action reuses the send button's click handler, so both paths behave
		// the same.
		ttexto.setOnEditorActionListener(new OnEditorActionListener() {		
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEND) {
	            	bsend.performClick();
	            	handled = true;
	            }
	            return handled;
	        }
	    });
		// Tapping the text field hides the emoji panel so that it does not sit under the keyboard.
		ttexto.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        toggleEmoticons(false);
		    }
		});
		// A hardware Enter sends only on key down, with the preference enabled and the device in
		// landscape (orientation value 2). Every other key passes through.
		ttexto.setOnKeyListener(new OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				 if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						 (keyCode == KeyEvent.KEYCODE_ENTER) &&
						 Background.v_pref_introenvia &&  getResources().getConfiguration().orientation ==2) {

	              	bsend.performClick();
	                return true;
	            }
	            return false;
			}
		});
		// Typing notifications are meant for one-to-one chats. The decision is computed once here,
		// not on every keystroke.
		final boolean enviarEscribiendo = (PrireRa.v_usuariochat!=null && Contacto.DEVICE_TYPE_GROUPCHAT != PrireRa.v_usuariochat.getCtdevicetype());
		ttexto.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            // The send button shows the send icon while there is text and the voice icon when the
            // field is empty, matching the long-press voice recording.
            public void onTextChanged(CharSequence s, int start,int before, int count) {
                if (s.length() > 0) {
                    bsend.setBackgroundDrawable(getResources().getDrawable(CustomProject.getIdIconSend()));
                } else {
                    bsend.setBackgroundDrawable(getResources().getDrawable(CustomProject.getIdIconVoice()));
                }
            	try{
					//ESCRIBIENDO...
                 if (enviarEscribiendo){
					enviaEscribiendo(PrireRa.v_usuariochat.getContactId()+"@messenger.example");
                }
				}catch(Exception ex){
					MyLog.printStackTrace(ex);
				}
            }
        });
		
		lpie = (LinearLayout) findViewById(R.id.lpie);
		lgesto =(LinearLayout) findViewById(R.id.lgesto);
		
		
		final Vibrator vibrator =   (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// A long press on send starts a voice note. The footer is swapped for the gesture strip
		// with a SwipeDetector, the arrow animations start, and MediaRecorder writes AAC at 44.1
		// kHz and 96 kbps in an MPEG-4 container to chat_audio.m4a. A right-to-left swipe sends
		// the note and a left-to-right swipe discards it.
		bsend.setOnLongClickListener(new OnLongClickListener() {				
			public boolean onLongClick(View v) {
				vibrator.vibrate(500);
				v.playSoundEffect(SoundEffectConstants.CLICK);
				lpie.setVisibility(View.GONE);
				lgesto.setVisibility(View.VISIBLE);
				SwipeDetector swipeDetector = new SwipeDetector(Chat.this);
				lgesto.setOnTouchListener(swipeDetector);
				try{	
					final ImageView arrowl = (ImageView) findViewById(R.id.arrowleft);
					arrowl.setBackgroundResource(CustomProject.getIdDrawableArrowLeft());
					animaleft = (AnimationDrawable) arrowl.getBackground();
					animaleft.start();
					
					final ImageView arrowr = (ImageView) findViewById(R.id.arrowright);
					arrowr.setBackgroundResource(CustomProject.getIdDrawableArrowRight());
					animaright = (AnimationDrawable) arrowr.getBackground();
					animaright.start();
					
					
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setAudioSamplingRate(44100);
					recorder.setAudioEncodingBitRate(96000);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					recorder.setOutputFile(HHFileUtil.getFicheroTemp("chat_audio.m4a").getAbsolutePath());

					recorder.prepare();
					recorder.start();
					
					final Chronometer crono = (Chronometer) findViewById(R.id.chronometer);
					crono.setBase(SystemClock.elapsedRealtime());
					crono.start();
				}catch(IOException ex){
					MyLog.printStackTrace(ex);
					recorder.release();
					recorder = null;
					lpie.setVisibility(View.VISIBLE);
					lgesto.setVisibility(View.GONE);
				}
				return true;
			}
		});

		LinearLayout layoutCabecera = (LinearLayout) findViewById(R.id.layoutCabecera);
		layoutCabecera.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        contactDetails();
		    }
		});
		
		// Track
		GATracker.track(Chat.this, "OPEN_CHAT");
		
	}
	
	/**
	 * Creates the six grid options in the order photo, video, file, contact, my position, request
	 * position, and wires the photo and video sub-panels. Each sub-panel offers a gallery choice
	 * and a camera choice.
	 */
	private void prepareOptionButtons(){
		lchat = (LinearLayout) findViewById(R.id.lchat);
		loptions = (LinearLayout) findViewById(R.id.loptions);
		lphoto = (LinearLayout) findViewById(R.id.lphoto);
		lvideo = (LinearLayout) findViewById(R.id.lvideo);
		
		loptions.setVisibility(View.GONE);
		
		optionButtons = new ArrayList<optionButton>();
		addOptionButton(getResources().getDrawable(R.drawable.icn_camera),getResources().getString(R.string.Foto));
		addOptionButton(getResources().getDrawable(R.drawable.icn_video),getResources().getString(R.string.Video));
		addOptionButton(getResources().getDrawable(R.drawable.icn_file),getResources().getString(R.string.Archivo));
		addOptionButton(getResources().getDrawable(R.drawable.icn_share_contact),getResources().getString(R.string.Contacto));
		addOptionButton(getResources().getDrawable(R.drawable.icn_position),getResources().getString(R.string.Miposicion));
		addOptionButton(getResources().getDrawable(R.drawable.icn_ask_position),getResources().getString(R.string.Pedirposicion));
		GridView gridview = (GridView) findViewById(R.id.gridOptions);

	    gridview.setAdapter(new OptionsAdapter(this));
	    
	    //OCULTAR menuOptions
	    
	    loptions.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					if (loptions.getVisibility()==View.VISIBLE){
					hideMenu();
				};
			}
		});
	    
	    final LinearLayout lPhotoGaleria = (LinearLayout) findViewById(R.id.lPhotoGaleria);
	    final LinearLayout lPhotoCamera = (LinearLayout) findViewById(R.id.lPhotoCamara);
	    
	    // Each gallery or camera choice first closes the panels with the hide animation and then
	    // launches the matching picker.
	    lPhotoGaleria.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lphoto.setVisibility(View.GONE);
				animar(false, loptions);
				loptions.setVisibility(View.GONE);
				photoGallery();
			}
		});
	    lPhotoCamera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lphoto.setVisibility(View.GONE);
				animar(false, loptions);
				loptions.setVisibility(View.GONE);
				photoCamera();
			}
		});
	    
	    
	    
	    final LinearLayout lVideoGaleria = (LinearLayout) findViewById(R.id.lVideoGaleria);
	    final LinearLayout lVideoCamera = (LinearLayout) findViewById(R.id.lVideoCamara);
	    
	    
	    lVideoGaleria.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lphoto.setVisibility(View.GONE);
				animar(false, loptions);
				loptions.setVisibility(View.GONE);
				videoGallery();
			}
		});
	    
	    lVideoCamera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lphoto.setVisibility(View.GONE);
				animar(false, loptions);
				loptions.setVisibility(View.GONE);
				videoCamera();
			}
		});
	    
	}
	
	/**
	 * Holds the icon and label for one cell of the options grid.
	 */
	private class optionButton{
	    private Drawable image;
	    private String text;
	    public Drawable getImage() {
			return image;
		}
		public void setImage(Drawable image) {
			this.image = image;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
	}
	
	private void addOptionButton(Drawable imagen, String texto){
		optionButton boton = new optionButton();
		boton.setImage(imagen);
		boton.setText(texto);
		optionButtons.add(boton);
	}
	/**
	 * Feeds optionButtons to the options grid. Clicks are routed by comparing a cell's label with
	 * the resource strings, not by position.
	 */
	public class OptionsAdapter extends BaseAdapter {
	    private Context mContext;

	    public OptionsAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return optionButtons.size();
	    }

	    public Object getItem(int arg0) {
	        return optionButtons.get(arg0);
	    }

	    public long getItemId(int arg0) {
	        return arg0;
	    }

	    
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View grid;
	        if (convertView == null) {
	            // if it's not recycled, get new view
	            //retrieve the LayoutInflater for inflating the layout
	            LayoutInflater inflater = getLayoutInflater();

	            //inflate the layout using the specified resource and the convertView root
	            grid = inflater.inflate(R.layout.optionsbutton, parent,false);

	        } else {
	            // if it is recycled, use it
	            grid = convertView;
	        }
	            	
	        grid.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // "File", "Contact", "My position" and "Request position" close the menu
	                // before acting. "Photo" and "Video" toggle their own sub-panel and hide the
	                // other one, so at most one sub-panel is open.
	                if (optionButtons.get(position).getText() == getResources().getString(R.string.Archivo)){
		            	hideMenu();
		            	takeFile();
	                }
	                else if (optionButtons.get(position).getText() == getResources().getString(R.string.Foto)){
	                	//hide othes options/
		            	if(lvideo.getVisibility()==View.VISIBLE){
		            		animar(false, lvideo);
		            		lvideo.setVisibility(View.GONE);
		            	}
	                    if(lphoto.getVisibility()==View.VISIBLE){
		            		animar(false, lphoto);
		            		lphoto.setVisibility(View.GONE);
		            	}
                    	else{
                    		animar(true, lphoto);
                    		lphoto.setVisibility(View.VISIBLE);
                    	}	            	
	                }
	                else if (optionButtons.get(position).getText() == getResources().getString(R.string.Video)){
	                	if(lphoto.getVisibility()==View.VISIBLE){
		            		animar(false, lphoto);
		            		lphoto.setVisibility(View.GONE);
		            	}
                    	if(lvideo.getVisibility()==View.VISIBLE){
		            		animar(false, lvideo);
		            		lvideo.setVisibility(View.GONE);
		            	}
                    	else{
                    		animar(true, lvideo);
                    		lvideo.setVisibility(View.VISIBLE);
                    	}	   
	                }
	                else if (optionButtons.get(position).getText() == getResources().getString(R.string.Contacto)){
	                	hideMenu();
			            takeVcard();
	                }
	                else if (optionButtons.get(position).getText() == getResources().getString(R.string.Miposicion)){
	                	hideMenu();
	                	takePosition();
	                }
	                else if (optionButtons.get(position).getText() == getResources().getString(R.string.Pedirposicion)){
	                	hideMenu();
	                	procesasolicitudPosicion();
	                }
	            }
	        });
	        // set image and text of the option
	        ImageView iOptions = (ImageView) grid.findViewById(R.id.iOptions);
	        TextView tOptions = (TextView) grid.findViewById(R.id.tOptions);
	    

	        iOptions.setImageDrawable(optionButtons.get(position).getImage());
	        tOptions.setText(optionButtons.get(position).getText());
	        return grid;
	    }

	}
	
	/**
	 * Closes both sub-panels without animation and slides the options panel out.
	 */
	private void hideMenu(){
		lphoto.setVisibility(View.GONE);
		lvideo.setVisibility(View.GONE);
		animar(false, loptions);
		loptions.setVisibility(View.GONE);;
	}
	
	/**
	 * Stopping the recorder before ProcessAudioTask reads chat_audio.m4a lets MediaRecorder finish
	 * writing the MPEG-4 file. The same fixed temporary path is reused by every recording.
	 */
	public void onRightToLeftSwipe() {
		lpie.setVisibility(View.VISIBLE);
		lgesto.setVisibility(View.GONE);
		recorder.stop();
		recorder.release();
		
		GATracker.track(Chat.this, "SEND_AUDIO_NOTE");
		
		processFileTask = new ProcessAudioTask(HHFileUtil.getFicheroTemp("chat_audio.m4a"));
		
		ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
		
		final Chronometer crono = (Chronometer) findViewById(R.id.chronometer);
		crono.stop();
		
		animaleft.stop();
		animaright.stop();
	}

	/**
	 * The discard gesture stops the recording and the animations but starts no task, so nothing is
	 * sent.
	 */
	public void onLeftToRightSwipe() {
		lpie.setVisibility(View.VISIBLE);
		lgesto.setVisibility(View.GONE);
		recorder.stop();
		recorder.release();

		final Chronometer crono = (Chronometer) findViewById(R.id.chronometer);
		crono.stop();
		
		animaleft.stop();
		animaright.stop();
	}

	/**
	 * Asks for confirmation and then calls deleteChat, which removes the stored history and
	 * reloads the list.
	 */
	private void borraMensajes(){
		
		final MyAlertDialog myAlertDialog = new MyAlertDialog(this);
		myAlertDialog.setMessage(R.string.AlBorrarMensajes);
		myAlertDialog.setRightButton(getResources().getString(R.string.Ok), new OnClickListener() {
			public void onClick(View v) {
				deleteChat();
				myAlertDialog.cancel();
			}
		});
		myAlertDialog.show();	
	}
	
	
	public boolean onLongClick(View v){
		
		String v_texto=null;

		switch(v.getId()){
			// A long press on the emoji icon toggles the emoji panel and always sets the keyboard
			// to the opposite state, then shows a hint toast.
			case R.id.iEmoji:
				if (linearEmoji.getVisibility()==View.VISIBLE){
					toggleEmoticons(false);
					toggleKeyboard(true);
				}
				else{
					toggleEmoticons(true);
					toggleKeyboard(false);
				}
				v_texto = getResources().getString(R.string.HChatbemoji);
				break;
			default:
		}
		
		if (v_texto!=null){
			Toast.makeText(this, v_texto, Toast.LENGTH_LONG).show();
		}
		
		return true;
	}
	private EditText ttexto = null;
	
	/**
	 * Shows either the contact photo or a coloured avatar in the header. The avatar colour comes
	 * from the hash of the contact id, or of the name when the id is null, so the same contact
	 * always gets the same colour. Tapping the photo downloads the full-size profile picture with
	 * GetFotoPerfil. Presencia.onPostExecute calls this again, and each call re-runs setupEmoji.
	 */
	private void inicializaIconos(){
		ttexto = (EditText) findViewById(R.id.ttexto);
		View cabecera = getSupportActionBar().getCustomView();
		View lContactPhoto = cabecera.findViewById(R.id.lContactPhoto);
		LinearLayout lAvatar = (LinearLayout) cabecera.findViewById(R.id.lAvatar);
		ImageView iContactPhoto = (ImageView) cabecera.findViewById(R.id.iContactPhoto);

		try {
			if (PrireRa.v_usuariochat.getCtImage()!=null){
				Drawable icon = new BitmapDrawable(getResources(),Comunes.getImageForList(PrireRa.v_usuariochat.getCtImage(), 0));
				iContactPhoto.setVisibility(View.VISIBLE);
				lAvatar.setVisibility(View.GONE);
				iContactPhoto.setImageDrawable(icon);

				lContactPhoto.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {				
						ConcurrentAsyncTask.execute(new GetFotoPerfil(),PrireRa.v_usuariochat.getContactId());
					}
				});
			}
			else {
				iContactPhoto.setVisibility(View.GONE);
				lAvatar.setVisibility(View.VISIBLE);	
				TextView lAvatarText = (TextView) cabecera.findViewById(R.id.lAvatarText);
				
				if (PrireRa.v_usuariochat.getContactId()==null){
					lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(this,PrireRa.v_usuariochat.getCtNombre().hashCode()));
				}
				else{
					lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(this,PrireRa.v_usuariochat.getContactId().hashCode()));
				}
				
				Comunes.generaContactoName(this, lAvatarText, PrireRa.v_usuariochat.getCtNombre());
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
		setupEmoji();
	}
	
	/**
	 * Five category buttons switch the EmojiAdapter type and refresh the grid. A click on the
	 * emoji icon opens the options panel; only a long press on it toggles the emoji panel.
	 */
	private void setupEmoji(){
		linearEmoji = (LinearLayout) findViewById(R.id.linearEmoji);
		
		gEmoji = (GridView) findViewById(R.id.gEmoji);
		
		
		final EmojiAdapter adaptergrid = new EmojiAdapter(this);
		adaptergrid.setTipo(EmoticonUtil.Tipo.Smiley);
		
		ImageButton botonEvent = (ImageButton) findViewById(R.id.botonEvent);
		botonEvent.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				adaptergrid.setTipo(EmoticonUtil.Tipo.Event);
				adaptergrid.notifyDataSetChanged();
			}
		});
		
		ImageButton botonNature = (ImageButton) findViewById(R.id.botonNature);
		botonNature.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				adaptergrid.setTipo(EmoticonUtil.Tipo.Nature);
				adaptergrid.notifyDataSetChanged();
			}
		});
		ImageButton botonPlace = (ImageButton) findViewById(R.id.botonPlace);
		botonPlace.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				adaptergrid.setTipo(EmoticonUtil.Tipo.Place);
				adaptergrid.notifyDataSetChanged();
			}
		});
		ImageButton botonSmiley = (ImageButton) findViewById(R.id.botonSmiley);
		botonSmiley.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				adaptergrid.setTipo(EmoticonUtil.Tipo.Smiley);
				adaptergrid.notifyDataSetChanged();
			}
		});
		ImageButton botonSymbol = (ImageButton) findViewById(R.id.botonSymbol);
		botonSymbol.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				adaptergrid.setTipo(EmoticonUtil.Tipo.Symbol);
				adaptergrid.notifyDataSetChanged();
			}
		});
		
		ImageView iemoji = (ImageView) findViewById(R.id.iEmoji);
		iemoji.setOnLongClickListener(this);
		iemoji.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				// show the options menu (if hidden)
				if(loptions.getVisibility()==View.GONE){
					lphoto.setVisibility(View.GONE);
    				lvideo.setVisibility(View.GONE);
	            	animar(true, loptions);
	            	loptions.setVisibility(View.VISIBLE);;
            	}
			}
		});
	
		gEmoji.setAdapter(adaptergrid);
		gEmoji.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				// The selection bounds are sorted before the replace, because a selection made
				// backwards has its start after its end. For a selection from 5 to 2, characters 2
				// to 5 are replaced by the emoji text, of which the first tagLength characters are
				// inserted.
				final EditText texto = (EditText) findViewById(R.id.ttexto);
				List<String> tags = EmoticonUtil.getTags(adaptergrid.getTipo());
				
				int selIni = texto.getSelectionStart (); int selFin = texto.getSelectionEnd ();
				int tartSel  = Math.min(selIni, selFin);
				int endSel = Math.max (selIni, selFin);
				Editable editable = texto.getText(); // Obtenemos el texto introducido
				int tagLength = tags.get(position).length ();					
				editable.replace (tartSel, endSel, EmoticonUtil.getEmojiText(Chat.this,
                tags.get(position)), 0, tagLength);
			}
		});
	}
	
	/**
	 * Showing a panel slides it in from one width to the left and one height below over 350 ms;
	 * hiding plays the reverse path. Showing also hides the keyboard and the emoji panel so that
	 * only one input surface is open.
	 */
	private void animar(boolean mostrar,LinearLayout layout){
		AnimationSet set = new AnimationSet(true);

		Animation animation  = null;
		if (mostrar){
			toggleKeyboard(false);
			if (linearEmoji.getVisibility()==View.VISIBLE){
				linearEmoji.setVisibility(View.GONE);
			}
			animation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
			);
		}
		else{
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
					);
		}
		animation.setDuration(350);
		set.addAnimation(animation);

		LayoutAnimationController controller =
		new LayoutAnimationController(set, 0.25f);
		layout.setLayoutAnimation(controller);
		layout.startAnimation(animation);
	}
	
	private void toggleEmoticons(boolean paramBoolean)
	{
	  if (paramBoolean)
	  {
		linearEmoji.setVisibility(View.VISIBLE);
	  }
	  else
	  {
		linearEmoji.setVisibility(View.GONE);
	  }
	}

	
	/**
	 * The soft keyboard can be shown or hidden only through the focused view. When nothing has
	 * focus the call does nothing.
	 */
	private void toggleKeyboard(boolean paramBoolean)
	  {
	    InputMethodManager localInputMethodManager = (InputMethodManager)getSystemService("input_method");
	    View localView = getCurrentFocus();
	    
	    if (localInputMethodManager != null && localView != null)
	    {
	      if (paramBoolean)
	      {
	        localInputMethodManager.showSoftInput(localView, InputMethodManager.SHOW_FORCED);
	      }
	      else
	      {
	        IBinder localIBinder = localView.getWindowToken();
	        localInputMethodManager.hideSoftInputFromWindow(localIBinder, 0);

	      }
	    }
	  }
	
	@Override
	public void onStart() {
		super.onStart();
		actualizascroll();
		
	}

	/**
	 * The scroll is posted to the view's queue so that it runs after the layout pass of rows that
	 * were just added; an immediate scroll would stop short of them. After an upward scroll,
	 * scrollDown goes back to true so that later updates again follow the newest message.
	 */
	private void actualizascroll(){
		final ScrollView sv = (ScrollView) findViewById(R.id.lcuerpo);
		if (scrollDown){
			sv.post(new Runnable() {
			    public void run() { 
			        sv.fullScroll(ScrollView.FOCUS_DOWN);
			    }
			});
		}
		else{
			sv.post(new Runnable() {
			    public void run() { 
			        sv.fullScroll(ScrollView.FOCUS_UP);
			    }
			});
			scrollDown = true;
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		MyLog.i("***************Chat ON RESTART","claveActivar"+Background.v_pref_ClaveActivar);
		// The lock screen appears after a restart only when the lock preference is on and
		// pidePassword is set. pidePassword is then raised again, so only internal launches that
		// lower it beforehand skip the prompt.
		if (Background.v_pref_ClaveActivar && Chatlist.pidePassword){
			PrireRa.verificaSeguridad(this);
		}
		Chatlist.pidePassword = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyLog.i("***************Chat ON PAUSE","claveActivar"+Background.v_pref_ClaveActivar);
		
		// While bloquearUI is set, the refresh hooks survive the pause, so events can still
		// refresh this screen while a picker is in front.
		if (!bloquearUI){
			// Ponemos las variables de refresco a null
			refrescador = null;
			refrescadorEscribiendo = null;
			refrescadorPresencia = null;
		}		
		// A chooser, contact or image dialog must not outlive the pause, so it is dismissed and
		// dropped.
		if (dialog != null) {
			dialog.dismiss();
			dialog=null;
		}
		
	}
	
	@Override
	protected void onStop() {
		// Releasing the recorder when leaving the screen frees the microphone even if no swipe
		// ended the recording.
		if (recorder!=null){
			try{
				recorder.release();
				recorder=null;
			}catch(Exception fex){
			}
		}
		super.onStop();
		Comunes.broadcastIntent("CHAT", this);

	}

	/**
	 * Runs in this order: redirect when the version is blocked, start the background service if
	 * needed, redirect when the password is missing, connect, reload unless returning from a
	 * picker, then apply recargarUI and abandonarUI, install the refresh hooks and show the
	 * tutorial once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Check if app is blocked
		if (Comunes.isVersionBlockedSP(this)){
			Intent i = new Intent(this, Versionbloqueada.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}		
		
		if (!Background.isInstanceCreated()) {
			Intent backGroudService = new Intent(this, Background.class);    
			startService(backGroudService);
		}
		
		
		
		if (PrireRa.v_userPassword == null){
			Intent i = new Intent(this, Chatlist.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
		}
			
		Connector.connectRunable(this,mHandler); 

			
		// Returning from a picker skips the reload once, so that the result handled in
		// onActivityResult is not wiped by a rebuild; the flag is then lowered.
		if(!bloquearUI){
			// Lanzamos el refresco...
			actualizascroll();
			iniciachat();
		}
		else{
			//ignoro el bloqueo
			bloquearUI = false;;
		}
		
		if (recargarUI){
			recargarUI = false;
			iniciachat();
		}

		if (abandonarUI){
			abandonarUI = false;
			recargarUI = false;
			finish();
		}
		
		// Ponemos las variables de refresco...
		refrescador = runnable;
		refrescadorEscribiendo = runnableEscribiendo;
		refrescadorPresencia = runnablePresencia;
		
		// Show tutorial if applicable
		if (AppUtils.isFirstCheck(this, "tutorial_chat")){
			TutorialDialogs.showChatTutorial(this);
		}
		
		
	}
	
	
	
	/**
	 * Handles a share intent saved in PrireRa.v_intentEnviar. Plain text without a stream is built
	 * from title, subject, text and phone number, in that order, and put into the input field, not
	 * sent. A stream becomes a file, and its MIME prefix picks the processing task. The intent is
	 * always cleared at the end so that it is handled once.
	 */
	private void enviaFicheroDesdeIntent() {
		try {
			
			String tipoFichero = PrireRa.v_intentEnviar.getType();
			
			if (tipoFichero != null)
			{
				// Texto plano sin fichero adjunto
				
				if("text/plain".equals(tipoFichero) && 
					PrireRa.v_intentEnviar.getParcelableExtra(Intent.EXTRA_STREAM)==null
					){
					
					String v_texto = "";
					String v_cadena = PrireRa.v_intentEnviar.getStringExtra(Intent.EXTRA_TITLE);
					
					if (v_cadena != null){
					   v_texto += v_cadena;
					}
					
					v_cadena = PrireRa.v_intentEnviar.getStringExtra(Intent.EXTRA_SUBJECT);
					if (v_cadena != null){
					   v_texto += v_cadena;
					}
					
					v_cadena = PrireRa.v_intentEnviar.getStringExtra(Intent.EXTRA_TEXT);
					if (v_cadena != null){
						v_texto += v_cadena;
					}
					
					v_cadena = PrireRa.v_intentEnviar.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					if (v_cadena != null){
						v_texto += v_cadena;
					}
			
					ttexto.setText(v_texto);
				}
				else {
					// Es un ficheroMensaje
					Uri fileUri = (Uri) PrireRa.v_intentEnviar.getParcelableExtra(Intent.EXTRA_STREAM);
					
					// The stream URI path is tried as a file first, and a content URI is resolved
					// through the content resolver when that file does not exist.
					if (fileUri.getPath()!=null){
						File v_fichero = new File(fileUri.getPath());
						
						if (!v_fichero.exists()){
							v_fichero = new File(HHFileUtil.getFilePathFromContentUri(fileUri, getContentResolver()));
						}
						
						if (v_fichero.exists()){
							
							//Cargo el fichero en el mensaje y envio
							
							if(PrireRa.v_intentEnviar.getType().indexOf("image/")!=-1){
								
								processFileTask = new ProcessImageTask(v_fichero,0,false);
								
								ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
								
							}
							
							else if(PrireRa.v_intentEnviar.getType().indexOf("video/")!=-1){
								
								// Shared videos over 25,000,000 bytes go to the editor first, and
								// the edited output comes back as REQUEST_EDIT_VIDEO.
								if (v_fichero.length()>25000000L){
									
									bloquearUI = true;
									Chatlist.pidePassword = false;
									
									final Intent videoEditIntent = new Intent(Chat.this, VideoEditActivity.class);
									videoEditIntent.putExtra("video_original_path", v_fichero.getAbsolutePath());
									videoEditIntent.putExtra("contact_name", PrireRa.v_usuariochat.getCtNombre());
									startActivityForResult(videoEditIntent, REQUEST_EDIT_VIDEO);
								}
								else{
									processFileTask = new ProcessVideoTask(v_fichero,false);
									ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
								}
								
								
							}
							
							else if(PrireRa.v_intentEnviar.getType().indexOf("audio/")!=-1){
								
								processFileTask = new ProcessAudioTask(v_fichero);
								
								ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
								
							}
							
							else if(PrireRa.v_intentEnviar.getType().indexOf("application/")!=-1){
								
								processFileTask = new ProcessFileTask(v_fichero);
								
								ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
								
							}
							
							else if(PrireRa.v_intentEnviar.getType().indexOf("text/plain")!=-1){
								
								processFileTask = new ProcessFileTask(v_fichero);
								
								ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
								
							}
							
						}
					}
					
				}
			}
			
		} catch (Exception ex) {
			Comunes.showCustomToast(this, R.drawable.icn_not_allowed, getResources().getString(R.string.chat_encoding_error), Toast.LENGTH_LONG);
		}
		
		PrireRa.v_intentEnviar = null;
	}
	
	
	/**
	 * Applies changes queued in the static maps: new messages are drawn with read receipts
	 * enabled, status changes update the icons, and both maps are emptied under their own locks
	 * before the view scrolls down.
	 */
	public void refrescaPantalla(){
		try{

			TextView v_nombre = (TextView) findViewById(R.id.tname);

			v_nombre.setText(EmoticonUtil.getEmojiText(this, PrireRa.v_usuariochat.getCtNombre()));
			
			//Refresco y agrego los mensajes nuevos...
			synchronized (nuevos){
				for (Mensaje m: nuevos.values()){
					addmessage(m, true);
				}
				nuevos.clear();
			}
			
			//Cambio de estado de los mensajes
			synchronized (cambios){
				Iterator<String>it = cambios.keySet().iterator();
				while(it.hasNext()){
					String msjid = it.next();
					cambiaEstadoMensaje(msjid,cambios.get(msjid));
				}
				cambios.clear();
			}
			
			//Desplazamos el scroll
			actualizascroll();
			
		}catch(Exception ex){
			MyLog.printStackTrace(ex);
		}
	}
	
	/**
	 * Updates the state icon of an already drawn row. One-to-one chats have four icons (sending
	 * and pending share one); group chats have only two variants, and every state past "sent" uses
	 * the first. A missing row or icon is only logged.
	 */
	public void cambiaEstadoMensaje(String msjid,Integer estado){
		try{
			
			View lmensaje= mensajes.get(msjid);
			
			if (lmensaje==null){
				MyLog.e("NO ENCUENTRO LA IMAGEN DEL MENSAJE "," ID : "+msjid);
			}
			else{
				ImageView istate = (ImageView) lmensaje.findViewById(R.id.istate);
				
				if (istate==null){
					MyLog.e("NO ENCUENTRO LA IMAGEN DEL MENSAJE "," ID : "+msjid);
				}
				else{
					if (Contacto.DEVICE_TYPE_GROUPCHAT.equals(PrireRa.v_usuariochat.getCtdevicetype())==false){
						switch(estado){
							case Mensaje.ESTADO_SENDING:
								istate.setImageResource(R.drawable.state_0);
								break;
							case Mensaje.ESTADO_PENDIENTE:
								istate.setImageResource(R.drawable.state_0);
								break;
							case Mensaje.ESTADO_ENVIADO:
								istate.setImageResource(R.drawable.state_1);
								break;
							case Mensaje.ESTADO_RECIBIDO:
								istate.setImageResource(R.drawable.state_2);
								break;
							case Mensaje.ESTADO_LEIDO:
								istate.setImageResource(R.drawable.state_3);
								break;
							default:
								istate.setImageResource(R.drawable.state_3);
						}
					}	
					else{
						switch(estado){
						case Mensaje.ESTADO_SENDING:
							istate.setImageResource(R.drawable.state_muc0);
							break;
						case Mensaje.ESTADO_PENDIENTE:
							istate.setImageResource(R.drawable.state_muc0);
							break;
						case Mensaje.ESTADO_ENVIADO:
							istate.setImageResource(R.drawable.state_muc1);
							break;
						default:
							istate.setImageResource(R.drawable.state_muc0);
						}
					}
				}
			}

		}catch(Exception ex){
			MyLog.printStackTrace(ex);
		}
		
	}

	private boolean firstTime = false;
	/**
	 * A forced call drops the current list. When the list is null, the loader with ID 50 is
	 * created or restarted, and the result arrives in onLoadFinished. A call that is not forced
	 * while a list is loaded does nothing.
	 */
	private void refrescamensajesLoader(boolean forzado){
		
		if (forzado){
			listaMensajesActivity=null;
		}
		
		if (listaMensajesActivity==null){
			//Cargo los mensajes al arrancar el Chat 
			setSupportProgressBarIndeterminateVisibility (true);
			if (((Loader)getSupportLoaderManager().getLoader(ID))==null){
				getSupportLoaderManager().initLoader(ID, null, this); 
			}
			else{
				getSupportLoaderManager().restartLoader(ID, null, this);
			}
		}
	}
	
	
	/**
	 * Rebuilds the whole body from listaMensajesActivity. A full page (size equal to
	 * LIMITEMENSAJES) suggests more history exists, so the load button appears. With 100 messages
	 * and a limit of 100, the button reads "(100)", and pressing it raises the limit to 200, asks
	 * for a scroll to the top and forces a reload.
	 */
	public void refrescamensajes(){
		try{
			
			cuerpo.removeAllViews();
			mensajes.clear();
			
			if (!v_cargartodos && listaMensajesActivity.size()== LIMITEMENSAJES){
				View chat_button=View.inflate(this, R.layout.chat_button, null);
				
				Button cargartodos = (Button) chat_button.findViewById(R.id.bcargartodos);
				cargartodos.setText(getResources().getString(R.string.Cargarmensajesanteriores) + " (" +mensajesASumar.toString()+")");
				cargartodos.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LIMITEMENSAJES += mensajesASumar;
						scrollDown = false;
						refrescamensajesLoader(true);
					}
				});
				cuerpo.addView(chat_button);
			}
			
			// For a one-to-one contact without a positive CtNum, an "add contact" row opens the
			// system insert-or-edit screen, prefilled with whichever of name, phone and mail are
			// set.
			if (Contacto.DEVICE_TYPE_GROUPCHAT !=PrireRa.v_usuariochat.getCtdevicetype()){
				//Si no esta en mis contactos muestro buton de añadir
				if (PrireRa.v_usuariochat.getCtNum()==null
						|| PrireRa.v_usuariochat.getCtNum()<1){
					
					View chat_addcontact=View.inflate(this, R.layout.chat_addcontact, null);
					
					Button baddcontact = (Button) chat_addcontact.findViewById(R.id.baddcontact);
					baddcontact.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
							intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					     
							if (PrireRa.v_usuariochat.getCtNombre() != null) {
								intent.putExtra(Intents.Insert.NAME, PrireRa.v_usuariochat.getCtNombre());
							}
							if (PrireRa.v_usuariochat.getCtTlf() != null) {
								intent.putExtra(Intents.Insert.PHONE, PrireRa.v_usuariochat.getCtTlf());
							}
							if (PrireRa.v_usuariochat.getCtMail() != null) {
								intent.putExtra(Intents.Insert.EMAIL, PrireRa.v_usuariochat.getCtMail());
							}
							startActivity(intent);	
							refrescamensajesLoader(false);
						}
					});
					cuerpo.addView(chat_addcontact);
				}
			}
			
			// Every incoming message still in the received state is collected during the redraw,
			// so that all its read receipts go out in one batch afterwards.
			mensajesNotificarLectura = new ArrayList<Mensaje>();
			
			for (Mensaje m: listaMensajesActivity){
				addmessage(m, false);
				if (m.getMsjStatus()==Mensaje.ESTADO_RECIBIDO && m.getMsjMode()==Mensaje.MODO_ENTRADA){
					mensajesNotificarLectura.add(m);
				}
			}
			
			actualizascroll();
			
			//Mandar las notificaciones de los mensajes recibidos....
			if (!mensajesNotificarLectura.isEmpty()){
				enviaNotificacionLectura(mensajesNotificarLectura,this);
			}
			
			
		}catch(Exception ex){
			MyLog.printStackTrace(ex);
		}

		
	}
	
	/**
	 * Inflates one row for a message and appends it to the body, or, for a new day, appends a date
	 * separator first. The text is decrypted with the session decryptor unless v_cifrado is false.
	 * Text, subject-change and position-request messages use bubble layouts; every other type uses
	 * thumbnail or file layouts with transfer controls. Messages of type TIPO_POSICION_PENDIENTE
	 * produce no row at all.
	 */
	public void addmessage(final Mensaje m,boolean notificarLectura){
		try{
			View lmensaje = null;
			String textoClaro;
			
			if (!v_cifrado){
				textoClaro = m.getMsjTex();
			}
			else{
				textoClaro = m.getTextoDescifrado(PrireRa.v_descifradorAES);
			}
			
			ImageView istate = null;
			ImageView videoPlay = null;


			if (Mensaje.TIPO_POSICION_PENDIENTE==m.getMsjType()){
				// Mensaje borrado remotamente: no se pinta
			}
			else{
				if (
						m.getMsjType()==Mensaje.TIPO_TEXTO
						||
						m.getMsjType()==Mensaje.TIPO_CAMBIOSUBJECT
						||
						m.getMsjType()==Mensaje.TIPO_SOLICITUD_POSICION
					){
						
					// A subject change is shown as "<author> <changed text> <subject>". The author
					// is the own login for outgoing messages, and for incoming ones the stored
					// contact name, falling back to the raw sender id.
					if (m.getMsjType()==Mensaje.TIPO_CAMBIOSUBJECT){
						Contacto autor = m.getMsjMode()==Mensaje.MODO_ENTRADA ? PrireRa.getSqllite().getContacto(m.getMsjSender()) : null;
						textoClaro = (m.getMsjMode()==Mensaje.MODO_SALIDA ? PrireRa.getUsuario(this).getUsrLogin() : autor != null ? autor.getCtNombre() : m.getMsjSender())
								+ " " + getResources().getString(R.string.subjectcambiado) + " " + new String(textoClaro);
					}
					
				    if  (m.getMsjMode()==Mensaje.MODO_SALIDA){
						lmensaje= View.inflate(this, R.layout.chat_texts, null);
						istate = (ImageView) lmensaje.findViewById(R.id.istate);
				    }
				    else {
				    	lmensaje = View.inflate(this, R.layout.chat_textr, null);
				    }
				    
					TextView textos = (TextView) lmensaje.findViewById(R.id.trtext);
					
					if (typeAvenirReg == null){
						typeAvenirReg=Typeface.createFromAsset(Chat.this.getAssets(),"Avenir_Regular.ttf");
					}
					textos.setTypeface(typeAvenirReg);
					textos.setText(EmoticonUtil.getEmojiText(this, textoClaro));
					
					// The base size is 15; when the preference is set, it is added on top in dip,
					// so a preference of 3 gives 18 dip.
					textos.setTextSize(15); // default value
					
					if(Background.v_pref_textsize!=null){
						try{
							textos.setTextSize(TypedValue.COMPLEX_UNIT_DIP,Background.v_pref_textsize +15);
						}catch(Exception e){
							MyLog.i("Error al cambiar el tamaño de la fuente ", "es "+ Background.v_pref_textsize);
						}
					}						
				}
				else{
					if (Mensaje.MODO_SALIDA == m.getMsjMode()){
						if (Mensaje.TIPO_IMAGEN == m.getMsjType()
								||
							Mensaje.TIPO_VIDEO == m.getMsjType()){
							lmensaje= View.inflate(this, R.layout.chat_minis, null);
							videoPlay = (ImageView) lmensaje.findViewById(R.id.videoPlay);
						}
						else {
							lmensaje= View.inflate(this, R.layout.chat_files, null);
						}
						
						
						istate = (ImageView) lmensaje.findViewById(R.id.istate);
						
						// Mirar si el mensaje está en cola
						if (Mensaje.ESTADO_SENDING==m.getMsjStatus()
							&& 0==m.getAnexoStatus()){
							//El mensaje no se ha enviado
							lmensaje_seleccionado = lmensaje;
						}
						
						final LinearLayout lupload = (LinearLayout) lmensaje.findViewById(R.id.lupload);
						final LinearLayout luploading = (LinearLayout) lmensaje.findViewById(R.id.luploading);
						// Attachment status 0 means not uploaded yet (upload button shown), -1
						// means a transfer is in progress, and any other value means done. For -1,
						// the progress is copied from the row kept in Background.mensajesProgress,
						// and that entry is then replaced by this new row so later progress
						// updates land here.
						if (m.getAnexoStatus()==0){
							lupload.setVisibility(LinearLayout.VISIBLE);
							luploading.setVisibility(LinearLayout.GONE);
						}
						else if (m.getAnexoStatus() == -1){
							CircleProgress barra = (CircleProgress) lmensaje.findViewById(R.id.progressBar1);
							View backmensaje = Background.mensajesProgress.get(m.getMsjId());
							if (backmensaje!= null){										
								CircleProgress barraback = (CircleProgress) backmensaje.findViewById(R.id.progressBar1);
								barra.setMax(barraback.getMax());
								barra.setProgress(barraback.getProgress());
								 //pongo la barra old por la nueva
								Background.mensajesProgress.put(m.getMsjId(), lmensaje);
								lupload.setVisibility(LinearLayout.GONE);
								luploading.setVisibility(LinearLayout.VISIBLE);
							}
							else{
								// Anexo enviado parcialmente
								lupload.setVisibility(LinearLayout.VISIBLE);
								luploading.setVisibility(LinearLayout.GONE);
							}
						}
						else{
							lupload.setVisibility(LinearLayout.GONE);
							luploading.setVisibility(LinearLayout.GONE);
						}
						
						Button bupload = (Button) lmensaje.findViewById(R.id.bupload);
						final View view = lmensaje;
						bupload.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								lmensaje_seleccionado = view;								
								Message msg = Comunes.creaXMPPMensaje(m,PrireRa.v_usuariochat);
								if (msg != null){							
									msg.setPacketID(m.getMsjId());
									ConcurrentAsyncTask.execute(new EnviaFichero(),msg,m);
								}
							}
						});
						// A forwarded attachment whose id matches v_anexoReenviar starts its
						// upload by itself once. The marker is cleared first so that later redraws
						// do not upload it again.
						if (PrireRa.v_anexoReenviar != null && PrireRa.v_anexoReenviar.equals(m.getMsjId())){
							//Mensaje reenviado listo para ser enviado.
							PrireRa.v_anexoReenviar = null;
							if (m.getAnexoStatus()==0){
								bupload.performClick();
							}
						}
					}
					else{
						if (
								Mensaje.TIPO_IMAGEN == m.getMsjType()
								||
								Mensaje.TIPO_VIDEO == m.getMsjType()
								){
							lmensaje= View.inflate(this, R.layout.chat_minir, null);
							videoPlay = (ImageView) lmensaje.findViewById(R.id.videoPlay);
						}
						else {
							lmensaje= View.inflate(this, R.layout.chat_filer, null);
						}
						
						final LinearLayout ldownloading = (LinearLayout) lmensaje.findViewById(R.id.ldownloading);
						// Incoming attachments follow the same status codes: 0 hides the spinner,
						// and -1 reuses the progress of the background row when one exists.
						if (m.getAnexoStatus()==0){
							ldownloading.setVisibility(LinearLayout.GONE);
						}
						else if (m.getAnexoStatus() == -1){
							CircleProgress barra = (CircleProgress) lmensaje.findViewById(R.id.progressBar1);
							View backmensaje = Background.mensajesProgress.get(m.getMsjId());
							if (backmensaje!= null){										
								CircleProgress barraback = (CircleProgress) backmensaje.findViewById(R.id.progressBar1);
								barra.setMax(barraback.getMax());
								barra.setProgress(barraback.getProgress());
								//pongo la barra old por la nueva
								Background.mensajesProgress.put(m.getMsjId(), lmensaje);
							}
							else{
								ldownloading.setVisibility(LinearLayout.GONE);
							}
						}
						else{
							ldownloading.setVisibility(LinearLayout.GONE);
						}
						
						// Tamaño del anexo en formato legible (no se muestra)
						if (Mensaje.TIPO_CONTACTO != m.getMsjType() && Mensaje.TIPO_POSICION != m.getMsjType()
								&& m.getAnexoSize() != null){
							// Integer division truncates: 2,500,000 becomes "2 Mb" and 1,500
							// becomes "1 Kb".
							Integer v_size = Integer.parseInt(m.getAnexoSize());
							String s1;
							if (v_size > 1000000){
								v_size = v_size / 1000000;
								s1 = v_size.toString() + " Mb";
							}
							else if (v_size > 1000){
								v_size = v_size / 1000;
								s1 = v_size.toString() + " Kb";
							}
							else{
								s1 = v_size.toString() + " b";
							}
						}
					}	
					
					
					ImageView miniatura = (ImageView) lmensaje.findViewById(R.id.trimage);
					
					if ( Mensaje.TIPO_IMAGEN == m.getMsjType()
							||
							Mensaje.TIPO_VIDEO == m.getMsjType()
							||
							Mensaje.TIPO_POSICION == m.getMsjType()){	

							byte[] imagen = null;			
								
							// A position body has the form built by procesaposicion,
							// "|LAT|lat|LNG|lng|IMAGE|img|". Splitting it on "|" gives an empty
							// field 0, the latitude at index 2, the longitude at 4 and the base64
							// map image at 6.
							if ( Mensaje.TIPO_POSICION == m.getMsjType()){							
								String delimiter = "\\|";
								String [] temp = textoClaro.split(delimiter);
								if (temp.length >= 2){
									imagen = CodificadorBase64.decode(temp[6].getBytes());
								}
							}
							else{
								// Image and video bodies are the base64 JPEG thumbnails produced
								// by the Process tasks, so the preview needs no file access.
								imagen = CodificadorBase64.decode(textoClaro.getBytes());
							}
							
							if (imagen!=null){
								miniatura.getLayoutParams();
								Bitmap bmImagen = Comunes.getImage(imagen);
								miniatura.setImageBitmap(bmImagen);
							}
					}
					else if (Mensaje.TIPO_SONIDO == m.getMsjType()){
						miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_sound));
					}
					else if (Mensaje.TIPO_FICHERO == m.getMsjType()){
						//Pongo la imagen segun la extension
						
						String tipoFile = HHFileUtil.GetFileExt(m.getAnexoName()).toUpperCase();
						
						if (tipoFile.contains("DOC")){
							miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_file_doc));
						}
						else if (tipoFile.contains("PDF")){
							miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_file_pdf));
						}
						else if (tipoFile.contains("PPT")){
							miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_file_ppt));
						}
						else if (tipoFile.contains("RAR")){
							miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_file_rar));
						}
						else if (tipoFile.contains("ZIP")){
							miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_file_zip));
						}
						else if (tipoFile.contains("TXT")){
							miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_file_txt));
						}
						else if (tipoFile.contains("XLS")){
							miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_file_xls));
						}
						else{
							miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_type_file));
						}
						

					}
					else if (Mensaje.TIPO_CONTACTO == m.getMsjType()){
						//Pongo la imagen for default
						miniatura.setImageDrawable(getResources().getDrawable(R.drawable.icon_vcard_big));
					}
					
					
					if (videoPlay!=null){
						if ( Mensaje.TIPO_VIDEO == m.getMsjType()){	
							videoPlay.setVisibility(View.VISIBLE);
						}
						else{
							videoPlay.setVisibility(View.GONE);
						}
					}
					
					final TextView tsize = (TextView) lmensaje.findViewById(R.id.tsize);
					
					// Attachments get two gestures. A long press shares a decrypted copy. A tap on
					// an incoming attachment that was never downloaded starts FileManager with
					// this row as target; every other tap decrypts and opens it through ShowFile.
					if (m.tieneAdjunto()){					
						ImageView descargaPendiente = (ImageView) lmensaje.findViewById(R.id.descargaPendiente);

	
						if (m.getMsjMode()==Mensaje.MODO_ENTRADA){
							if (m.getAnexoStatus()==0){
								descargaPendiente.setVisibility(LinearLayout.VISIBLE);
							}
							else{
								descargaPendiente.setVisibility(LinearLayout.GONE);
							}
							tsize.setVisibility(TextView.VISIBLE);
							tsize.setText(m.getAnexoSizeCorto());
						}
						
						if (Mensaje.TIPO_POSICION==m.getMsjType()){
							descargaPendiente.setVisibility(LinearLayout.GONE);
						}
						
						miniatura.setOnLongClickListener(new OnLongClickListener() {					
							public boolean onLongClick(View v) {
								try{
									Intent intentcompartir = new Intent(Intent.ACTION_SEND);
									
									if ( Mensaje.TIPO_IMAGEN == m.getMsjType()){
										intentcompartir.setType("image/*");
									}
									else if ( Mensaje.TIPO_VIDEO == m.getMsjType()) {
										intentcompartir.setType("video/*");
									}
									else if ( Mensaje.TIPO_SONIDO == m.getMsjType()){
										intentcompartir.setType("audio/*");
									}
									else if ( Mensaje.TIPO_FICHERO == m.getMsjType()){
										intentcompartir.setType("file/*");
									}
	
										
									// The stored file is run through the session decryptor into
									// the files folder under the attachment's base name, and that
									// plain copy is what gets shared. Any failure is only logged.
									File file_enc = new File(m.getAnexoPath());
									
									if (file_enc.exists()){
	
										tmp_actual_file = HHFileUtil.getFicheroFiles(nombreAnexo(m.getAnexoName()));
										
										HHCifrador.cifraFichero(PrireRa.v_descifradorAES, file_enc, tmp_actual_file);
										
										if(tmp_actual_file.exists()){
											intentcompartir.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp_actual_file));
										    startActivity(Intent.createChooser(intentcompartir, getResources().getString(R.string.Compartirusando)));
										}
									}	
								}catch(Exception ex){
									MyLog.e("ERROROROROROR", "PARA COMPARTIR EL ARCHIVO");
								}
								return true;
							}
						});
						final View view = lmensaje;
						miniatura.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (m.getMsjMode()==Mensaje.MODO_ENTRADA
									&& m.getAnexoStatus()==0){
									//Descargar
									lmensaje_seleccionado = view;
									MyLog.i("Descarga on click", "ahora: " + System.currentTimeMillis());
									FileManager fileManager = new FileManager(Chat.this,
											PrireRa.getUsuario(Chat.this).getUsrId(), 
											m, Chat.this, lmensaje_seleccionado);
									fileManager.doDownload();
								}
								else{
									MyLog.i("MOSTRAR 1 ", " es -> " + System.currentTimeMillis());
									ConcurrentAsyncTask.execute(new ShowFile(),m);
								}
							}
						});
					}
					else if (m.getMsjType()==Mensaje.TIPO_POSICION
						|| m.getMsjType()==Mensaje.TIPO_CONTACTO	){
						
						if (m.getMsjMode()==Mensaje.MODO_ENTRADA){
							//Necesitamos formatear el tamaño a vacio...
							tsize.setVisibility(TextView.GONE);
						}
						
						final String v_textoclaro = textoClaro;
						// Tapping a position opens a geo: URI built from fields 2 and 4 of the
						// body. Tapping a vCard opens the add-contact dialog, with the add button
						// hidden for messages this user sent.
						miniatura.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (m.getMsjType()==Mensaje.TIPO_POSICION){
									String uri = null;
										String delimiter = "\\|";
										String [] temp = v_textoclaro.split(delimiter);
										
										if (temp[2]!=null && temp[4]!=null){
											uri = "geo:0,0?q="+temp[2]+","+temp[4]+" ("+getResources().getString(R.string.Ubicacion)+")";
											Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(intent);
										}
								}
								else if (m.getMsjType()==Mensaje.TIPO_CONTACTO){
									if (m.getMsjMode()==Mensaje.MODO_ENTRADA){
										addContact(v_textoclaro,false);
									}
									else{
										addContact(v_textoclaro,true);
									}
									
								}
								
							}
						});	
					}
					else{
						if (m.getMsjMode()==Mensaje.MODO_ENTRADA){
							tsize.setVisibility(TextView.GONE);
						}
					}
				}
				
				// A single message drawn live gets its read receipt at once. This replaces the
				// shared pending list with a one-element list.
				if (m.getMsjMode()==Mensaje.MODO_ENTRADA
					&&
					notificarLectura && m.getMsjStatus() == Mensaje.ESTADO_RECIBIDO){
					mensajesNotificarLectura = new ArrayList<Mensaje>();
					mensajesNotificarLectura.add(m);
					enviaNotificacionLectura(mensajesNotificarLectura,this);
				}
				if (istate!=null){
					Integer estado = m.getMsjStatus();
					if (Contacto.DEVICE_TYPE_GROUPCHAT.equals(PrireRa.v_usuariochat.getCtdevicetype())==false){
						switch(estado){
							case Mensaje.ESTADO_SENDING:
								istate.setImageResource(R.drawable.state_0);
								break;
							case Mensaje.ESTADO_PENDIENTE:
								istate.setImageResource(R.drawable.state_0);
								break;
							case Mensaje.ESTADO_ENVIADO:
								istate.setImageResource(R.drawable.state_1);
								break;
							case Mensaje.ESTADO_RECIBIDO:
								istate.setImageResource(R.drawable.state_2);
								break;
							case Mensaje.ESTADO_LEIDO:
								istate.setImageResource(R.drawable.state_3);
								break;
							default:
								istate.setImageResource(R.drawable.state_3);
						}
					}
					else{
						switch(estado){
						case Mensaje.ESTADO_SENDING:
							istate.setImageResource(R.drawable.state_muc0);
							break;
						case Mensaje.ESTADO_PENDIENTE:
							istate.setImageResource(R.drawable.state_muc0);
							break;
						case Mensaje.ESTADO_ENVIADO:
							istate.setImageResource(R.drawable.state_muc1);
							break;
						default:
							istate.setImageResource(R.drawable.state_muc0);
						}
					}
				}
				
				TextView textoh = (TextView) lmensaje.findViewById(R.id.trhora);
				textoh.setText(m.getMsjHora());
				
				TextView tprotected = (TextView) lmensaje.findViewById(R.id.tprotected);
				if (1 == m.getMsjProtegido()){
					tprotected.setVisibility(View.VISIBLE);
				}
				else{
					tprotected.setVisibility(View.GONE);
				}
				
				final LinearLayout contenedor = (LinearLayout) lmensaje.findViewById(R.id.chatline);
				contenedor.setBackgroundResource(android.R.drawable.list_selector_background);
				// A long press remembers the message and its container, because
				// onContextItemSelected needs both and the menu info carries neither.
				contenedor.setOnLongClickListener(new OnLongClickListener() {
				    @Override
				    public boolean onLongClick(View v) {
				    	v_mensajeSeleccionado = m;
				    	v_mensajeSeleccionadoLayout = contenedor;
				        v.showContextMenu();
				        return true;
				    }
				});
				
				this.registerForContextMenu(contenedor);
				mensajes.put(m.getMsjId(),lmensaje);
				
				DateFormat.getDateFormat(this);
				// Server dates are compared as yyyy-MM-dd, so for messages from days A, A and B,
				// separators go in before the first A and before B. Each new separator also resets
				// lgroupchat. A date that fails to parse only logs and draws no separator.
				SimpleDateFormat v_formateador = new SimpleDateFormat("yyyy-MM-dd");
				
				try{
					Date v_fechad = v_formateador.parse(m.getMsjFechaServidorString());
					if (!v_fechad.equals(v_fechapintada)){
						v_fechapintada = v_fechad;
						View chat_date=View.inflate(this, R.layout.chat_date, null);
						TextView tdate = (TextView) chat_date.findViewById(R.id.tdate);
						SimpleDateFormat v_formateador1 = new SimpleDateFormat (getResources().getString(R.string.fechachat));
						tdate.setText(v_formateador1.format(v_fechad));
						cuerpo.addView(chat_date);
						lgroupchat = null;
					}
				}catch(ParseException pex){
					MyLog.printStackTrace(pex);
				}
				
				// One-to-one rows hide the sender block. Group rows show a 44 dp photo or a
				// coloured avatar with the sender name. The name comes from the stored contact,
				// else from the first occupant of the room, else from the first three characters
				// of the sender id: "abcdef" gives "abc" and "ab" stays "ab".
				if ((m.getMsjMode()==Mensaje.MODO_ENTRADA)){

					ImageView Foto = (ImageView) lmensaje.findViewById(R.id.foto);
					LinearLayout lProfile = (LinearLayout) lmensaje.findViewById(R.id.lProfile);
					LinearLayout lAvatar = (LinearLayout) lmensaje.findViewById(R.id.lAvatar);
					TextView lAvatarText = (TextView) lmensaje.findViewById(R.id.lAvatarText);
					FrameLayout fFoto = (FrameLayout) lmensaje.findViewById(R.id.fFoto);
					final TextView tsender = (TextView) lmensaje.findViewById(R.id.tsender);
					
					
					if (Contacto.DEVICE_TYPE_GROUPCHAT.equals(PrireRa.v_usuariochat.getCtdevicetype())==false){
						lProfile.setVisibility(LinearLayout.GONE);
						fFoto.setVisibility(FrameLayout.GONE);
						lAvatar.setVisibility(LinearLayout.GONE);
						tsender.setVisibility(View.GONE);
					}
					else{
						lProfile.setVisibility(LinearLayout.VISIBLE);
						tsender.setVisibility(View.VISIBLE);
						

						if (typeAvenirReg == null){
							typeAvenirReg=Typeface.createFromAsset(Chat.this.getAssets(),"Avenir_Regular.ttf");
						}
						tsender.setTypeface(typeAvenirReg);
						
						String ctc_name="";
						Contacto ctc = PrireRa.getSqllite().getContacto(m.getMsjSender());
						
						if (ctc == null){
							List<Ocupante>ocupantes = PrireRa.getSqllite().getOcupantesSala(m.getMsjSender());
							if (ocupantes !=null && !ocupantes.isEmpty()){
								ctc = new Contacto();
								ctc.setCtPrivate(0);
								ctc.setCtdevicetype("0");
								ctc.setCtNombre(ocupantes.get(0).getContactId());
							}
						}
						if (ctc != null && ctc.getCtNombre().length()>0){
							 ctc_name = ctc.getCtNombre();
						}
						else{
							int tmin = Math.min(m.getMsjSender().length(),3);
							ctc_name = m.getMsjSender().substring(0,tmin);
						}
							
						if (ctc == null || ctc.getCtImage()==null){
							//Unset image from PROFILE
							
							fFoto.setVisibility(FrameLayout.GONE);
							int size = 44;
							final ViewGroup.LayoutParams lp = lAvatar.getLayoutParams();
							lp.height = Comunes.dpToPx(size, this);
					        lp.width = Comunes.dpToPx(size, this);
					        lAvatarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
							lAvatar.setVisibility(LinearLayout.VISIBLE);
							
							tsender.setText(ctc_name);
							
							GradientDrawable myGrad = (GradientDrawable) lAvatar.getBackground();
							myGrad.setColor(Comunes.generaColoresAvatar(this,ctc_name.hashCode()));
							
							Comunes.generaContactoName(this, lAvatarText, ctc_name);
							
						}
						else {
							//Set image from PROFILE
							try{
								tsender.setText(ctc_name);
			
								int size  = 44;
								final ViewGroup.LayoutParams lp = fFoto.getLayoutParams();
						        lp.height = Comunes.dpToPx(size, this);
						        lp.width = Comunes.dpToPx(size, this);
						        
								fFoto.setVisibility(FrameLayout.VISIBLE);
								lAvatar.setVisibility(LinearLayout.GONE);
								Foto.setImageBitmap(Comunes.getImageForList(ctc.getCtImage(),84));

							}catch(Exception e){
								MyLog.printStackTrace(e);
							}
							
						}
					}
					
				}
				
				// Rows are meant to go into a container inside lgroupchat. With lgroupchat null,
				// the lookup throws and the catch appends the row straight to the body. Every
				// assignment of lgroupchat shown here sets it to null.
				try{
					LinearLayout lcontainer = (LinearLayout) lgroupchat.findViewById(R.id.lcontainer);
					lcontainer.addView(lmensaje);
				}catch(Exception e){
					chatdegruposender=null;
					cuerpo.addView(lmensaje);
				}

			}
		}catch(Exception ex){
			MyLog.printStackTrace(ex);
		}
		
	}
	

	/**
	 * Deletes the stored history of this contact and restarts the loader, so the redraw shows the
	 * emptied list.
	 */
	public void deleteChat(){
		
		try{
			PrireRa.getSqllite().deleteChat(PrireRa.v_usuariochat.getContactId());
		}catch(Exception ex){
			MyLog.printStackTrace(ex);
		}	
		getSupportLoaderManager().restartLoader(ID, null, this);
	}
	
	/**
	 * The context menu depends on the long-pressed message: copy only for text, save only for
	 * attachments in status 1 or 2, and for protected messages delete is hidden and "unprotect"
	 * replaces "protect".
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    if (v_mensajeSeleccionado!=null){
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.chat_context, menu);
		    
		    if (Mensaje.TIPO_TEXTO == v_mensajeSeleccionado.getMsjType()){
		    	menu.findItem(R.id.ocopiar).setVisible(true);
		    }
		    
		    if (v_mensajeSeleccionado.tieneAdjunto()
		    		&&
				(	v_mensajeSeleccionado.getAnexoStatus()==1
				||	v_mensajeSeleccionado.getAnexoStatus()==2	 )	){
		    	menu.findItem(R.id.oGuardarDocumento).setVisible(true);
		    }
		    
		    if  ( 1 == v_mensajeSeleccionado.getMsjProtegido()){
		    	menu.findItem(R.id.oeliminar).setVisible(false);
		    	menu.findItem(R.id.oProtegerMensaje).setVisible(false);
		    	menu.findItem(R.id.oDesprotegerMensaje).setVisible(true);
		    }
		    else{
		    	menu.findItem(R.id.oProtegerMensaje).setVisible(true);
		    	menu.findItem(R.id.oDesprotegerMensaje).setVisible(false);
		    }
	    }
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			// The text is decrypted up front because both copy and speak need it. Every other
			// branch ignores it.
			String v_textoclaro = v_mensajeSeleccionado.getTextoDescifrado(PrireRa.v_descifradorAES);
			
			if(R.id.ocopiar == item.getItemId()){			
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(v_textoclaro);
			}
			else if (R.id.oeliminar == item.getItemId()){
				// Deletion goes to the database first, and the loader restart then redraws the
				// list without the message.
				PrireRa.getSqllite().borraMensaje(v_mensajeSeleccionado.getMsjId());
				getSupportLoaderManager().restartLoader(ID, null, this);
			}
			else if (R.id.oreenviar == item.getItemId()){
				// Forwarding only stores the message and goes back to the chat list, where a
				// target chat is chosen; the attachment upload happens later through
				// v_anexoReenviar in addmessage.
				PrireRa.v_mensajeReenviar = v_mensajeSeleccionado;
				//Volver a la lista de chats
				Intent i = new Intent(this, Chatlist.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
			}
			else if (R.id.oGuardarDocumento == item.getItemId()){
				ConcurrentAsyncTask.execute(new GuardaFichero(),v_mensajeSeleccionado);
			}
			else if (R.id.oProtegerMensaje == item.getItemId()){
				// Protection changes are saved and reflected on the badge of the stored row right
				// away, without a reload.
				v_mensajeSeleccionado.setMsjProtegido(1);
				PrireRa.getSqllite().updateMensaje(v_mensajeSeleccionado,false);
				TextView tprotected = (TextView) v_mensajeSeleccionadoLayout.findViewById(R.id.tprotected);
				tprotected.setVisibility(View.VISIBLE );
			}
			else if (R.id.oDesprotegerMensaje == item.getItemId()){
				v_mensajeSeleccionado.setMsjProtegido(0);
				PrireRa.getSqllite().updateMensaje(v_mensajeSeleccionado,false);
				TextView tprotected = (TextView) v_mensajeSeleccionadoLayout.findViewById(R.id.tprotected);
				tprotected.setVisibility(View.GONE);
			}
			else if (R.id.oReproducir == item.getItemId()){
				// Speech plays only when the engine initialised and nothing is being spoken
				// already; a long press during playback does nothing.
				if (tts!=null && v_textoclaro !=null){
					if (!tts.isSpeaking()){
						tts.speak(v_textoclaro, TextToSpeech.QUEUE_FLUSH, null);
					}
				}
			}
		} catch (Exception ex) {
			MyLog.printStackTrace(ex);
		}
        return false;
	}

	/**
	 * Resets the list so the loader reloads, paints the header (yellow name and secure-zone badge
	 * for private contacts, blocked badge for locked ones), rebinds the send button and finally
	 * asks the loader for messages.
	 */
	public void iniciachat(){
		try{
			
			listaMensajesActivity = null;
		
			TextView v_nombre = (TextView) findViewById(R.id.tname);
			
			if (PrireRa.v_usuariochat != null){
				v_nombre.setText(EmoticonUtil.getEmojiText(this, PrireRa.v_usuariochat.getCtNombre()));
			}

			ScrollView sv = (ScrollView) findViewById(R.id.lcuerpo);
			sv.setBackgroundResource(R.color.blancoforzado);
			
			View secureZoneView = getSupportActionBar().getCustomView().findViewById(R.id.chat_secure_zone_view);
	 		
	 		if (PrireRa.v_usuariochat!=null && PrireRa.v_usuariochat.getCtPrivate()!=null && PrireRa.v_usuariochat.getCtPrivate()==1){
	 			v_nombre.setTextColor(getResources().getColor(R.color.amarillo));
	 			secureZoneView.setVisibility(View.VISIBLE);
	 		}
	 		else{
	 			v_nombre.setTextColor(getResources().getColor(R.color.blanco));
	 			secureZoneView.setVisibility(View.GONE);
	 		}
	 		
	 		View blockedView = getSupportActionBar().getCustomView().findViewById(R.id.chat_blocked_view);
	 		
	 		if (PrireRa.v_usuariochat!=null && PrireRa.v_usuariochat.getCtLock()!=null && PrireRa.v_usuariochat.getCtLock()==1){
	 			blockedView.setVisibility(View.VISIBLE);
	 		}
	 		else{
	 			blockedView.setVisibility(View.GONE);
	 		}
			
			ImageButton bchat = (ImageButton) findViewById(R.id.bsend);
					
			bchat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A locked contact gets a toast and nothing is sent. An empty or
					// whitespace-only field shows the hint to hold the button for voice instead.
					if (Integer.valueOf(1).equals(PrireRa.v_usuariochat.getCtLock())){
						Comunes.showCustomToast(Chat.this, 
								R.drawable.icn_block, 
								getResources().getString(R.string.usuarioBloqueado), Toast.LENGTH_LONG);
					}
					else{

						if (ttexto.getText().toString().trim().length()==0){
							
							Toast toast = Toast.makeText(Chat.this, R.string.MantenPresionado, Toast.LENGTH_LONG); 
							
							toast.show();
						}
						else{

							 // The message takes the packet id as its own id, so later status
							 // changes keyed by id match both the row and the XMPP packet. It is
							 // drawn before sending, so it appears at once in the sending state.
							 final Mensaje msj = Comunes.creaMensaje(ttexto.getText().toString(),Mensaje.TIPO_TEXTO,PrireRa.v_usuariochat);
							 
							 if (msj != null){
								 final Message msg = Comunes.creaXMPPMensaje(msj,PrireRa.v_usuariochat);
								 
								 if (msg != null){
									 msj.setMsjId(msg.getPacketID());
									
									 addmessage(msj, true);
									 actualizascroll();
									 ConcurrentAsyncTask.execute(new EnviaMensaje(),msg,msj);
									 GATracker.track(Chat.this, "SEND_MESSAGE");
								 }
								
								ttexto.setText("");
							 }
						}	
						
					}
				}//onCLICK
				
			});	
			
			refrescamensajesLoader(false);
			
		}catch(Exception ex){
			MyLog.printStackTrace(ex);
		}
	}


	
	/****************************************************************************************************/
    //**************************
    //Mirar Entregado y Leido **
    //**************************
    public static void enviaNotificacionLectura(final List<Mensaje>mensajes,final Context contexto){

	        Thread trheadConexion = new Thread(){
				@Override
				public void run() {
			    	try{
			    		Connector.connectRunable(contexto,mHandler);
			    		
			    		if (PrireRa.connected){
							String msjids="";
							for(Mensaje ms: mensajes){
								if (PrireRa.v_usuariochat!=null
									&& Contacto.DEVICE_TYPE_GROUPCHAT.equals(PrireRa.v_usuariochat.getCtdevicetype())==false
									&& PrireRa.getUsuario(contexto)!=null
									&& PrireRa.v_usuariochat.notificarLectura()){
									msjids +=":"+ms.getMsjId();
								}
								ms.setMsjStatus(Mensaje.ESTADO_LEIDO);
								PrireRa.getSqllite().updateMensajeStatusNotificacion(ms);
								
							}
							
							if (msjids.length()>0){
								Comunes.enviaNotificacionLectura(PrireRa.v_usuariochat, msjids);
							}
							
							mensajesNotificarLectura.clear();
			    		}
			    		
			    	}catch(Exception ex){
			    		MyLog.printStackTrace(ex);
			    	}
				}
	        };
	        trheadConexion.start();

	}
	
	 
	 

	 /**
	  * Refreshes the header status. For one-to-one chats it reads the server-side block flag on
	  * the first run only and then the last activity. For groups it re-creates the room when its
	  * status is not operational and lists the members as "<you>, A, B". onPostExecute copies a
	  * changed block flag into the database and repaints the header, the status and the menu.
	  */
	 class Presencia extends AsyncTask<Object, Integer, Integer> {
		 Integer bloqueadoservidor = null;
		
	        @Override
	        protected void onPreExecute() {
	        	v_defaultActividad="";
	        }
	 
	        @Override
	        protected Integer doInBackground(Object... msj) {
	        	try {
					if(!PrireRa.connected){
						MyLog.i("PRESENCIA", "INTENTA CONECTAR "+PrireRa.connected +" y  connecting "+PrireRa.connecting);
						Connector.connectRunable(Chat.this,mHandler); 
					}
					else{

						MyLog.i("PRESENCIA", "PIDE LA PRESENCIA "+PrireRa.connected +" y  connecting "+PrireRa.connecting);
						
						if (Contacto.DEVICE_TYPE_GROUPCHAT !=PrireRa.v_usuariochat.getCtdevicetype()){
							// firstTime is raised in onCreate, so the blocked state is asked from
							// the server once per screen creation and not on every 8-second poll.
							if (firstTime){
								firstTime=false;
								bloqueadoservidor = Comunes.isBloqueadoUsuario(PrireRa.v_usuariochat);
							}	
							checkPresence(false);
						}
						else{
							try{
								if (Contacto.GROUPCHAT_STATUS_OPERATIVO.equals(PrireRa.v_usuariochat.getCtStatus())==false){
										try{
											Comunes.creaMultiuserChat(PrireRa.v_usuariochat.getCtNombre(),
													PrireRa.v_usuariochat.getContactId(),PrireRa.v_usuariochat.getCtdeviceid(),Chat.this,mHandler); 
										}catch(Exception ex){
											MyLog.printStackTrace(ex);
										}
								}
								v_defaultActividad="";
								PrireRa.v_miembrosMuc = MUCHack.getAffiliates(Chat.this);

								// The member names are joined with ", ", then the "you" label is
								// put in front: members A and B give "<you>, A, B".
								for(Contacto ctc : PrireRa.v_miembrosMuc) {
									if (v_defaultActividad.length()>0){
										v_defaultActividad += ", ";
									}
									v_defaultActividad += ctc.getCtNombre();
								}

								v_defaultActividad = getResources().getString(R.string.Usted)+", " + v_defaultActividad;
							}catch(Exception e){
								MyLog.printStackTrace(e);
							}
						}	
					}
	        	}catch(Exception ex){
	        		MyLog.printStackTrace(ex);
	        	}
	        	return 0;
	        }
	 
	        @Override
	        protected void onPostExecute(Integer result) {
	        	if (PrireRa.v_usuariochat!=null
	        		&& Contacto.DEVICE_TYPE_GROUPCHAT !=PrireRa.v_usuariochat.getCtdevicetype()) {
		        	//Miro si se ha encontrado el valor de si está Bloqueado
		        	if (bloqueadoservidor!=null && !bloqueadoservidor.equals(PrireRa.v_usuariochat.getCtLock())){
		        		MyLog.e(LOG_TAG,"Bloqueando usuario! bloqueadoservidor = " + bloqueadoservidor + ", getCtLock() = "+PrireRa.v_usuariochat.getCtLock());
		        		PrireRa.v_usuariochat.setCtLock(bloqueadoservidor);
		        		PrireRa.getSqllite().updateContacto(PrireRa.v_usuariochat);
		        	}
	        	}
				inicializaIconos();
	        	v_lastcon.setText(v_defaultActividad);
	        	supportInvalidateOptionsMenu();
	        }

	       
	    }
	 
	 //Private timer to write "escribiendo".
	 class Escribiendo extends AsyncTask<Object, Integer, Integer> {
	        @Override
	        protected Integer doInBackground(Object... msj) {
				try {
					//Mientras estemos en los intervalos de Escribiendo
					while (escribiendo!=null && escribiendo > new Date().getTime()){
						Thread.sleep(3000);
					}

				} catch (InterruptedException e) {
					MyLog.printStackTrace(e);
				}
	        	
				return 0;
	        }
	        @Override
	        protected void onPreExecute() {
	        	v_lastcon.setText(getResources().getString(R.string.escribiendo));
	        }

	        @Override
	        protected void onPostExecute(Integer result) {
	        	v_defaultActividad = getResources().getString(R.string.enlinea);
	        	v_lastcon.setText(v_defaultActividad);
	        	escribiendo = null;
	        	MyLog.i("v_lastcon", "ES: "+v_lastcon.getText());
	        }
	    }
	 
	 
	 
	 	/**
	 	 * Turns the contact's idle seconds into the status text. Zero means online. Otherwise the
	 	 * last-seen moment is now minus the idle time, and a format is picked. Idle 5 h at 02:00
	 	 * gives 21:00 of the previous day, under 24 h but on another day, so the "yesterday"
	 	 * format is used. Idle 30 h at 10:00 gives 04:00 of the previous day, under 48 h, and
	 	 * after moving "now" back one day the days match, so "yesterday" again. Presencia passes
	 	 * false because it runs off the UI thread, and its onPostExecute sets the text.
	 	 */
	 	private void checkPresence(Boolean onUi){
			
			LastActivity  activity=null;
			
			try {
				activity = LastActivityManager.getInstanceFor(PrireRa.connection).getLastActivity(PrireRa.v_usuariochat.getContactId()+"@messenger.example");
			} catch (Exception e) {
				MyLog.i("No tengo Actividad", "por: "+e.getMessage());
			}
	        
		
			if( activity !=null){
				
				if(activity.getIdleTime()==0){
					v_defaultActividad = getResources().getString(R.string.enlinea);
				}
				else if(activity.getIdleTime()>0){
					
					long l = activity.getIdleTime()*1000;
					
					Calendar v_fultima = Calendar.getInstance();
					Calendar v_fahora = Calendar.getInstance();
					v_fultima.add(Calendar.SECOND, (int)activity.getIdleTime()*-1);
					
					SimpleDateFormat v_formateador;
					
					long undia =24*60*60*1000;
					
					//ultimo dia (24 horas)
					if(v_fahora.getTimeInMillis()-v_fultima.getTimeInMillis()<undia){
						
						if (v_fahora.get(Calendar.DAY_OF_YEAR) == v_fultima.get(Calendar.DAY_OF_YEAR)){
							v_formateador = new SimpleDateFormat (getResources().getString(R.string.fechaHoyPresencia));
						}
						else{
							v_formateador = new SimpleDateFormat (getResources().getString(R.string.fechaAyerPresencia));
						}
					}
					// segundo dia
					else if(v_fahora.getTimeInMillis()-v_fultima.getTimeInMillis()<2*undia){
						
						v_fahora.add(Calendar.DAY_OF_YEAR, -1);
						
						if (v_fahora.get(Calendar.DAY_OF_YEAR) == v_fultima.get(Calendar.DAY_OF_YEAR)){
							v_formateador = new SimpleDateFormat (getResources().getString(R.string.fechaAyerPresencia));
						}
						else{
							v_formateador = new SimpleDateFormat (getResources().getString(R.string.fechaAntesPresencia));
						}
					}
					else{
						v_formateador = new SimpleDateFormat (getResources().getString(R.string.fechaAntesPresencia));
					}
					v_defaultActividad = v_formateador.format(v_fultima.getTime());
				}
				if (onUi)v_lastcon.setText(v_defaultActividad);
			}
	

	}

	 /*************************
	  * TIMER PRESENCIA      **
	  *************************/
	 	
	 	private static Timer presenciaTimer;
	 	/**
	 	 * Runs every 8 seconds while refrescadorPresencia is set. It skips the presence query
	 	 * while the typing label is showing, so the label is not overwritten, retries pending read
	 	 * receipts and then posts itself again. If it runs while the hook is null it stops
	 	 * reposting, and only startTimerPresencia posts it again.
	 	 */
	 	public Runnable runnableEstado = new Runnable(){
            public void run(){
            	if (refrescadorPresencia!=null){
            		if (v_lastcon.getText().equals(getResources().getString(R.string.escribiendo))){
            			MyLog.i("No pido actividad","por escribiendo");
            		}
                	else{
            			refrescadorPresencia.run();
                	}
                	
                	if (mensajesNotificarLectura!=null && !mensajesNotificarLectura.isEmpty()){
                		MyLog.i("Notificia la lectura","desde el refrescador");
                		enviaNotificacionLectura(mensajesNotificarLectura,Chat.this);
                	}
                	mHandlerPresencia.postDelayed(this, 8000);
            	}
		     }
		};
		
		/**
		 * Only one-to-one chats are polled, and the first tick comes 8 seconds after creation
		 * because onCreate already ran one Presencia.
		 */
		public void startTimerPresencia(){

			if (Contacto.DEVICE_TYPE_GROUPCHAT !=PrireRa.v_usuariochat.getCtdevicetype()){
				try {

					mHandlerPresencia = new Handler();
					mHandlerPresencia.postDelayed(runnableEstado, 8000);

				} catch (Exception e) {
				}
			}

		}

		/**
		 * Cancels and drops presenciaTimer when one is set. The Handler loop in runnableEstado is
		 * not affected.
		 */
		public void stopTimerPresencia(){

			try{
				if (presenciaTimer!=null){
				    presenciaTimer.cancel();
				    presenciaTimer.purge();
				    presenciaTimer=null;
				}

			}
			catch(Exception ex){
				MyLog.printStackTrace(ex);
			}

		}
	/***************************** TIMER PRESENCIA FIN *******************************/
		
		public  Runnable runnablePresencia = new Runnable(){
            public void run(){
            	try{
            		ConcurrentAsyncTask.execute(new Presencia());
            	}catch(Exception ex){
            		MyLog.printStackTrace(ex);
            	}
            }
		};
	/*******************************************************************************/
		

		
		public Runnable runnableEscribiendo = new Runnable(){
		    @Override
	            public void run(){
	            	try{
	    				v_lastcon.setText(v_defaultActividad);
	    				if (escribiendo!= null){
	    				    ConcurrentAsyncTask.execute(new Escribiendo());
	    				}
	            	}catch(Exception ex){
	            		MyLog.printStackTrace(ex);
	            	}
	            }
		};
			
		
		public Runnable runnable =  new Runnable(){
		    @Override
	            public void run(){
	            	refrescaPantalla();
	            }
		};
		
	    /**
	     * Sends a message and its stored record through Comunes. On success it starts the sending
	     * timer and redraws the queued changes; on failure it starts the pending timer instead.
	     */
	    private class EnviaMensaje extends AsyncTask<Object, Integer, Mensaje> {

			@Override
			protected Mensaje doInBackground(Object... msj) {
				Mensaje mensaje = null;
				try {
					
					Message msg = (Message) msj[0];
					Mensaje mensaje1 = ( Mensaje) msj[1];
					mensaje=Comunes.enviaMensajeNuevo(msg, mensaje1,PrireRa.v_usuariochat,Chat.this,mHandler);
				} catch (Exception e) {
					MyLog.printStackTrace(e);
				}
				return mensaje;
			}
			@Override
	        protected void onPostExecute(Mensaje result) {
				
				if (result!=null){
					MyLog.i("Asinc TASK", "MENSAJE ENVIADO OK ");
					Comunes.startTimerSending(Chat.this,mHandler);
					refrescaPantalla();
				}
				else{
					MyLog.i("Asinc TASK", "MENSAJE NO ENVIADO ");
					Comunes.startTimerPendientes(Chat.this,mHandler);
				}

			}
		}
	    
	    /**
	     * Uploads an attachment and then sends its message. The message is first saved as sent
	     * with attachment status 0. The file is decrypted with the device key and encrypted with
	     * the session key decoded from the message token into a temporary file. Chunk 0 is
	     * uploaded here to obtain the server file id, and every later chunk is uploaded by its own
	     * EnviaFicheroParte task. The temporary file is deleted in finally, after all chunks have
	     * been read into strings.
	     */
	    private class EnviaFichero extends AsyncTask<Object, Integer, Boolean> {
	    	
	    	private int numeroTrozos=0;
	    	CircleProgress barra ;
	    	String msjId ="";
	    	
	    	@Override
	        protected void onPreExecute() {
	    		// The row is switched to the spinner and the bar is set to 0 out of 100 before the
	    		// background work starts, while lmensaje_seleccionado still points at this
	    		// transfer's row.
	    		LinearLayout lupload = (LinearLayout) lmensaje_seleccionado.findViewById(R.id.lupload);
	    		LinearLayout luploading = (LinearLayout) lmensaje_seleccionado.findViewById(R.id.luploading);
	    		lupload.setVisibility(LinearLayout.GONE);
	    		luploading.setVisibility(LinearLayout.VISIBLE);
	    		barra = (CircleProgress) lmensaje_seleccionado.findViewById(R.id.progressBar1);	    		
	    		barra.setMax(100);
	    		barra.setProgress(0);
	    	}
			@Override
			protected Boolean doInBackground(Object... msj) {
				Boolean result = false;
				
				File v_fichero_enc=null;
			
				try {									
					Message msg = (Message) msj[0];
					Mensaje mensaje = (Mensaje) msj[1];
					
					msjId = mensaje.getMsjId();
					// Registering the row under the message id lets redraws and EnviaFicheroParte
					// find the live progress bar even after the body has been rebuilt.
					Background.mensajesProgress.put(msjId, lmensaje_seleccionado);
					
					String id = "";
					InputStream is64=null;	
			
					File fichero = new File(mensaje.getAnexoPath());
					if(fichero.exists()){	
						mensaje.setAnexoStatus(0);
						mensaje.setMsjStatus(Mensaje.ESTADO_ENVIADO);
						PrireRa.getSqllite().addMensajePorTipo(mensaje);		
						
						if (mensaje.getAnexoStatus()==0){
							//El mensaje ha sido grabado y el fichero está cifrado con la clave del dispositivo
							MyLog.i("El fichero es original ", "es " + fichero.getAbsolutePath()+" y "+fichero.exists() + " size "+fichero.length());															
							//Descifrar el fichero y cifrarlo con la clave de sesion y enviarla								
							bloquearUI = true;
							byte[] claveSesion = CodificadorBase64.decode(mensaje.getMsjToken());					
							v_fichero_enc =  HHFileUtil.getFicheroTemp(mensaje.getMsjId());
										
							Cipher cifradorDestino = HHCifrador.getCifradorAES(claveSesion, Cipher.ENCRYPT_MODE);
							HHCifrador.descifrayCifraFichero(PrireRa.v_descifradorAES,fichero, cifradorDestino, v_fichero_enc);	
					
							//enviamos el fichero cifrado con la session
							long longitudFichero = v_fichero_enc.length();
							MyLog.i("El fichero es cifrado ", " size " + longitudFichero);
							
							bloquearUI = false;
								
							// Tamaño del trozo segun el tamaño del fichero
							int CHUNK_SIZE = 10000;
							
							// The chunk length follows the encrypted size. 50,000 bytes uses
							// 10,000-byte chunks, giving 5; 1,500,000 bytes uses 100,000, giving
							// 15; 3,000,000 bytes uses 250,000, giving 12. Exactly 100,000 bytes
							// is not above the lower threshold, so it falls back to 10,000 and
							// gives 10 chunks.
							if (longitudFichero > CHUNK_CONTROL && longitudFichero < CHUNK_CONTROL_GRANDE){
								CHUNK_SIZE = CHUNK_CONTROL;
							}
							else if(longitudFichero >= CHUNK_CONTROL_GRANDE){
								CHUNK_SIZE = 250000;
							}
							
							numeroTrozos = (int) longitudFichero / CHUNK_SIZE;
							
							// The count is rounded up: 1,500,001 bytes at 100,000 per chunk gives
							// 15, and since 15 × 100,000 < 1,500,001 the count becomes 16, the
							// last chunk carrying 1 byte.
							if (numeroTrozos*CHUNK_SIZE<longitudFichero){numeroTrozos++;}
							
							// Status -1 marks the transfer as in progress, so a redraw during the
							// upload shows the spinner and borrows the live progress.
							mensaje.setAnexoStatus(-1);
							mensaje.setAnexoSize(String.valueOf(longitudFichero));
							PrireRa.getSqllite().updateMensaje(mensaje,false);
							is64 = new FileInputStream(v_fichero_enc);
							byte[] buffer64 = new byte[CHUNK_SIZE];
							
							mensaje.setActualProgress(0);
							
					        for (int indice = 0; indice < numeroTrozos; indice++)
					        {
								int sizeReal = is64.read(buffer64);
								String trozo=null;
								// A short final read fills only the start of the buffer, so only
								// the bytes read are encoded; the rest of the buffer still holds
								// the previous chunk.
								if (sizeReal<CHUNK_SIZE){
									trozo = CodificadorBase64.encodeToString(Arrays.copyOfRange(buffer64, 0, sizeReal)); //Buffer el String codificado
								}
								else{
									trozo = CodificadorBase64.encodeToString(buffer64); //Buffer el String codificado
								}
								MyLog.i("UPLOAD -> ", "trozo " + indice);
					        	
								// Chunk 0 is uploaded synchronously because its reply is the file
								// id that every later chunk and the message properties need. The
								// first progress step is 100/numeroTrozos in integer arithmetic,
								// so 16 chunks show 6%.
								if (indice==0){
						            id = JsonServiceAccessor.doUploadBytes(PrireRa.getUsuario(Chat.this).getUsrId(),PrireRa.v_usuariochat.getContactId(), id, trozo, indice, numeroTrozos);  
						            mensaje.setActualProgress(1);
						            if (id==null){
						            	throw new Exception("Error en subida de trozo de fichero: "+indice);
						            }
									publishProgress((100/numeroTrozos));
									mensaje.setAnexoFileid(id);
									
									JivePropertiesManager.addProperty(msg, "fileId",mensaje.getAnexoFileid());
									JivePropertiesManager.addProperty(msg, "filesize",(mensaje.getAnexoSize()!=null ? Integer.valueOf(mensaje.getAnexoSize()):null));
									
								}
								else{
									// Later chunks run as separate tasks and may finish in any
									// order. Each one raises actualProgress, which chunk 0 left at
									// 1.
									ConcurrentAsyncTask.execute(new EnviaFicheroParte(), id, trozo, indice, numeroTrozos, msg, mensaje);
								}
								
					        }
					        is64.close();
					        // With a single chunk no part task was started, so a sentinel task
					        // with index -1 returns true at once; its completion raises the
					        // progress from 1 to 2, which reaches the count of 1 and triggers the
					        // final send.
					        if (numeroTrozos==1){
					        	ConcurrentAsyncTask.execute(new EnviaFicheroParte(), id, null, -1, numeroTrozos, msg, mensaje);
					        }
						}

					}//if
					// The result only reflects whether the original file still exists; upload
					// failures are reported through the part tasks and onFileUploaded.
					result = fichero.exists();
			
				} 
				catch (Exception e) {
					MyLog.printStackTrace(e);
				}
				finally{
					if (v_fichero_enc!=null){
						try {
							if(v_fichero_enc.exists()){
								v_fichero_enc.delete();
							}
						} catch (Exception e2) {
						}
					}
				}
				return result;
			}
			
			
			
		     @Override
		     protected void onProgressUpdate(Integer... values) {
		         barra.setProgress(values[0]);
		     }
			
			/**
			 * On success the upload button stays hidden and the queued changes are drawn; on
			 * failure the button comes back so the user can retry.
			 */
			@Override
	        protected void onPostExecute(Boolean result) {
				
				try{
					LinearLayout lupload = (LinearLayout) lmensaje_seleccionado.findViewById(R.id.lupload);
					LinearLayout luploading = (LinearLayout) lmensaje_seleccionado.findViewById(R.id.luploading);
					if (result){
				
						lupload.setVisibility(LinearLayout.GONE);
	
						refrescaPantalla();
					}
					else{
						lupload.setVisibility(LinearLayout.VISIBLE);
					}
				}catch(Exception ex){
					MyLog.printStackTrace(ex);
				}
			}
				
	    }
        
	       
	    /**
	     * Uploads one chunk and counts it. The task that brings actualProgress up to the chunk
	     * count finishes the transfer: on success it sets attachment status 1 and the sending
	     * state, sends the message, hides both controls and redraws; on failure it brings back the
	     * upload button. Either way the row is removed from Background.mensajesProgress. Success
	     * is judged by the result of that last task alone.
	     */
	    private class EnviaFicheroParte extends AsyncTask<Object, Integer, Boolean> {
	    	
	        Message msg=null;
	        Mensaje mensaje=null;
	        Integer partes = 0;        

			@Override
			protected Boolean doInBackground(Object... params) {
				String idRetornado="";
				
				String fileId = (String) params[0];
				String cadenacodificada = (String) params[1];
				Integer fileParte = (Integer)  params[2];
				Integer fileSize = (Integer)  params[3];
				partes = fileSize;
				 msg = (Message) params[4];
				 mensaje = (Mensaje)  params[5];

				try {
					
					// A negative index is the sentinel from EnviaFichero, so it uploads nothing
					// and only drives the completion step.
					if (fileParte < 0){
						return true;
					}
					
					idRetornado = JsonServiceAccessor.doUploadBytes(PrireRa.getUsuario(Chat.this).getUsrId(),PrireRa.v_usuariochat.getContactId(), fileId, cadenacodificada, fileParte, fileSize);  
					
		            if (idRetornado==null){
		            	throw new Exception("Error en subida de trozo de fichero: "+fileParte);
		            }
				} 
				catch (Exception e) {
					MyLog.printStackTrace(e);
					return false;
				}
				return true;
			}
			
			@Override
	        protected void onPostExecute(Boolean result) {

				try {
					CircleProgress barra = (CircleProgress) Background.mensajesProgress.get(mensaje.getMsjId()).findViewById(R.id.progressBar1);
					mensaje.setActualProgress(mensaje.getActualProgress()+1);
					// The bar shows the finished share of chunks: 8 of 16 gives 50. A missing row
					// only logs, and counting continues.
					barra.setProgress(((mensaje.getActualProgress())*100)/partes);
				} catch (Exception e) {
					MyLog.i("ERRROR", "No se ha podido localizar la barra de progreso");
					MyLog.printStackTrace(e);
				}
				
				if (mensaje.getActualProgress() >=partes){
										
					if (result){
						mensaje.setAnexoStatus(1);
						mensaje.setMsjStatus(Mensaje.ESTADO_SENDING);
						Comunes.enviaMensajeNuevo(msg, mensaje,PrireRa.v_usuariochat,Chat.this,mHandler);
					}					
					
					try{						
						LinearLayout lupload = (LinearLayout) Background.mensajesProgress.get(mensaje.getMsjId()).findViewById(R.id.lupload);
						LinearLayout luploading = (LinearLayout) Background.mensajesProgress.get(mensaje.getMsjId()).findViewById(R.id.luploading);
						
						if (result){
							lupload.setVisibility(LinearLayout.GONE);
							luploading.setVisibility(LinearLayout.GONE);
							Chat.this.refrescaPantalla();
						}
						else{
							lupload.setVisibility(LinearLayout.VISIBLE);
							luploading.setVisibility(LinearLayout.GONE);
						}
							
						Background.mensajesProgress.remove(mensaje.getMsjId());
						
					}catch(Exception ex){
						MyLog.printStackTrace(ex);
					}
				
												
				}
			}
	    }
	    
	    
	    /**
	     * Writes a decrypted copy to the files folder under the attachment's base name and asks
	     * the media scanner to index it so that gallery apps can show it. vCard messages are
	     * skipped because their data lives in the message text.
	     */
	    private class GuardaFichero extends AsyncTask<Mensaje, Integer, Integer> {
			@Override
			protected Integer doInBackground(Mensaje... msj) {		
				
				try{
					GATracker.track(Chat.this, "EXTRACT_FILE");
					
					Mensaje mensaje = msj[0];
					
					// Los contactos no se guardan como fichero
					if (Mensaje.TIPO_CONTACTO == mensaje.getMsjType()){
						return 0;
					}
					
					File file_enc = new File(mensaje.getAnexoPath());				
					if (file_enc.exists()){

						tmp_actual_file = HHFileUtil.getFicheroFiles(nombreAnexo(mensaje.getAnexoName()));
						
						HHCifrador.cifraFichero(PrireRa.v_descifradorAES, file_enc, tmp_actual_file);
						
						HHMediaConnectorClient client = new HHMediaConnectorClient(tmp_actual_file.getAbsolutePath());
		                MediaScannerConnection scanner = new MediaScannerConnection(Chat.this, client);
		                client.setScanner(scanner);
		                scanner.connect();
					}	
				}catch(Exception ex){
					MyLog.printStackTrace(ex);
				}
				return 0;
			}
			@Override
	        protected void onPostExecute(Integer result) {
				

			}
	    }
	    
	    
	    private class ShowFile extends AsyncTask<Mensaje, Integer, Integer> {
	    	
	    	ProgressDialog progressDialogDecrypt = new ProgressDialog(Chat.this, CustomProject.getIdAlertDialogTheme());

			@Override
			protected void onPreExecute() {
				
				progressDialogDecrypt.setCancelable(false);
				progressDialogDecrypt.setMessage(Chat.this.getResources().getString(R.string.chat_decoding_file));
				progressDialogDecrypt.setProgressStyle(0);
				progressDialogDecrypt.setIndeterminate(true);
				progressDialogDecrypt.setIndeterminateDrawable(Chat.this.getResources().getDrawable(R.drawable.logo_girando));
				progressDialogDecrypt.show();
			}
			
			@Override
			protected Integer doInBackground(Mensaje... msj) {
				
				
				try{
					GATracker.track(Chat.this, "OPEN_FILE");
					
					Mensaje mensaje = msj[0];

					if ( Mensaje.TIPO_CONTACTO != mensaje.getMsjType()){
						File file_enc = new File(mensaje.getAnexoPath());
						if (file_enc.exists()){
							
							tmp_actual_file = HHFileUtil.getFicheroTemp(nombreAnexo(mensaje.getAnexoName()));
							
							HHCifrador.cifraFichero(PrireRa.v_descifradorAES, file_enc, tmp_actual_file);
							
					        Intent intent = new Intent();
					        intent.setAction(android.content.Intent.ACTION_VIEW);
					        if(Mensaje.TIPO_SONIDO == mensaje.getMsjType()){
					        	intent.setDataAndType(Uri.fromFile(tmp_actual_file),"audio/*");
					        }
					        else{
								MimeTypeMap myMime = MimeTypeMap.getSingleton();
								String mimeType = myMime.getMimeTypeFromExtension(fileExt(tmp_actual_file.toString()).substring(1));
								intent.setDataAndType(Uri.fromFile(tmp_actual_file), mimeType);
							}
					        startActivityForResult(intent,REQUEST_SHOW_FILE);	
						}
						
					}
				}catch(Exception ex){
					MyLog.printStackTrace(ex);
				}
				return 0;
			}
			
			/**
			 * Takes the text from the last dot and cuts it at a "?" or "%": "notes.pdf" gives
			 * ".pdf", and the caller drops the dot. A name without a dot makes substring(-1)
			 * throw, which the catch in doInBackground logs, so no viewer opens.
			 */
			private String fileExt(String url) {
				String ext = null;
			    ext = url.substring(url.lastIndexOf("."));
			    if (ext.contains("?")) {
			        ext = ext.substring(0, ext.indexOf("?"));
			    }
			    if (ext.contains("%")) {
			        ext = ext.substring(0, ext.indexOf("%"));
			    }
			    return ext;
			}
			
			@Override
	        protected void onPostExecute(Integer result) {
				
				// LA ELIMINACION DEL FICHERO SE HACE AL VOLVER DEL INTENT
				
				if(progressDialogDecrypt.isShowing()) progressDialogDecrypt.dismiss();
			}
	    }
	
	 /**
	  * Shared template for preparing an attachment. A subclass fills msj and msg in
	  * doInBackground; onPostExecute then draws the message and starts EnviaFichero. Files over
	  * 27,000,000 bytes cancel the task before any work, and AsyncTask then calls onCancelled,
	  * which closes the progress dialog, instead of onPostExecute.
	  */
	 private abstract class ProcessGenericFileTask extends AsyncTask<Void, Void, Boolean> {
		 
		 protected File file;
		 protected Mensaje msj;
		 protected int rotation;
		 protected boolean delete;
		 protected int messageType;
		 protected Message msg;

		 protected ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute() {
				if (file.length()>27000000){
					Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.chat_max_file_size_error)+"(25 MB)", Toast.LENGTH_LONG);
					cancel(true);
				}
				progressDialog = new ProgressDialog(Chat.this, CustomProject.getIdAlertDialogTheme());
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getDialogMessage());
				progressDialog.setProgressStyle(0);
				progressDialog.setIndeterminate(true);
				progressDialog.setIndeterminateDrawable(Chat.this.getResources().getDrawable(R.drawable.logo_girando));
				progressDialog.show();			
			}
			
			protected abstract String getDialogMessage();
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (result){				
					Chat.this.addmessage(msj, true);	
					Chat.this.actualizascroll();
					ConcurrentAsyncTask.execute(new EnviaFichero(), msg, msj);
				}
				else{
					Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, 
							getString(R.string.chat_encoding_error), Toast.LENGTH_LONG);
				}
			}
			
			@Override
            protected void onCancelled() {
                // Hide the progress bar dialog
				if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
				}
            }
	 }
	 
	 /**
	  * Builds the video thumbnail from ThumbnailUtils, falls back to the frame at time 0 from
	  * MediaMetadataRetriever, and then to a black pixel resource, so there is always a bitmap. It
	  * is scaled to 192 × 192 and compressed to JPEG at quality 30 as the message body. The video
	  * is encrypted with the device cipher into a secure file named after the packet id, and the
	  * source is deleted only when delete is true (camera captures or edited output).
	  */
	 private class ProcessVideoTask extends ProcessGenericFileTask {
			
			private ProcessVideoTask(File file,boolean delete) {
				this.messageType = Mensaje.TIPO_VIDEO;
				this.file = file;
				this.rotation = 0;
				this.delete = delete;
			}
			
			@Override
			protected String getDialogMessage(){
				return getString(R.string.chat_encoding_video);
			}
			
			@Override
			protected Boolean doInBackground(Void... arg0) {
				ByteArrayOutputStream minst = null;
				try {
					Bitmap miniatura1 = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
					if (miniatura1==null){
						try {
							MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
							metadataRetriever.setDataSource(file.getAbsolutePath());
							miniatura1 = metadataRetriever.getFrameAtTime(0L,2);
							metadataRetriever.release();
						}catch(Exception ex){}
					}
					if (miniatura1==null){
						miniatura1 = BitmapFactory.decodeResource(Chat.this.getResources(), R.drawable.pixel_black);
					}
					Bitmap miniatura=Bitmap.createScaledBitmap(miniatura1, PIXELS_MINVIDEO, PIXELS_MINVIDEO, false);		
					minst = new ByteArrayOutputStream(); 
					miniatura.compress(Bitmap.CompressFormat.JPEG, 30, minst);
					byte[] bytesMin = minst.toByteArray();
					MyLog.i("COMPRIMIDA LA MINIATURA PESA" ,"-> "+bytesMin.length);
					
					msj = Comunes.creaMensaje(CodificadorBase64.encodeToString(bytesMin),messageType,PrireRa.v_usuariochat);
					msj.setAnexoName(file.getName());
					msg = Comunes.creaXMPPMensaje(msj,PrireRa.v_usuariochat);	
					
					if (msg != null){
						File v_encriptado = HHFileUtil.getFicheroSecure(msg.getPacketID());

            			
            			MyLog.e("video", "ruta original: "+file.getAbsolutePath());
            			MyLog.e("video", "tam original: "+file.length());
            			MyLog.e("video", "ruta encriptado: "+v_encriptado.getAbsolutePath());
            			MyLog.e("video", "tam encriptado: "+v_encriptado.length());
						
						// A leftover secure file with the same packet id is removed first, so the
						// new content is written into a fresh file.
						if (v_encriptado.exists()){
							v_encriptado.delete();
						}
						HHCifrador.cifraFichero(PrireRa.v_cifradorAES, file, v_encriptado);
						
						if (delete && file.exists()){
							file.delete();
						}
						msj.setAnexoPath(v_encriptado.getAbsolutePath());	
						msj.setMsjId(msg.getPacketID());
						return true;
					}
					
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}finally{
					try{
						if (minst!=null) minst.close();
					}catch(Exception ex){}
					
				}
			}//doINbackground
		}
	 
	 
	 /**
	  * Audio carries a fixed placeholder body instead of a thumbnail. The recording is encrypted
	  * into the secure file named after the packet id and is never deleted here, so the fixed
	  * voice-note path gets reused.
	  */
	 private class ProcessAudioTask extends ProcessGenericFileTask {
			
			private ProcessAudioTask(File file) {
				this.messageType = Mensaje.TIPO_SONIDO;
				this.file = file;
				this.rotation = 0;
				this.delete = false;
			}
			
			@Override
			protected String getDialogMessage(){
				return getString(R.string.chat_encoding_sound);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					msj = Comunes.creaMensaje(CodificadorBase64.encodeToString("SOUND".getBytes()),messageType,PrireRa.v_usuariochat);
					msj.setAnexoName(file.getName());
					msg = Comunes.creaXMPPMensaje(msj,PrireRa.v_usuariochat);
					
					if (msg != null){
						File v_encriptado = HHFileUtil.getFicheroSecure(msg.getPacketID());
						if (v_encriptado.exists()){
							v_encriptado.delete();
						}
						HHCifrador.cifraFichero(PrireRa.v_cifradorAES, file, v_encriptado);

						msj.setAnexoPath(v_encriptado.getAbsolutePath());	
						msj.setMsjId(msg.getPacketID());
					}
					
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return false;
			}
		}
	 /**
	  * Generic files follow the same path as audio, with a fixed placeholder body and the
	  * attachment name taken from the source file.
	  */
	 private class ProcessFileTask extends ProcessGenericFileTask {
			
			private ProcessFileTask(File file) {
				this.messageType = Mensaje.TIPO_FICHERO;
				this.file = file;
				this.rotation = 0;
				this.delete = false;
			}
			
			@Override
			protected String getDialogMessage(){
				return getString(R.string.chat_encoding_file);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					msj = Comunes.creaMensaje(CodificadorBase64.encodeToString("FILE".getBytes()),messageType,PrireRa.v_usuariochat);
					msj.setAnexoName(file.getName());
					
					msg = Comunes.creaXMPPMensaje(msj,PrireRa.v_usuariochat);
					if (msg != null){
						
						File v_encriptado = HHFileUtil.getFicheroSecure(msg.getPacketID());
						if (v_encriptado.exists()){
							v_encriptado.delete();
						}
						HHCifrador.cifraFichero(PrireRa.v_cifradorAES, file, v_encriptado);
						msj.setAnexoPath(v_encriptado.getAbsolutePath());	
						msj.setMsjId(msg.getPacketID());
					}
			
					return true;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return false;
			}
		}
	 

	 /**
	  * Images are resized to at most 1024 pixels with the EXIF rotation applied and stored as JPEG
	  * quality 70 in a temporary file. A 256-pixel thumbnail at quality 30 becomes the body. The
	  * compressed copy, not the original, is encrypted, and it is deleted in finally. The original
	  * is deleted only for camera shots.
	  */
	 private class ProcessImageTask extends ProcessGenericFileTask {
			
			private ProcessImageTask(File file, int rotation,boolean delete) {
				this.messageType = Mensaje.TIPO_IMAGEN;
				this.file = file;
				this.rotation = rotation;
				this.delete = delete;
			}
			
			@Override
			protected String getDialogMessage(){
				return getString(R.string.chat_encoding_image);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				FileOutputStream fo = null;
				File v_fichero = null;
				try {
					if (file.exists()){
						v_fichero = HHFileUtil.getFicheroTemp("tmp"+file.getName());
						Bitmap comprimido = HHFileUtil.resizeImage(file,PIXELS_IMAGEN,PIXELS_IMAGEN,rotation);
						fo=new FileOutputStream(v_fichero);
				 		comprimido.compress(Bitmap.CompressFormat.JPEG, 70, fo);	
				 		
				 		Bitmap miniatura=HHFileUtil.resizeImage(file, PIXELS_MINIATURA,PIXELS_MINIATURA,rotation);
				 		
						ByteArrayOutputStream minst = new ByteArrayOutputStream(); 
						miniatura.compress(Bitmap.CompressFormat.JPEG, 30, minst);
						byte[] bytesMin = minst.toByteArray();
						MyLog.i("COMPRIMIDA LA MINIATURA PESA" ,"-> "+bytesMin.length);
						
						if (delete && file.exists()){
							file.delete();
						}
						
						msj = Comunes.creaMensaje(CodificadorBase64.encodeToString(bytesMin),messageType,PrireRa.v_usuariochat);
						msj.setAnexoName(file.getName());
						msg = Comunes.creaXMPPMensaje(msj,PrireRa.v_usuariochat);
						if (msg != null){
							File v_encriptado = HHFileUtil.getFicheroSecure(msg.getPacketID());
							if (v_encriptado.exists()){
								v_encriptado.delete();
							}
							HHCifrador.cifraFichero(PrireRa.v_cifradorAES, v_fichero, v_encriptado);
							if (v_fichero.exists()){
								v_fichero.delete();
							}
							msj.setAnexoPath(v_encriptado.getAbsolutePath());	
							msj.setMsjId(msg.getPacketID());
						}
					}
					
					return true;
				} catch (Exception e) {
					MyLog.printStackTrace(e);
					e.printStackTrace();
					return false;
				}
				finally{
					if (fo!=null){
						try {
							fo.close();
						} catch (Exception e2) {
						}
					}
					try{
						if (v_fichero!=null){
							if(v_fichero.exists()){
								v_fichero.delete();
							}
						}
					}catch(Exception ex){
					}
					
				}
			}
		}

 	 /**
 	  * Downloads the contact's full profile picture behind a non-cancellable dialog and shows it
 	  * in a dialog. An empty reply and a decoding failure show the same error toast.
 	  */
 	 private class GetFotoPerfil extends AsyncTask<String, Integer, byte[]> {
 		
 		ProgressDialog dialogPerfil;
 		
 		@Override
        protected void onPreExecute() {
            dialogPerfil = new ProgressDialog(Chat.this);
            dialogPerfil.setCancelable(false);
            dialogPerfil.setMessage(Chat.this.getResources().getString(R.string.Descargandoimagen));
            dialogPerfil.setProgressStyle(0);
            dialogPerfil.setIndeterminate(false);
            dialogPerfil.setIcon(R.drawable.h1);
            dialogPerfil.setIndeterminateDrawable(Chat.this.getResources().getDrawable(R.drawable.logo_girando));
            dialogPerfil.show();			
		}
 		
 		
			@Override
			protected byte[] doInBackground(String... params) {
				byte[] imagen = null;
				String contactoid = params[0];
				
				try {
					MyLog.i("IIIIIIIIIIIIIIImagennnnnn", "asssinc"+ PrireRa.v_usuariochat.getContactId());
					imagen = JsonServiceAccessor.doGetFotoPerfil(PrireRa.v_usuario.getUsrId(),contactoid);
				} catch (Exception e) {
					MyLog.printStackTrace(e);
				}
				
				return imagen;
			}
			
			@Override
	        protected void onPostExecute(byte[] result) {
				
				if (dialogPerfil != null){
					 dialogPerfil.dismiss();
				}

				if (result != null){
					ByteArrayInputStream imageStream = new ByteArrayInputStream(result);
					Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
		
					if (bitmap != null){
						showImage(bitmap);
					}
					else{
						//Error a convertir el byteArray en bitmap
						Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed,
								getString(R.string.chat_dialog_contact_error_image), Toast.LENGTH_SHORT);
					}		
				}
				else{
					//Error de acceso (JSON)
					Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, 
							getString(R.string.chat_dialog_contact_error_image), Toast.LENGTH_SHORT);
				}
				
			}
		} 
 	 

			 	
	 @Override
	 public Loader<DataHandlerMensaje> onCreateLoader(int id, Bundle args) {
		 // forceLoad starts the load immediately instead of waiting for the loader to be started
		 // by the manager.
		 AsynChroMensaje asynChro = new AsynChroMensaje(this, Chat.ID);
		 asynChro.forceLoad();
	     return asynChro;
	 }
	
	 /**
	  * Replaces the list, redraws everything and closes the startup dialog. A pending share intent
	  * is handled only afterwards, so its message is appended after the loaded history.
	  */
	 @Override
	 public void onLoadFinished(Loader<DataHandlerMensaje> dataHandlerLoader, DataHandlerMensaje mensajeDataHandler) {
		 listaMensajesActivity = mensajeDataHandler.getData();
		 refrescamensajes();
		 progressDialogLoading.dismiss();
		
		 setSupportProgressBarIndeterminateVisibility (false);
		 
		 if (PrireRa.v_intentEnviar != null){
			enviaFicheroDesdeIntent();
		 }
	 }
	
	 @Override
	 public void onLoaderReset(Loader<DataHandlerMensaje> arg0) {
	 }
	 
    /**
     * Fetches a map thumbnail for the chosen coordinates. If the service call throws, the bundled
     * position icon is used, so the position is still sent. With a missing coordinate nothing is
     * sent.
     */
    private class ObtenerUbicacion extends AsyncTask<Object, Integer, byte[]> { 
    	
    	String latitud = null;
    	String longitud = null;    	
    	
		@Override
		protected byte[] doInBackground(Object... msj) {					
			byte[] bytesMin=null;
			try{
				latitud = (String) msj[0];
				longitud = (String) msj[1];
				Boolean b = (Boolean) msj[2];
				
				if (latitud!=null && longitud!=null){
					
					try {
						bytesMin=JsonServiceAccessor.doGetUbicacion(PrireRa.getUsuario(Chat.this).getUsrId(), latitud, longitud, true);
					}catch(Exception e){
						MyLog.printStackTrace(e);
						bytesMin = Comunes.getBytes(BitmapFactory.decodeResource(Chat.this.getResources(),R.drawable.icon_position));
					}
				}				
								
			}catch(Exception ex){
				MyLog.printStackTrace(ex);
				bytesMin = null;
			}
			return bytesMin;
		}
		
		@Override
        protected void onPostExecute(byte[] result) {
			if (result!=null){
				MyLog.i("Asinc TASK", "MINIATURA ENVIADA OK ");																	
				procesaposicion(latitud,longitud,CodificadorBase64.encodeToString(result));				
	        }	
		 }
    } 	
    
	    /**
	     * For latitude 40.1 and longitude -3.7 the body is "|LAT|40.1|LNG|-3.7|IMAGE|<base64>|",
	     * which addmessage later splits back into indices 2, 4 and 6.
	     */
	    private void procesaposicion(String lat,String lng,String imagen){
		    
		    // Formato: |LAT|<lat>|LNG|<lng>|IMAGE|<imagen en base64>|
		    
		    String v_mensaje = "|LAT|"+lat + "|LNG|" + lng + "|IMAGE|"+imagen+"|";

			Mensaje msj = Comunes.creaMensaje(v_mensaje,Mensaje.TIPO_POSICION,PrireRa.v_usuariochat);
			
			if (msj != null){
				Message msg = Comunes.creaXMPPMensaje(msj,PrireRa.v_usuariochat);
				if (msg != null){
					msj.setMsjId(msg.getPacketID());
					addmessage(msj, true);
					actualizascroll();
					ConcurrentAsyncTask.execute(new EnviaMensaje(),msg,msj);
				}
			}	 
	    }
	    
	   // SOLICITUD
	    private void procesasolicitudPosicion(){
		    
		    String v_mensaje = getResources().getString(R.string.SolicitudPosicion);

			Mensaje msj = Comunes.creaMensaje(v_mensaje,Mensaje.TIPO_SOLICITUD_POSICION,PrireRa.v_usuariochat);
			
			if (msj != null){
				Message msg = Comunes.creaXMPPMensaje(msj,PrireRa.v_usuariochat);
				if (msg != null){
					msj.setMsjId(msg.getPacketID());
					addmessage(msj, true);
					actualizascroll();
					ConcurrentAsyncTask.execute(new EnviaMensaje(),msg,msj);
				}
			}	 
	    }	    
    
	    /**
	     * The raw vCard text becomes the body, and addContact later parses it line by line.
	     */
	    private void procesacontacto(String vCard){
		    
		    String v_mensaje =  vCard;

			Mensaje msj = Comunes.creaMensaje(v_mensaje,Mensaje.TIPO_CONTACTO,PrireRa.v_usuariochat);
			
			if (msj != null){
				Message msg = Comunes.creaXMPPMensaje(msj,PrireRa.v_usuariochat);
				if (msg != null){
					msj.setMsjId(msg.getPacketID());
					addmessage(msj, true);
					actualizascroll();
					ConcurrentAsyncTask.execute(new EnviaMensaje(),msg,msj);
				}
		}	 
    }

	/**
	 * Opens the file picker for one file, without folder creation, in mode 0. Like every picker
	 * here, it raises bloquearUI and lowers pidePassword first, so that coming back neither
	 * reloads the chat nor asks for the password.
	 */
	private void takeFile(){
		Intent i = new Intent(this, FilePickerActivity.class);
		i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
		i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
		i.putExtra("nononsense.intent.MODE", 0);
		bloquearUI = true;
		Chatlist.pidePassword = false;
		try {
			startActivityForResult(i, REQUEST_SELECT_FILE);
		} catch (ActivityNotFoundException e) {
			Comunes.showCustomToast(this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
		}
		
	}
	
	/**
	 * The map screen returns the chosen coordinates as the "Lat" and "Lng" extras.
	 */
	private void takePosition(){
		bloquearUI = true;
		Chatlist.pidePassword = false;
		Intent i = new Intent(this, Mapafr.class);
		startActivityForResult(i, REQUEST_SEND_POSITION);
	}	
	
	private void takeSound(){
		bloquearUI = true;
		Chatlist.pidePassword = false;
		Intent pickMedia = new Intent(Intent.ACTION_GET_CONTENT);
		pickMedia.setType("audio/*");
		try {
			startActivityForResult(pickMedia, REQUEST_SELECT_SOUND);
		} catch (ActivityNotFoundException e) {
			Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
		}
	}
	/**
	 * The one dialog that onPause dismisses; each dialog builder stores its dialog here.
	 */
	private Dialog dialog = null;
	/**
	 * Offers gallery or camera in a dialog. Each button cancels the dialog before launching its
	 * picker.
	 */
	private void takePhoto(){
		this.dialog = new Dialog(this, CustomProject.getIdDialogTheme());
		final Dialog dialog = this.dialog;
		this.dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.setContentView(R.layout.dialog_select_image);
		this.dialog.setCancelable(true);
		
		Button button1 = (Button) this.dialog.findViewById(R.id.button1);
		Button button2 = (Button) this.dialog.findViewById(R.id.button2);
		
	
		
		button1.setOnClickListener(new OnClickListener(){  

			@Override
			public void onClick(View v) {
				Chat.this.dialog.cancel();
				photoGallery();
			}});

			
		button2.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Chat.this.dialog.cancel();
				photoCamera();
				
			}});
			
		this.dialog.show();
		
	}
	/**
	 * Parses the vCard: the FN value after the last colon becomes the name, and every EMAIL,
	 * ITEM1.EMAIL, ITEM2.EMAIL and TEL value is appended with a trailing space, so
	 * "TEL;TYPE=CELL:600" adds "600 ". For received cards, the add button saves a contact and
	 * opens the card with the system vCard viewer.
	 */
	private void addContact(String msjtext,Boolean salida)
	{
		new Dialog(this, CustomProject.getIdDialogTheme());
		dialog = new Dialog(this);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_add_contact);
		dialog.setCancelable(true);

		TextView tname = (TextView) dialog.findViewById(R.id.tname);
		TextView tphone = (TextView) dialog.findViewById(R.id.tphone);
		TextView tmail = (TextView) dialog.findViewById(R.id.tmail);

		String v_name="";
		String v_phone="";
		String v_mail="";
		String[] lines = msjtext.split("\n");
		for(String linea : lines) {
			   if (linea.toUpperCase().startsWith("FN")){
				   v_name = linea.substring(linea.lastIndexOf(":")+1);
			   }
			   
			   if (linea.toUpperCase().startsWith("EMAIL")){
				   v_mail = v_mail+linea.substring(linea.lastIndexOf(":")+1)+" ";
			   }
			   if (linea.toUpperCase().startsWith("ITEM1.EMAIL")){
				   v_mail = v_mail+linea.substring(linea.lastIndexOf(":")+1)+" ";
			   }
			   if (linea.toUpperCase().startsWith("ITEM2.EMAIL")){
				   v_mail = v_mail+linea.substring(linea.lastIndexOf(":")+1)+" ";
			   }
			   if (linea.toUpperCase().startsWith("TEL")){
				   v_phone = v_phone+linea.substring(linea.lastIndexOf(":")+1)+" ";
			   }
			}
		
		tname.setText(v_name);
		tphone.setText(v_phone);
		tmail.setText(v_mail);
		
		Button badd = (Button) dialog.findViewById(R.id.badd);
		
		if (salida){
			badd.setVisibility(View.GONE);
		}
		else{		
			final String x_name=v_name; final String x_phone=v_phone;final String x_mail=v_mail;final String x_vcard=msjtext;
			badd.setOnClickListener(new  OnClickListener() {
				@Override
				public void onClick(View v) {
					Handler mHandler = new Handler();                
			        mHandler.post(new Runnable(){
			            public void run()
			            {
				                try{
				    				Contacto c = new Contacto();
				    				c.setCtNombre(x_name);
				    				c.setCtTlf(x_phone);
				    				c.setCtMail(x_mail);
				    				PrireRa.getSqllite().addContacto(c,Chat.this,false,false);
				    				
				    			    File v_vcf = HHFileUtil.getFicheroTemp("contact.vcf");
				    				
				    				try {								
				    					Writer writer = new BufferedWriter(new FileWriter(v_vcf));
				    					writer.write(x_vcard);
				    					writer.close();
				    					
				    					Intent i = new Intent();
				    				    i.setAction(android.content.Intent.ACTION_VIEW);
				    				    i.setDataAndType(Uri.fromFile(v_vcf),"text/x-vcard"); 
				    				    startActivity(i);
				    					
				    				    MyLog.i("Contacto", "Añadidosassss");
				    				} catch (Exception e) {
				    					MyLog.printStackTrace(e);
				    				}

				    				
				    			}catch(Exception ex){
				    				MyLog.printStackTrace(ex);
				    			}
			            }
			        });
					dialog.dismiss();
				}
			});
		}
		
		Button bcancel = (Button) dialog.findViewById(R.id.bcancel);
		bcancel.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling counts as an internal return, so the next resume neither reloads nor
				// asks for the password.
				Chatlist.pidePassword = false;
				bloquearUI = true;
				dialog.dismiss();
			}
		});


		dialog.show();
	}
	
	/**
	 * Picks a phone contact; the result is turned into a vCard under REQUEST_SELECT_CONTACT.
	 */
	private void takeVcard(){
		bloquearUI = true;
		Chatlist.pidePassword = false;
		Intent vcard = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		try {
			startActivityForResult(vcard, REQUEST_SELECT_CONTACT);
		} catch (ActivityNotFoundException e) {
			Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
		}
	}
	
	private void takeVideo(){
		dialog = new Dialog(this, CustomProject.getIdDialogTheme());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_select_video);
		dialog.setCancelable(true);
		
		Button button1 = (Button) dialog.findViewById(R.id.button1);
		Button button2 = (Button) dialog.findViewById(R.id.button2);
		
	
		
		button1.setOnClickListener(new OnClickListener(){  

			@Override
			public void onClick(View v) {
				dialog.cancel();
				videoGallery();
			}});

			
		button2.setOnClickListener(new  OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.cancel();
				videoCamera();
				
			}});
			
		dialog.show();
	}
	
	/**
	 * Before KitKat, a local-only GET_CONTENT chooser is used; from KitKat on, ACTION_PICK is
	 * used. Both return under REQUEST_SELECT_PHOTO.
	 */
	private void photoGallery(){
		bloquearUI = true;
		Chatlist.pidePassword = false;
		GATracker.track(Chat.this, "SEND_GALLERY_PHOTO");
		
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
		gallery.setType("image/*");
		try {
			
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    			Intent i = new Intent();
    			i.setType("image/*");
    			i.setAction(Intent.ACTION_GET_CONTENT);
    			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    			    i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    			}
    			startActivityForResult(Intent.createChooser(i,getResources().getString(R.string.select_picture)),  REQUEST_SELECT_PHOTO);
            }else{
    			Intent intent = new Intent(Intent.ACTION_PICK);
    			intent.setType("image/*");
    			startActivityForResult(Intent.createChooser(intent, "Complete action using"), REQUEST_SELECT_PHOTO);
    		}
            
		} catch (ActivityNotFoundException e) {
			Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * The camera writes to a timestamped temporary file whose path is kept in currentFilePath,
	 * which is saved across recreation, because the camera result carries no path.
	 */
	private void photoCamera(){
		Chatlist.pidePassword = false;
		bloquearUI = true;
		
		GATracker.track(Chat.this, "SEND_CAMERA_PHOTO");
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date now = new Date();
		File tempFile = HHFileUtil.getFicheroTemp("IMG_" +formatter.format(now)+".jpg");
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		currentFilePath = tempFile.getAbsolutePath();
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		try {
			startActivityForResult(imageCaptureIntent, REQUEST_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
		}
	}
	
	private void videoGallery(){
		
		Chatlist.pidePassword = false;
		bloquearUI = true;
		
		GATracker.track(Chat.this, "SEND_GALLERY_VIDEO");
		Intent galleryVideo = new Intent(Intent.ACTION_GET_CONTENT);
		galleryVideo.setType("video/*");
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			galleryVideo.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
		}
		try {
			startActivityForResult(galleryVideo, REQUEST_SELECT_VIDEO);
		} catch (ActivityNotFoundException e) {
			Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * The camera is limited to 25,000,000 bytes. The output location is passed only above API
	 * level 16, but the path is remembered either way as a fallback for the result.
	 */
	private void videoCamera(){
		
		Chatlist.pidePassword = false;
		bloquearUI = true;
		try {
			
			GATracker.track(Chat.this, "SEND_CAMERA_VIDEO");
			
			Intent videoCameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			videoCameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 25000000L);
			
			//set the filename for the video captured
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			Date now = new Date();
			File tempFile = HHFileUtil.getFicheroTemp("VID_"+formatter.format(now)+".mp4");

			if (tempFile != null) {
				if (Build.VERSION.SDK_INT > 16){
					videoCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
				}
				currentFilePath = tempFile.getAbsolutePath();
			} 
			
			startActivityForResult(videoCameraIntent, REQUEST_CAPTURE_VIDEO);
			
		} catch (Exception e) {
			e.printStackTrace();
			Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
		}
	}

	/**
	 * A cancelled result matters only after viewing a file, when the decrypted temporary copy is
	 * deleted. Successful results dispatch on the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
		
			case REQUEST_SHOW_FILE:
				MyLog.i("VUELVO DE VER EL FICHERO el fichero seleccionado", "es " + tmp_actual_file);
				
				if (tmp_actual_file!=null && tmp_actual_file.exists()){
					tmp_actual_file.delete();
				}
				break;
			default:
			}
		} else if (resultCode == RESULT_OK) {
			int orientation=0;
			int rotacion=0;
			File file;
			String filePath;
			switch (requestCode) {
			case REQUEST_SELECT_PHOTO:
				Uri selectedContent = data.getData();
				filePath = FileUtils.getPath(this, selectedContent);
				file = new File(filePath);

				if (file.length() > 0) {
					try {
						ExifInterface exif = new ExifInterface(filePath);
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					} catch (IOException e) {
						MyLog.printStackTrace(e);
					}
					MyLog.i("ORIENTACION", "ORIENTATION: " + orientation);
					// EXIF orientation codes become rotation degrees. Any other code, including
					// flipped orientations, leaves the rotation at 0.
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotacion = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotacion = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotacion = 270;
						break;
					case ExifInterface.ORIENTATION_NORMAL:
						rotacion = 0;
						break;
					}
					// Files over 25,000,000 bytes are refused with a toast, below the
					// 27,000,000-byte limit that ProcessGenericFileTask enforces.
					if (file.length() > 25000000L) {
						Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.chat_max_file_size_error) + "(25 MB)", Toast.LENGTH_LONG);
					}
					else {
						selectedContent = null;
						processFileTask = new ProcessImageTask(file, rotacion, false); 
						ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
					}
				}
				break;
			case REQUEST_TAKE_PHOTO:  	
				try{
					filePath = currentFilePath;
					file = new File(filePath);
					ExifInterface exif = new ExifInterface(filePath);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotacion = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotacion = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotacion = 270;
						break;
					case ExifInterface.ORIENTATION_NORMAL:
						rotacion = 0;
						break;
					}					
					if (file.length() > 25000000) {
						Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.chat_max_file_size_error) + "(25 MB)", Toast.LENGTH_LONG);
					} 
					else {						
						// delete is true because the camera file is this app's own temporary file.
						processFileTask = new ProcessImageTask(file, rotacion, true);   
						ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
					}
				} catch(Exception ex){
					MyLog.printStackTrace(ex);
				} 			
				break;
			case REQUEST_SELECT_VIDEO:
				Uri videoUri = data.getData();
				filePath = FileUtils.getPath(this, videoUri);
				file = new File(filePath);
				
				// Gallery videos over the limit go to the editor instead of being refused, and the
				// editor's output returns as REQUEST_EDIT_VIDEO.
				if (file.length()>25000000){
					Chatlist.pidePassword = false;
					bloquearUI = true;
					final Intent videoEditIntent = new Intent(Chat.this, VideoEditActivity.class);
					videoEditIntent.putExtra("video_original_path", filePath);
					videoEditIntent.putExtra("contact_name", PrireRa.v_usuariochat.getCtNombre());
					startActivityForResult(videoEditIntent, REQUEST_EDIT_VIDEO);
				}
				else{
					processFileTask = new ProcessVideoTask(file,false);
					ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
				}
				
				
				break;
				
			case REQUEST_CAPTURE_VIDEO:
				
				// La ruta del video puede venir en la URI devuelta o en el fichero que indicamos al lanzar la camara
				String videoPath = null;
				if (data != null){
					Uri capturedUri = data.getData();
					boolean fromCamera = false;
					if (capturedUri != null && capturedUri.getScheme() != null){
						fromCamera = capturedUri.getScheme().contains("file");
					}
					else if (capturedUri == null){
						fromCamera = true;
					}
					if (fromCamera){
						if (capturedUri != null){
							videoPath = capturedUri.getPath();
						}
						else{
							videoPath = currentFilePath;
						}
						currentFilePath = null;
					}
					else{
						videoPath = FileUtils.getPath(this, capturedUri);
					}
				}
				if (videoPath == null && currentFilePath != null){
					if (new File(currentFilePath).exists()){
						videoPath = currentFilePath;
					}
					currentFilePath = null;
				}
				file = new File(videoPath);
				processFileTask = new ProcessVideoTask(file, true);
				ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
				break;
				
			// The audio file path is read from the DATA column of the picked item. If the query
			// returns no cursor, nothing is sent.
			case  REQUEST_SELECT_SOUND:		
				
				Uri soundUri = data.getData();
                String[] audioPathColumn = {MediaStore.Audio.Media.DATA};
                Cursor cursor = getContentResolver().query(soundUri, audioPathColumn, null, null, null);
                if (cursor != null) {
                	cursor.moveToFirst();
                	int columnIndex = cursor.getColumnIndex(audioPathColumn[0]);
                	filePath = cursor.getString(columnIndex);
                	cursor.close();

                	file = new File(filePath);
                	if (file.length() > 25000000L) {
                		Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.chat_max_file_size_error) + "(25 MB)", Toast.LENGTH_LONG);
    				}
                	else {
                		processFileTask = new ProcessAudioTask(file);
                		ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
    				} 
                }
				break;
			case REQUEST_SELECT_FILE:
				Uri uri = data.getData();	
				
				if(uri!=null){
					
					GATracker.track(Chat.this, "SEND_FILE");
					
					// As for shared files, the URI path is tried first and a content URI is
					// resolved when that file does not exist.
					File file2 = new File(uri.getPath());
					
					if (!file2.exists()){
						file2 = new File(HHFileUtil.getFilePathFromContentUri(data.getData(), getContentResolver()));
					}
					
					if (file2.length() > 25000000L) {
						Comunes.showCustomToast(Chat.this, R.drawable.icn_not_allowed, getString(R.string.chat_max_file_size_error) + "(25 MB)", Toast.LENGTH_LONG);
					}
                	else {
                		processFileTask = new ProcessFileTask(file2);
                		ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
    				} 
				}
				break;
			// The picked contact's lookup key gives its vCard URI; the declared number of bytes is
			// read and sent as a vCard message.
			case REQUEST_SELECT_CONTACT:
				Contacto c = new Contacto();
				
				Uri contactData = data.getData();
				Cursor cur =  managedQuery(contactData, null, null, null, null);
				ContentResolver context_resolver = getContentResolver();
				if (cur.moveToFirst()) {
					try{
						String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
						Uri uri_vcf = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
						AssetFileDescriptor fd = context_resolver.openAssetFileDescriptor(uri_vcf, "r");
						FileInputStream fis = fd.createInputStream();
						byte[] buf = new byte[(int) fd.getDeclaredLength()];
					    if (fis.read(buf)>0){
					        String vCard = new String(buf);
					        procesacontacto(vCard);
					    }
					    fis.close();
				    }catch (Exception e) {
				    	MyLog.printStackTrace(e);
				    }
				}	
				break;
			case REQUEST_SEND_POSITION:
				
				GATracker.track(Chat.this, "SEND_POSITION");
				
				String latitud = data.getStringExtra("Lat");
				String longitud = data.getStringExtra("Lng");
				
				ConcurrentAsyncTask.execute(new ObtenerUbicacion(),latitud,longitud,true);
			break;
			
			case REQUEST_EDIT_VIDEO:

				// The editor reports through video_edited whether it produced a new file. Only
				// then is that output deleted after encryption, so an unedited original stays in
				// place.
				String videoOutputPath = data.getStringExtra("video_new_path");
				boolean action = data.getBooleanExtra("video_edited", false);
				File file2 = null;
				file2 = new File(videoOutputPath);
				
				processFileTask = new ProcessVideoTask(file2, action);
				ConcurrentAsyncTask.execute(processFileTask, new Void[0]);
			
			break;
			
			}
		}
	}	

	/**
	 * Keeps only the last path element, so "/a/b/c.pdf" gives "c.pdf"; null stays null.
	 */
	private static String nombreAnexo(String nombre){
		if (nombre == null){
			return null;
		}
		return new File(nombre).getName();
	}

	/**
	 * Opens the contact profile as an internal screen, so the return neither reloads nor asks for
	 * the password; the profile reads the contact from PrireRa.v_usuariochat.
	 */
	private void contactDetails(){
		bloquearUI = true;
		Chatlist.pidePassword = false;
		Intent intent = new Intent(this, ContactProfile.class);
		//El contacto ya esta en PrireRa.v_usuariochat
		startActivity(intent);
	}
	
    /**
     * Shows the downloaded picture full-width in a dialog titled with the contact name; the back
     * button cancels it.
     */
    private void showImage(Bitmap image){

		dialog = new Dialog(this, CustomProject.getIdDialogTheme());
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_show_image);
		dialog.setCancelable(true);

    	ImageView profileImage;
    	
    	dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
    	
    	TextView tname = (TextView) dialog.findViewById(R.id.Tname);
    	tname.setText(PrireRa.v_usuariochat.getCtNombre());
    	
    	Button bregresar = (Button) dialog.findViewById(R.id.bregresar);
    	
    	profileImage = (ImageView) dialog.findViewById(R.id.profileImage);
    	profileImage.setImageBitmap(image);
    	
        bregresar.setOnClickListener(new OnClickListener() {     	
    		@Override
    		public void onClick(View v) {
    			dialog.cancel();
    		}}); 	
        
        dialog.show();
    }
    
    /**
     * Deletes one row from the external images table by its _id.
     */
    private void removeImageFromGallery(int id) {
	    ContentResolver cr = getContentResolver();
	    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{Long.toString(id)});
	}
    
    /**
     * Deletes one row from the external videos table by its _id.
     */
    private void removeVideoFromGallery(int id) {
	    ContentResolver cr = getContentResolver();
	    cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{Long.toString(id)});
	}

	/**
	 * Download completion needs no work here.
	 */
	@Override
	public void onFileDownloaded(Boolean result) {
	}
	
	/**
	 * Mirrors the completion step of EnviaFicheroParte: on success it sets status 1 and the
	 * sending state and sends the message, then toggles the row's controls and forgets the row in
	 * Background.mensajesProgress. A missing row only logs.
	 */
	@Override
	public void onFileUploaded(Boolean result,Message msg,Mensaje mensaje) {
		
		if (result){
			mensaje.setAnexoStatus(1);
			mensaje.setMsjStatus(Mensaje.ESTADO_SENDING);
			Comunes.enviaMensajeNuevo(msg, mensaje,PrireRa.v_usuariochat,this,mHandler);
		}
		try{						
			LinearLayout lupload = (LinearLayout) Background.mensajesProgress.get(mensaje.getMsjId()).findViewById(R.id.lupload);
			LinearLayout luploading = (LinearLayout) Background.mensajesProgress.get(mensaje.getMsjId()).findViewById(R.id.luploading);
			
			if (result){
				lupload.setVisibility(LinearLayout.GONE);
				luploading.setVisibility(LinearLayout.GONE);
				refrescaPantalla();
			}
			else{
				lupload.setVisibility(LinearLayout.VISIBLE);
				luploading.setVisibility(LinearLayout.GONE);
			}
				
			Background.mensajesProgress.remove(mensaje.getMsjId());
			
		}catch(Exception ex){
			MyLog.printStackTrace(ex);
		}
		
	}
	
}
