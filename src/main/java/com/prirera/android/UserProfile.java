/*
 * Shows and edits the signed-in user's profile, which is held in PrireRa.v_usuario: name, status,
 * phone or email, the Hid value, the photo, three notification switches stored in static flags on
 * Background, and a private-profile switch. Name and status change through a dialog. The photo
 * goes through a picker or the camera, then a copy is cropped by CropImage, turned by the EXIF
 * rotation of the source and stored as two JPEG byte arrays. Leaving by back or home saves the
 * switches to preferences. If anything else changed, CambiaPerfilUsuario writes the local database
 * and the server, and handlerRespuesta then finishes the screen. The flags fotoCambiada and
 * nombreCambiado and the value isPrivate carry what changed from the editing steps to that save.
 */
package com.prirera.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirera.android.custom.CustomProject;
import com.prirera.android.datos.Contacto;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.EmoticonUtil;
import com.prirera.android.service.HHFileUtil;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.AppUtils;
import com.prirera.android.utils.FileUtils;
import com.prirera.android.utils.MyLog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.ImageButton;

public class UserProfile extends Activity {

	Contacto contacto;
	TextView eestado;
	EditText enombre;
	ImageView foto;
	/**
	 * Runs on the main thread. A message with arg1 equal to 1 finishes the activity, and
	 * CambiaPerfilUsuario sends that message once its save is done.
	 */
	private Handler handlerRespuesta;
	private ImageButton iEdit;
	/**
	 * Each i* image shows a check icon when its setting is on and a not-allowed icon when it is
	 * off; actualizaUi redraws all four.
	 */
	private ImageView iShowRecep, iShowRead, iShowLast, iPrivate; 
	/**
	 * Each row is the tap target that toggles the setting shown by the matching i* image.
	 */
	private LinearLayout lShowRecep, lShowRead, lShowLast, lPrivate;
	private LinearLayout lUserInfo;

	/**
	 * The three request codes let onActivityResult tell picker, camera and crop results apart, so
	 * their values must stay distinct.
	 */
	private static final int REQUEST_SELECT_PHOTO = 0;
	private static final int REQUEST_TAKE_PHOTO = 1;
    final int REQUEST_CROP = 2;
	/**
	 * The file the camera writes into. It is null after the activity is recreated, which is why
	 * the camera branch of onActivityResult asks for the same temporary file again.
	 */
	private File nuevaFoto;
	/**
	 * Degrees (0, 90, 180 or 270) read from the source image's EXIF before cropping and used when
	 * the crop result arrives. An EXIF value outside those four leaves the previous value in
	 * place.
	 */
	private int rotacion = 0;
    File cropImage = null;
	Dialog dialog;
	/**
	 * Size bounds passed to HHFileUtil.resizeImage as both width and height: 90 for the thumbnail,
	 * 1024 for the full photo.
	 */
	private static final int PIXELS_MINIATURA = 90;
	private static final int PIXELS_FOTO = 1024;
	/**
	 * updateUser reads these flags to decide between finishing at once and running the save task.
	 * nombreCambiado also covers a changed status.
	 */
	private boolean fotoCambiada = false, nombreCambiado = false;
	/**
	 * fotoNoComprimida is the full JPEG, up to 1024 pixels, uploaded by doPutFoto.
	 * fotoSiComprimida is the 90-pixel thumbnail saved in the profile and sent with doMiPerfil;
	 * onCreate seeds it with the stored photo.
	 */
	byte[] fotoNoComprimida = null;
	byte[] fotoSiComprimida = null;

	/**
	 * Passed to Comunes.expadPerfil when the save task runs.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * 0 means public and any other value means private. It is overwritten from the user record in
	 * onCreate when a user exists.
	 */
	private Integer isPrivate = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userprofile);

		initActionBar();
		
		this.handlerRespuesta = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					finish();
				}
			}
		};
		
		// The font is loaded once and kept in a static field that other screens share.
		if (PrireRa.typeAvenirReg == null)	PrireRa.typeAvenirReg = Typeface.createFromAsset(getAssets(), "Avenir_Regular.ttf");
		
		enombre = (EditText) findViewById(R.id.eNombre);
		// The name cannot be typed here; it changes only through the changeName dialog.
		enombre.setEnabled(false);
		eestado = (TextView) findViewById(R.id.eEstado);
		final TextView etelefono = (TextView) findViewById(R.id.eTelefono);
		final TextView ecorreo = (TextView) findViewById(R.id.eCorreo);
		final TextView thid = (TextView) findViewById(R.id.tHid);
		final TextView ehid = (TextView) findViewById(R.id.eHid);
		
		TextView tShowRecep = (TextView) findViewById(R.id.tShowRecep);
		TextView tShowRead = (TextView) findViewById(R.id.tShowRead);
		TextView tShowLast = (TextView) findViewById(R.id.tShowLast);
		TextView tPrivate = (TextView) findViewById(R.id.tPrivate);
		
		tShowRecep.setTypeface(PrireRa.typeAvenirReg);
		tShowRead.setTypeface(PrireRa.typeAvenirReg);
		tShowLast.setTypeface(PrireRa.typeAvenirReg);
		tPrivate.setTypeface(PrireRa.typeAvenirReg);
		
		enombre.setTypeface(PrireRa.typeAvenirReg);
		eestado.setTypeface(PrireRa.typeAvenirReg);
		etelefono.setTypeface(PrireRa.typeAvenirReg);
		ecorreo.setTypeface(PrireRa.typeAvenirReg);
		thid.setTypeface(PrireRa.typeAvenirReg);
		ehid.setTypeface(PrireRa.typeAvenirReg);

		iEdit = (ImageButton) findViewById(R.id.iEdit);

		// ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
		// text used includes the prefix that is set further down. Failures are only printed.
		etelefono.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + etelefono.getText().toString())));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ecorreo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					final Intent i = new Intent(android.content.Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to mail apps. The address goes in
					// as a one-element array because EXTRA_EMAIL takes a String array.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{ecorreo.getText().toString()});
					Intent mailer = Intent.createChooser(i, null);
					startActivity(mailer);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		iEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeName();

			}
		});
		
		lShowRecep = (LinearLayout) findViewById(R.id.lShowRecep);
		iShowRecep = (ImageView) findViewById(R.id.iShowRecep);
		
		lShowRecep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the static flag and redraws the icon. The value reaches preferences only
				// when the user leaves, through updateUser.
				if (!Background.v_pref_NotifRecepcion) Background.v_pref_NotifRecepcion = true; else Background.v_pref_NotifRecepcion = false;
				actualizaUi();				
			}
		});
		
		lShowRead = (LinearLayout) findViewById(R.id.lShowRead);
		iShowRead = (ImageView) findViewById(R.id.iShowRead);
		
		lShowRead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Background.v_pref_NotifLectura) Background.v_pref_NotifLectura = true; else Background.v_pref_NotifLectura = false;
				actualizaUi();
			}
		});
		
		lShowLast = (LinearLayout) findViewById(R.id.lShowLast);
		iShowLast = (ImageView) findViewById(R.id.iShowLast);
		
		lShowLast.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Background.v_pref_NotifUltima) Background.v_pref_NotifUltima = true; else Background.v_pref_NotifUltima = false;
				actualizaUi();				
			}
		});
		
		lPrivate = (LinearLayout) findViewById(R.id.lPrivate);
		iPrivate = (ImageView) findViewById(R.id.iPrivate);
		
		lPrivate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning privacy on shows a long explanation built from six strings joined by
				// spaces for 4000 ms; turning it off is silent.
				if(isPrivate==0) {
					String textoMsj = "";
					textoMsj += getResources().getString(R.string.Conelperfilprivado) + " ";
					textoMsj +=	getResources().getString(R.string.Ningunusuario) + " ";
					textoMsj +=	getResources().getString(R.string.DeHushHush) + " ";
					textoMsj +=	getResources().getString(R.string.podrasincronizarte) + " ";
					textoMsj += getResources().getString(R.string.comocontacto) + " ";
					textoMsj += getResources().getString(R.string.queescribassolo);
					
					Comunes.showCustomToast(UserProfile.this, R.drawable.icn_private_profile, textoMsj, 4000);
					isPrivate=1;
				} else {
					isPrivate=0;
				}
				actualizaUi();				
			}
		});

		// Every user-bound view is filled only when a user is loaded. Without one, the switches
		// still work and actualizaUi still runs at the end.
		if (PrireRa.v_usuario != null) {

			LinearLayout lUserContact = (LinearLayout) findViewById(R.id.lUserContact);
			LinearLayout lTelefono = (LinearLayout) findViewById(R.id.lTelefono);
			LinearLayout lHid = (LinearLayout) findViewById(R.id.lHid);

			// Phone takes priority over email. A non-empty phone shows the phone row and hides the
			// email. Otherwise a non-empty email shows the email and hides the phone row. With
			// neither, both keep their layout visibility.
			if (PrireRa.v_usuario.getUsrTlf() != null && PrireRa.v_usuario.getUsrTlf().length() > 0) {
				lUserContact.setVisibility(View.VISIBLE);
				lTelefono.setVisibility(View.VISIBLE);
				ecorreo.setVisibility(View.GONE);
			} else if (PrireRa.v_usuario.getUsrMail() != null && PrireRa.v_usuario.getUsrMail().length() > 0) {
				lTelefono.setVisibility(View.GONE);
				ecorreo.setVisibility(View.VISIBLE);
				lUserContact.setVisibility(View.VISIBLE);
			}

			enombre.setText(PrireRa.v_usuario.getUsrLogin());
			eestado.setText(PrireRa.v_usuario.getUsrMiestado());
			// Prefix and number are joined by a space, for example "+1 5551234", and the dial
			// listener passes this whole text after "tel:".
			etelefono.setText(PrireRa.v_usuario.getTlfPref() + " " + PrireRa.v_usuario.getUsrTlf());
			ecorreo.setText(PrireRa.v_usuario.getUsrMail());
			ehid.setText(PrireRa.v_usuario.getUsrPin());

			lHid.setOnClickListener(new OnClickListener() {
				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {
					// ClipData and the content ClipboardManager exist from API 11; older devices
					// use the text-only clipboard class.
					if (Build.VERSION.SDK_INT >= 11) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("Hid", ehid.getText());
						clipboard.setPrimaryClip(clip);
					} else {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(ehid.getText());
					}

					Comunes.showCustomToast(UserProfile.this, R.drawable.icn_check, getString(R.string.Hidcopiado), Toast.LENGTH_SHORT);
				}
			});

			foto = (ImageView) findViewById(R.id.foto);
			LinearLayout lAvatar = (LinearLayout) findViewById(R.id.lAvatar);
			TextView lAvatarText = (TextView) findViewById(R.id.lAvatarText);
			FrameLayout fFoto = (FrameLayout) findViewById(R.id.fFoto);
			LinearLayout photoClickable = (LinearLayout) findViewById(R.id.foto_clickable);

			// The stored photo bytes are shown through Comunes.getImageForList at 84. Copying them
			// into fotoSiComprimida means a save without a new photo sends the existing one again.
			if (PrireRa.v_usuario.getUsrFoto() != null) {
				try {
					fFoto.setVisibility(View.VISIBLE);
					lAvatar.setVisibility(View.GONE);
					fotoSiComprimida = PrireRa.v_usuario.getUsrFoto();
					foto.setImageBitmap(Comunes.getImageForList(PrireRa.v_usuario.getUsrFoto(), 84));

					photoClickable.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							takePhoto();
						}
					});
				} catch (Exception e) {
					Log.e("Error al cargar la foto", "es " + e);
				}
			} else {
				// With no photo, a colored circle with text built from the login stands in, and
				// tapping it opens the same photo dialog.
				fFoto.setVisibility(View.GONE);
				lAvatar.setVisibility(View.VISIBLE);
				lAvatar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						takePhoto();
					}
				});

				// The avatar background must be a GradientDrawable for this cast. Color index 0 is
				// passed because this is the owner's own avatar.
				GradientDrawable myGrad = (GradientDrawable) lAvatar.getBackground();
				myGrad.setColor(Comunes.generaColoresAvatar(UserProfile.this, 0));
				Comunes.generaContactoName(UserProfile.this, lAvatarText, PrireRa.v_usuario.getUsrLogin());
			}

			// When the status is empty, the default text fills the field, and that text is what a
			// later save would send.
			if (eestado.getText().length() == 0) eestado.setText(getString(R.string.estadoDefault));

			// Loaded from the same getter that updateUser compares against, so a difference there
			// means the switch was toggled.
			isPrivate = PrireRa.v_usuario.getUsrPrivate();
			
			lUserInfo = (LinearLayout) findViewById(R.id.lUserInfo);

			// The tutorial appears only while the "tutorial_user_profile" first-check key is
			// unset, and it is given the user's Hid.
			if (AppUtils.isFirstCheck(UserProfile.this, "tutorial_user_profile")) TutorialDialogs.showUserProfileTutorial(UserProfile.this, PrireRa.v_usuario.getUsrPin());
		}

		// Keep the virtual keyboard hidden when the screen opens
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Called last so the privacy icon reflects the isPrivate value loaded above.
		actualizaUi();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only home/up is handled, and it goes through updateUser. Any other item returns false
		// without calling super.
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			updateUser();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean res = false;

		// Back is intercepted so the profile is saved first; updateUser finishes the screen itself
		// or through the save task. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			 updateUser();
		else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

	private void updateUser() {
		// The three notification flags are written on every exit, changed or not. commit writes
		// synchronously before the decision below.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UserProfile.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("NotifRecepcion", Background.v_pref_NotifRecepcion);
		editor.putBoolean("NotifLectura", Background.v_pref_NotifLectura);
		editor.putBoolean("NotifUltima", Background.v_pref_NotifUltima);
		editor.commit();
		// With no user, or no change to name, status, photo or privacy, the screen finishes at
		// once. Otherwise the task saves and the handler finishes it. Example: toggling only a
		// notification switch saves preferences and finishes.
		if (PrireRa.v_usuario == null || (!nombreCambiado && !fotoCambiada && isPrivate.equals(PrireRa.v_usuario.getUsrPrivate()))) finish();
		else ConcurrentAsyncTask.execute(new CambiaPerfilUsuario());		
	}
	
	private void actualizaUi() {
		if (!Background.v_pref_NotifRecepcion) iShowRecep.setImageResource(R.drawable.icn_not_allowed); else iShowRecep.setImageResource(R.drawable.icn_check);
		if (!Background.v_pref_NotifLectura) iShowRead.setImageResource(R.drawable.icn_not_allowed); else iShowRead.setImageResource(R.drawable.icn_check);
		if (!Background.v_pref_NotifUltima) iShowLast.setImageResource(R.drawable.icn_not_allowed); else iShowLast.setImageResource(R.drawable.icn_check);
		// isPrivate is an Integer, so this comparison unboxes it.
		if (isPrivate == 0) iPrivate.setImageResource(R.drawable.icn_not_allowed); else iPrivate.setImageResource(R.drawable.icn_check);
	}

	private void changeName() {

		dialog = new Dialog(UserProfile.this, CustomProject.getIdDialogTheme());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog window asks for the keyboard, while the screen behind keeps it hidden.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		dialog.setContentView(R.layout.dialog_change_user_name);
		dialog.setCancelable(true);

		final EditText eName = (EditText) dialog.findViewById(R.id.eName);
		final EditText eState = (EditText) dialog.findViewById(R.id.eState);

		// Both fields are pre-filled through EmoticonUtil.getEmojiText so that emoticons show as
		// in the main view.
		eName.setText(EmoticonUtil.getEmojiText(UserProfile.this, enombre.getText().toString()));
		eState.setText(EmoticonUtil.getEmojiText(UserProfile.this, eestado.getText().toString()));

		Button bregresar = (Button) dialog.findViewById(R.id.bregresar);
		bregresar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button baceptar = (Button) dialog.findViewById(R.id.baceptar);
		baceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The change flag is set before the empty checks below. Example: clearing the
				// status sets nombreCambiado, yet the old status stays because an empty entry is
				// not applied.
				if (!eName.getText().toString().equals(enombre.getText().toString())
						|| !eState.getText().toString().equals(eestado.getText().toString())) nombreCambiado = true;

				// An empty entry keeps the current text, so neither field can be blanked from this
				// dialog.
				if (eName.getText().length() > 0) enombre.setText(eName.getText().toString());
				if (eState.getText().length() > 0) eestado.setText(eState.getText().toString());

				dialog.dismiss();

			}
		});

		dialog.show();
		eName.requestFocus();
	}

	/**
	 * Offers two choices. button1 picks an existing JPEG, and button2 takes a new picture with the
	 * camera.
	 */
	private void takePhoto() {

		dialog = new Dialog(UserProfile.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_select_image);
		dialog.setCancelable(true);

		Button button1 = (Button) dialog.findViewById(R.id.button1);
		Button button2 = (Button) dialog.findViewById(R.id.button2);

		button1.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {

				dialog.cancel();

				Intent selectPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
				selectPictureIntent.setType("image/*");
				try {
					// Below API 19 a GET_CONTENT chooser for JPEGs is used, limited to local files
					// from Honeycomb on. From API 19, ACTION_OPEN_DOCUMENT asks for an openable
					// JPEG.
					if (Build.VERSION.SDK_INT < 19) {
						Intent i = new Intent();

						i.setType("image/jpeg");
						i.setAction(Intent.ACTION_GET_CONTENT);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
						}

						startActivityForResult(Intent.createChooser(i, UserProfile.this.getResources().getString(R.string.select_picture)), REQUEST_SELECT_PHOTO);
					} else {
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/jpeg");

						startActivityForResult(intent, REQUEST_SELECT_PHOTO);
					}
				} catch (ActivityNotFoundException anfe) {
					Comunes.showCustomToast(UserProfile.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
				}
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialog.cancel();

				// The camera writes the full image into this temporary file through EXTRA_OUTPUT,
				// so the result Intent's data is not needed later.
				nuevaFoto = HHFileUtil.getFicheroTemp("hushhush_image.png");

				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(nuevaFoto));

				try {
					startActivityForResult(
						cameraIntent, REQUEST_TAKE_PHOTO);
				} catch (ActivityNotFoundException anfe) {
					Comunes.showCustomToast(UserProfile.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
				}
			}
		});

		dialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results fall through and change nothing.
		if (resultCode == Activity.RESULT_OK) {
			
			int orientation = 0;
			
			switch (requestCode) {
			case REQUEST_SELECT_PHOTO:
				// Get the url from data
				final Uri selectedContent = data.getData();
				// Get the path from the Uri
				final String filePath = FileUtils.getPath(UserProfile.this, selectedContent);
				
				// FileUtils.getPath turns the content Uri into a file path. A missing or empty
				// file has length 0 and skips the crop.
				File selectedImage = new File(filePath);

				if (selectedImage.length() > 0) {			
					try {
						ExifInterface exif = new ExifInterface(filePath);
						// When the tag is absent, the default 1 is ORIENTATION_NORMAL, which gives
						// rotation 0.
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					} catch (IOException e) {
						Log.e("Chat", "", e);
					}
					
					Log.i("ORIENTACION", "ORIENTATION: " + orientation);
					
					// Maps EXIF orientation to degrees. Example: ORIENTATION_ROTATE_90 gives
					// rotacion 90, which procesafoto applies after cropping.
					switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						rotacion = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotacion = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotacion = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotacion = 270;
						break;
					default:
						break;
					}
					
					performCrop(selectedImage);
				}

				break;

			case REQUEST_TAKE_PHOTO:
				
				try {
					// The same temporary file after the screen was created again.
					if (nuevaFoto == null) nuevaFoto = HHFileUtil.getFicheroTemp("hushhush_image.png");
					ExifInterface exif = new ExifInterface(nuevaFoto.getAbsolutePath());
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				} catch (IOException e) {
					Log.e("Chat", "", e);
				}
				
				// Same mapping as the picker branch, applied to the camera file.
				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					rotacion = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotacion = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotacion = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotacion = 270;
					break;
				default:
					break;
				}				
				
				performCrop(nuevaFoto);
				
				break;
				
			case REQUEST_CROP:
	            try {
	            	
	                String path = data.getStringExtra(CropImage.IMAGE_PATH);
	                // A crop result without a path ends handling without touching the current
	                // photo.
	                if (path == null) {
	                    return;
	                }
					File temp = new File(path);
					
					// The cropped file is turned by the rotation of the photo it was cut from.
					procesafoto(temp, rotacion);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            break;	
			}
		}
	}
	
    /**
     * Copies the source into a temporary file and lets CropImage work on that copy, so the picked
     * or captured file is never edited. ASPECT_X and ASPECT_Y of 2 and 2 ask for a square crop,
     * and the result returns with REQUEST_CROP.
     */
    private void performCrop(File mImageCaptureUri){
        Intent cropIntent = new Intent(UserProfile.this, CropImage.class);

        cropImage = HHFileUtil.getFicheroTemp("hushhush_profile.png");
        cropImage = HHFileUtil.getFicheroTemp("hushhush_profile.png");
        HHFileUtil.copyFile(mImageCaptureUri, cropImage);
        
        cropIntent.putExtra(CropImage.IMAGE_PATH, cropImage.getAbsolutePath());
        cropIntent.putExtra(CropImage.SCALE, true);

        cropIntent.putExtra(CropImage.ASPECT_X, 2);
        cropIntent.putExtra(CropImage.ASPECT_Y, 2);

        startActivityForResult(cropIntent, REQUEST_CROP);
    }
	
	/**
	 * Decodes the cropped file twice: once bounded to 1024 pixels and once to 90, each turned by
	 * rotar and encoded as JPEG at quality 50. It then shows the thumbnail, marks the photo
	 * changed and swaps the avatar for the photo frame. A missing file clears both byte arrays but
	 * leaves fotoCambiada as it was. Any failure is only logged, so the fields may be partly
	 * updated.
	 */
	private void procesafoto(File fichero, int rotar) {

		try {
			if (fichero.exists()) {
				// Procesamos la foto
				// Foto completo
				Bitmap completo = HHFileUtil.resizeImage(fichero, PIXELS_FOTO, PIXELS_FOTO, rotar);
				ByteArrayOutputStream comst = new ByteArrayOutputStream();
				completo.compress(Bitmap.CompressFormat.JPEG, 50, comst);
				fotoNoComprimida = comst.toByteArray();

				// Miniatura
				Bitmap miniatura = HHFileUtil.resizeImage(fichero, PIXELS_MINIATURA, PIXELS_MINIATURA, rotar);
				ByteArrayOutputStream minst = new ByteArrayOutputStream();
				miniatura.compress(Bitmap.CompressFormat.JPEG, 50, minst);
				byte[] comprimido = minst.toByteArray();

				fotoSiComprimida = comprimido;
				// The display uses the same getImageForList call and size 84 as onCreate, so a new
				// photo looks the same as a loaded one.
				foto.setImageBitmap(Comunes.getImageForList(fotoSiComprimida, 84));

				fotoCambiada = true;

				LinearLayout lAvatar = (LinearLayout) findViewById(R.id.lAvatar);
				FrameLayout fFoto = (FrameLayout) findViewById(R.id.fFoto);

				fFoto.setVisibility(View.VISIBLE);
				lAvatar.setVisibility(View.GONE);

			} else {
				fotoNoComprimida = null;
				fotoSiComprimida = null;
			}
		} catch (Exception e) {
			Log.e("Chat", "Error al procesar foto", e);
		}
	}

	private void initActionBar() {

		// The logo is set to a transparent color, so only the title and the up arrow show; up is
		// handled in onOptionsItemSelected.
		getSupportActionBar().setTitle(getString(R.string.Miperfil));
		getSupportActionBar().setLogo(R.color.transparente);
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		 // Clears the shared flag that onRestart reads before asking for the password.
		 Chatlist.pidePassword = false; 
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The security check runs only when the password option is on and the shared flag is still
		// set. The flag is then set again for the next restart.
		if(Background.v_pref_ClaveActivar && Chatlist.pidePassword)
		 PrireRa.verificaSeguridad(this);
		 Chatlist.pidePassword = true;
	}

	// Saves the profile locally and sends it to the server
	private class CambiaPerfilUsuario extends AsyncTask<Object, Integer, Boolean> {

		ProgressDialog pdialog;

		@Override
		protected void onPreExecute() {

			pdialog = new ProgressDialog(UserProfile.this);
			// The spinner cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			pdialog.setCancelable(false);
			pdialog.setMessage(UserProfile.this.getResources().getString(R.string.PerfilActualizando));
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setIndeterminate(false);
			pdialog.setIcon(R.drawable.h1);
			pdialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.logo_girando));
			pdialog.show();

		}

		@Override
		protected Boolean doInBackground(Object... params) {

			Boolean result;
			try {

				// The shared user object and the local database are updated before any network
				// call, so the local copy has the edits whatever the server answers.
				PrireRa.v_usuario.setUsrMiestado(eestado.getText().toString());
				PrireRa.v_usuario.setUsrLogin(enombre.getText().toString());
				PrireRa.v_usuario.setUsrFoto(fotoSiComprimida);
				PrireRa.v_usuario.setUsrPrivate(isPrivate);
				PrireRa.getSqllite().updateUser(PrireRa.v_usuario);
				MyLog.i("Usuario ", "Privado es " + String.valueOf(isPrivate));
				
				// Sends the user id, name, status, a null argument, the device language code,
				// privacy as a string such as "1", and the thumbnail. The boolean this returns
				// becomes the task result.
				result = JsonServiceAccessor.doMiPerfil(PrireRa.v_usuario.getUsrId(), enombre
					.getText().toString(), eestado.getText().toString(),
					null, UserProfile.this.getResources().getConfiguration().locale.getLanguage(), isPrivate.toString(), fotoSiComprimida);

				// The full-size photo is uploaded separately, and only when a new photo was
				// processed in this session.
				if (fotoNoComprimida != null && fotoCambiada) JsonServiceAccessor.doPutFoto(PrireRa.v_usuario.getUsrId(), fotoNoComprimida);		
				// expadPerfil runs for a name, status or photo change, but not when only privacy
				// changed.
				if(nombreCambiado || fotoCambiada) Comunes.expadPerfil(UserProfile.this, mHandler);

			} catch (Exception e) {
				Log.e("Error al actualizar perfil", "Error", e);
				// Any exception, local or network, gives false, which shows the connection-error
				// toast.
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				// The dialog closes, listeners are notified and the screen finishes; a save that
				// the server refused is told to the user, and the local copy keeps the edits.
				if (pdialog != null) pdialog.dismiss();
				if (!result) Toast.makeText(UserProfile.this, R.string.Nosehapodidoconectarconelservidor, Toast.LENGTH_LONG).show();

				// An empty broadcast and the menu flag tell other screens to refresh with the new
				// profile.
				Comunes.broadcastIntent("", UserProfile.this);
				PrireRa.forceMenuUpdate = true;

				if (handlerRespuesta != null) {
					// arg1 equal to 1 is the value handleMessage checks before finishing the
					// activity.
					Message msg = Message.obtain();
					msg.arg1 = 1;
					handlerRespuesta.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e("Perfil", "Error al cerrar el dialogo", e);
			}
		}
	}
}
