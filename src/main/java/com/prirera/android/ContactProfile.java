/*
 * Shows and edits the profile of the contact or group chat held in the shared
 * PrireRa.v_usuariochat object. onCreate fills the views from that object and shows either the
 * group sections or the one-to-one sections, chosen by its device type. Each toggle flips one
 * field, saves it through PrireRa.getSqllite() and calls actualizaUi to redraw the icons. A new
 * name comes from changeName. A new group photo passes through takePhoto, onActivityResult,
 * performCrop, a second onActivityResult pass and procesafoto, which set nombreCambiado,
 * fotoCambiada and the two byte arrays. The home button and the back key both call updateUser,
 * which either finishes at once or runs CambiaPerfilGrupo to save the changes and then finish.
 */
package com.prirera.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.prirera.android.datos.Mensaje;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.EmoticonUtil;
import com.prirera.android.service.HHFileUtil;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.AppUtils;
import com.prirera.android.utils.FileUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.ImageButton;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class ContactProfile extends Activity {

    /**
     * Request code for the crop screen. onActivityResult's switch tells the three requests apart
     * by the values 0, 1 and 2. Because this field is final and set from a constant, it is a
     * compile-time constant, which a case label needs even though it is not static.
     */
    final int REQUEST_CROP = 2;
    private static final int REQUEST_SELECT_PHOTO = 0;
    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Bounding width and height handed to HHFileUtil.resizeImage for the full-size photo that
     * doPutFotoMUC uploads.
     */
    private static final int PIXELS_FOTO = 1024;
    /**
     * Bounding size for the thumbnail that is stored in the contact, shown on screen and sent with
     * doMiPerfilmuc.
     */
    private static final int PIXELS_MINIATURA = 90;
    /**
     * Static, so each font is read from the assets at most once per process and then shared by
     * every later instance of this screen.
     */
    private static Typeface typeAvenirReg = null;
    private static Typeface typeAvenirMedCon = null;
    Contacto contacto;
    EditText enombre;
    TextView eestado;
    Dialog dialog;
    ImageView foto;
    private Handler handlerRespuesta;
    private ImageButton iEdit;
    private ImageButton iSecure;
    private LinearLayout lAllowLoc;
    private ImageView iAllowLoc;
    private LinearLayout lNotify;
    private ImageView iNotify;
    private LinearLayout lLock;
    private ImageView iLock;
    private TextView tLock;
    private LinearLayout lGroupLine;
    private LinearLayout lUserInfo;
    /**
     * Rotation in degrees taken from the EXIF data on the pick or camera pass and used later on
     * the crop pass. It is kept in a field because those passes are separate onActivityResult
     * calls. An orientation the switch does not list leaves the earlier value in place.
     */
    private int rotacion = 0;
    /**
     * Temporary file the camera app writes into, passed as EXTRA_OUTPUT in takePhoto.
     */
    private File nuevaFoto;
    /**
     * Copy of the chosen image that the crop screen edits, so the source file itself is not handed
     * to it.
     */
    File cropImage = null;
    /**
     * Together with nombreCambiado, tells updateUser whether anything must be saved before
     * leaving.
     */
    private boolean fotoCambiada = false;
    private boolean nombreCambiado = false;
    /**
     * Full-size JPEG bytes from procesafoto. The photo upload in CambiaPerfilGrupo runs only when
     * this is non-null.
     */
    byte[] fotoNoComprimida = null;
    /**
     * Thumbnail JPEG bytes. onCreate seeds it with the contact's stored image, so a save that
     * changes only the name still resends the current picture with doMiPerfilmuc.
     */
    byte[] fotoSiComprimida = null;

    /**
     * Handler passed to the MUCHack calls that leave a group or change its subject.
     */
    protected Handler mHandler = new Handler();

    /**
     * True when v_usuariochat is a group chat. onCreate sets it, and it decides which sections,
     * dialogs and tutorials apply.
     */
    private boolean v_chatGrupo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactprofile);
        initActionBar();

        // Closes the screen when it gets a message whose arg1 is 1; any other value is ignored.
        handlerRespuesta = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (msg.arg1 == 1) {
                    finish();
                }
            }
        };
        // FUENTES
        if (typeAvenirReg == null) {
            // Loaded only while still null, so reopening the screen reuses the fonts already
            // loaded.
            typeAvenirReg = Typeface.createFromAsset(getAssets(), "Avenir_Regular.ttf");
        }
        if (typeAvenirMedCon == null) {
            typeAvenirMedCon = Typeface.createFromAsset(getAssets(), "Avenir_Regular.ttf");
        }

        enombre = (EditText) findViewById(R.id.eNombre);
        // The name cannot be typed here directly; it only changes through the changeName dialog.
        enombre.setEnabled(false);

        eestado = (TextView) findViewById(R.id.eEstado);

        final TextView etelefono = (TextView) findViewById(R.id.eTelefono);
        final TextView ecorreo = (TextView) findViewById(R.id.eCorreo);

        TextView thid = (TextView) findViewById(R.id.tHid);
        final TextView ehid = (TextView) findViewById(R.id.eHid);

        TextView tAllowLoc = (TextView) findViewById(R.id.tAllowLoc);
        TextView tNotify = (TextView) findViewById(R.id.tNotify);
        TextView tDelete = (TextView) findViewById(R.id.tDelete);
        TextView tMucAdd = (TextView) findViewById(R.id.tMucAdd);
        TextView tMucExit = (TextView) findViewById(R.id.tMucExit);

        tLock = (TextView) findViewById(R.id.tLock);

        tAllowLoc.setTypeface(typeAvenirReg);
        tNotify.setTypeface(typeAvenirReg);
        tLock.setTypeface(typeAvenirReg);
        tDelete.setTypeface(typeAvenirReg);
        tMucAdd.setTypeface(typeAvenirReg);
        tMucExit.setTypeface(typeAvenirReg);

        enombre.setTypeface(typeAvenirMedCon);
        eestado.setTypeface(typeAvenirReg);
        etelefono.setTypeface(typeAvenirReg);
        ecorreo.setTypeface(typeAvenirReg);
        thid.setTypeface(typeAvenirReg);
        ehid.setTypeface(typeAvenirReg);

        iEdit = (ImageButton) findViewById(R.id.iEdit);
        iSecure = (ImageButton) findViewById(R.id.iSecure);

        // Tapping the phone number opens the dialer with a tel: URI built from the shown text. A
        // failure is only printed, so the screen stays open.
        etelefono.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + etelefono.getText().toString())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Tapping the address builds an ACTION_SEND of type message/rfc822 with that address as
        // the recipient, and wraps it in an untitled chooser so the user can pick the mail app.
        ecorreo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { ecorreo.getText().toString() });
                    Intent mailer = Intent.createChooser(intent, null);
                    startActivity(mailer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        iEdit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeName();
            }
        });

        iSecure.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Flips the private flag between 0 and 1, where any non-zero value counts as on
                // and becomes 0. It is saved with updateContactoprivate rather than
                // updateContacto.
                if (PrireRa.v_usuariochat.getCtPrivate() == 0) {
                    PrireRa.v_usuariochat.setCtPrivate(1);
                    PrireRa.getSqllite().updateContactoprivate(PrireRa.v_usuariochat);
                } else {
                    PrireRa.v_usuariochat.setCtPrivate(0);
                    PrireRa.getSqllite().updateContactoprivate(PrireRa.v_usuariochat);
                }
                actualizaUi();
            }
        });
        lAllowLoc = (LinearLayout) findViewById(R.id.lAllowLoc);
        iAllowLoc = (ImageView) findViewById(R.id.iAllowLoc);

        lAllowLoc.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Parental
                if (PrireRa.v_usuariochat.getCtParental() == 0) {
                    PrireRa.v_usuariochat.setCtParental(1);
                } else {
                    PrireRa.v_usuariochat.setCtParental(0);
                }
                PrireRa.getSqllite().updateContacto(PrireRa.v_usuariochat);
                actualizaUi();
            }
        });

        lNotify = (LinearLayout) findViewById(R.id.lNotify);
        iNotify = (ImageView) findViewById(R.id.iNotify);

        lNotify.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Notificaciones
                if (Contacto.NOTIFICAR_DEFECTO.equals(PrireRa.v_usuariochat.getCtNotifLectura())) {
                    PrireRa.v_usuariochat.setCtNotifRecepcion(Contacto.NOTIFICAR_SI);
                    PrireRa.v_usuariochat.setCtNotifLectura(Contacto.NOTIFICAR_SI);
                } else if (Contacto.NOTIFICAR_SI.equals(PrireRa.v_usuariochat.getCtNotifLectura())) {
                    PrireRa.v_usuariochat.setCtNotifRecepcion(Contacto.NOTIFICAR_NO);
                    PrireRa.v_usuariochat.setCtNotifLectura(Contacto.NOTIFICAR_NO);
                } else {
                    PrireRa.v_usuariochat.setCtNotifRecepcion(Contacto.NOTIFICAR_DEFECTO);
                    PrireRa.v_usuariochat.setCtNotifLectura(Contacto.NOTIFICAR_DEFECTO);
                }
                PrireRa.getSqllite().updateContacto(PrireRa.v_usuariochat);
                actualizaUi();
            }
        });

        LinearLayout lDelete = (LinearLayout) findViewById(R.id.lDelete);
        lDelete.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only the Ok button is wired. It deletes the stored chat, raises Chat.recargarUI
                // and then closes the dialog.
                final MyAlertDialog myAlertDialog = new MyAlertDialog(ContactProfile.this);
                myAlertDialog.setMessage(R.string.AlBorrarMensajes);
                myAlertDialog.setRightButton(getResources().getString(R.string.Ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteChat();
                        Chat.recargarUI = true;
                        myAlertDialog.cancel();
                    }
                });
                myAlertDialog.show();
            }
        });          
        
        lLock = (LinearLayout) findViewById(R.id.lLock);
        iLock = (ImageView) findViewById(R.id.iLock);

        lLock.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Bloqueo
                if (PrireRa.v_usuariochat.getCtLock() == 0) {
                    PrireRa.v_usuariochat.setCtLock(1);
                    Comunes.bloqueaUsuario(PrireRa.v_usuariochat);
                } else {
                    PrireRa.v_usuariochat.setCtLock(0);
                    Comunes.desbloqueaUsuario(PrireRa.v_usuariochat);
                }
                PrireRa.getSqllite().updateContacto(PrireRa.v_usuariochat);
                actualizaUi();
            }
        });

        // Filling and arranging the views below happens only when a contact or group has been set.
        if (PrireRa.v_usuariochat != null) {
            // Saber que tipo es
            if (Contacto.DEVICE_TYPE_GROUPCHAT == PrireRa.v_usuariochat.getCtdevicetype()) {
                v_chatGrupo = true;
            } else {
                v_chatGrupo = false;
            }

            LinearLayout lUserContact = (LinearLayout) findViewById(R.id.lUserContact);
            LinearLayout lTelefono = (LinearLayout) findViewById(R.id.lTelefono);
            LinearLayout lHid = (LinearLayout) findViewById(R.id.lHid);

            // The phone number wins over the email. With a non-empty phone, the phone row shows
            // and the email is hidden. With only an email, that shows instead. With neither, the
            // contact block is hidden and the Hid row is recolored to stand alone.
            if (PrireRa.v_usuariochat.getCtTlf() != null && PrireRa.v_usuariochat.getCtTlf().length() > 0) {
                lUserContact.setVisibility(View.VISIBLE);
                lTelefono.setVisibility(View.VISIBLE);
                ecorreo.setVisibility(View.GONE);
            } else if (PrireRa.v_usuariochat.getCtMail() != null && PrireRa.v_usuariochat.getCtMail().length() > 0) {
                lTelefono.setVisibility(View.GONE);
                ecorreo.setVisibility(View.VISIBLE);
                lUserContact.setVisibility(View.VISIBLE);
            } else {
                lUserContact.setVisibility(View.GONE);
                thid.setTextColor(getResources().getColor(R.color.blanco));
                ehid.setTextColor(getResources().getColor(R.color.blanco));
                lHid.setBackgroundColor(getResources().getColor(R.color._Gris4a));
            }

            enombre.setText(PrireRa.v_usuariochat.getCtNombre());
            eestado.setText(PrireRa.v_usuariochat.getCtMiestado());
            etelefono.setText(PrireRa.v_usuariochat.getCtTlf());
            ecorreo.setText(PrireRa.v_usuariochat.getCtMail());
            ehid.setText(PrireRa.v_usuariochat.getcPin());

            // Copies the Hid text to the clipboard. API 11 and later use the ClipData-based
            // manager; older versions use android.text.ClipboardManager. The version check is why
            // the NewApi lint warning is suppressed.
            lHid.setOnClickListener(new OnClickListener() {
                @SuppressLint("NewApi")
                public void onClick(View v) {
                    // Copiamos el Hid
                    if (android.os.Build.VERSION.SDK_INT >= 11) {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Hid", ehid.getText());
                        clipboard.setPrimaryClip(clip);
                    } else {

                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(ehid.getText());
                    }
                    Comunes.showCustomToast(ContactProfile.this, R.drawable.icn_check, getString(R.string.Hidcopiado), 0);
                }
            });
            foto = (ImageView) findViewById(R.id.foto);

            LinearLayout lAvatar = (LinearLayout) findViewById(R.id.lAvatar);
            TextView lAvatarText = (TextView) findViewById(R.id.lAvatarText);

            FrameLayout fFoto = (FrameLayout) findViewById(R.id.fFoto);

            LinearLayout photoClickable = (LinearLayout) findViewById(R.id.foto_clickable);

            // A contact with a stored image shows it in fFoto. Otherwise a colored avatar with
            // text from the name is drawn in lAvatar.
            if (PrireRa.v_usuariochat.getCtImage() != null) {
                // Si el contacto tiene foto
                try {
                    fFoto.setVisibility(View.VISIBLE);
                    lAvatar.setVisibility(View.GONE);

                    fotoSiComprimida = PrireRa.v_usuariochat.getCtImage();
                    foto.setImageBitmap(Comunes.getImageForList(PrireRa.v_usuariochat.getCtImage(), 84));
                } catch (Exception e) {
                    Log.e("Error al cargar la foto", "es " + e);
                }

            } else {
                fFoto.setVisibility(View.GONE);
                lAvatar.setVisibility(View.VISIBLE);
                // Pintamos la foto de usuario y agregamos el listener para cambiar la foto del muc
                if (v_chatGrupo) {
                    lAvatar.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            takePhoto();
                        }
                    });
                }

                // The cast needs lAvatar's layout background to be a GradientDrawable. The fill
                // color comes from the hashCode of the contact id, so the same contact id is
                // passed the same value each time.
                GradientDrawable myGrad = (GradientDrawable) lAvatar.getBackground();
                myGrad.setColor(Comunes.generaColoresAvatar(this, PrireRa.v_usuariochat.getContactId().hashCode()));
                Comunes.generaContactoName(this, lAvatarText, PrireRa.v_usuariochat.getCtNombre());
            }
            // An empty status is replaced by the default status string, so the field never shows
            // blank.
            if (eestado.getText().length() == 0) {
                eestado.setText(getString(R.string.estadoDefault));
            }
            LinearLayout lPadreNotify = (LinearLayout) findViewById(R.id.lPadreNotify);
            LinearLayout lPadreMucAdd = (LinearLayout) findViewById(R.id.lPadreMucAdd);
            LinearLayout lPadreLock = (LinearLayout) findViewById(R.id.lPadreLock);
            LinearLayout lPadreMucExit = (LinearLayout) findViewById(R.id.lPadreMucExit);

            lGroupLine = (LinearLayout) findViewById(R.id.lGroupLine);

            lUserInfo = (LinearLayout) findViewById(R.id.lUserInfo);

            // Groups show the member strip and the add and leave rows and hide notifications and
            // blocking; one-to-one chats get the reverse.
            if (v_chatGrupo) {
                // Se oculta lo siguiente:
                // Notificaciones, bloquear, telefono, correo
                // si v_usuariochat es de grupo
                lPadreNotify.setVisibility(View.GONE);
                lPadreLock.setVisibility(View.GONE);
                lPadreMucAdd.setVisibility(View.VISIBLE);
                lPadreMucExit.setVisibility(View.VISIBLE);

                lGroupLine.setVisibility(View.VISIBLE);
                lUserInfo.setVisibility(View.GONE);

                // Agregamos el evento para cambiar foto
                photoClickable.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        takePhoto();
                    }
                });
                // Aniadimos los avatares al contactProfile
                for (Contacto ctc : PrireRa.v_miembrosMuc) {
                    processAvatar(ctc);
                }

                lPadreMucAdd.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Lanzamos la actividad de seleccion de miembros
                        Intent lChat = new Intent(ContactProfile.this, MucAddContact.class);
                        startActivity(lChat);
                    }
                });
                lPadreMucExit.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        // Ventana emergente
                        final MyAlertDialog myAlertDialog = new MyAlertDialog(ContactProfile.this);
                        myAlertDialog.setTitle(R.string.Abandonargrupo);
                        myAlertDialog.setIcon(R.drawable.icon_mucoff);
                        myAlertDialog.setMessage(R.string.Alabandonarunchat);
                        myAlertDialog.setRightButton(getResources().getString(R.string.Ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Eliminar Muc y Cerrar actividad
                                darDeBajaMuc();
                                myAlertDialog.cancel();
                            }
                        });
                        myAlertDialog.show();
                    }
                });
            } else {
                // Se oculta lo del grupo si v_usuariochat es de usuario
                lGroupLine.setVisibility(View.GONE);
                lPadreMucAdd.setVisibility(View.GONE);
                lPadreMucExit.setVisibility(View.GONE);
                lUserInfo.setVisibility(View.VISIBLE);
                lPadreNotify.setVisibility(View.VISIBLE);
                lPadreLock.setVisibility(View.VISIBLE);
            }
        }
        // Evita el foco del editText
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Runs after every icon and layout has been looked up, so the toggle icons match the
        // current values from the start.
        actualizaUi();

        // Mostramos el tutorial
        if (v_chatGrupo) {
            // Each tutorial shows only on the first check of its own key, so the group and contact
            // tutorials are tracked separately.
            if (AppUtils.isFirstCheck(this, "tutorial_group_profile")) {
                TutorialDialogs.showGroupProfileTutorial(this);
            }
        } else {
            if (AppUtils.isFirstCheck(this, "tutorial_contact_profile")) {
                TutorialDialogs.showContactProfileTutorial(this, PrireRa.v_usuariochat.getcPin());
            }
        }
    }

    /**
     * Works in a fixed order: first the connection check, then the protected-message check, then
     * revoking membership on the server. The local chat and contact are deleted, the broadcast is
     * sent and the screen closes only when revokeAffiliate returns true. A refused revoke leaves
     * all local data and the screen open.
     */
    private void darDeBajaMuc() {
        if (!PrireRa.connected) {
            // Servicio caido
            Comunes.showCustomToast(ContactProfile.this, R.drawable.icn_not_allowed, getString(R.string.Noestaconectadoalservidorverifiquesuconexion),
                    Toast.LENGTH_SHORT);
        } else {// Quitar mensajes y los datos solo si se ha producido
                // correctamente
            Integer protegidos = PrireRa.getSqllite().numeroProtegidos(PrireRa.v_usuariochat.getContactId());
            // A group with any protected message cannot be left; the user is told to unprotect
            // them first.
            if (protegidos > 0) {
                Comunes.showCustomToast(ContactProfile.this, R.drawable.icn_not_allowed, getString(R.string.quitarProtegidos), Toast.LENGTH_SHORT);

            } else if (MUCHack.revokeAffiliate(this, mHandler)) {
                deleteChat();
                PrireRa.getSqllite().deleteContacto(PrireRa.v_usuariochat.getContactId());
                Comunes.broadcastIntent("CHAT.darDeBajaMuc", ContactProfile.this);
                Chat.abandonarUI = true;
                this.finish();
            }

        }
    }

    /**
     * Up in the action bar saves through updateUser and reports the event as handled. Any other
     * item is left unhandled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            updateUser();
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not passed to super.onKeyDown. Leaving therefore goes through
        // updateUser, which finishes either at once or when CambiaPerfilGrupo completes.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            updateUser();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With no pending name or photo change the screen just closes. Otherwise the background task
     * saves and finishes later in onPostExecute, and Chat.recargarUI is raised at once, while the
     * task is still running.
     */
    private void updateUser() {
        if (!nombreCambiado && !fotoCambiada) {
            finish();
        } else {
            ConcurrentAsyncTask.execute(new CambiaPerfilGrupo());
            Chat.recargarUI = true;
        }

    }

    /**
     * Procesar avatar en el contactProfile del muc
     */
    private void processAvatar(final Contacto ctc) {

        // One avatar view is inflated per member without a parent and is attached only by addView
        // at the end.
        View mView = getLayoutInflater().inflate(R.layout.contactprofileavatar, null);
        LinearLayout layout = (LinearLayout) mView.findViewById(R.id.lProfile);
        LinearLayout lAvatar = (LinearLayout) mView.findViewById(R.id.lAvatar);
        TextView lAvatarText = (TextView) mView.findViewById(R.id.lAvatarText);
        FrameLayout fFoto = (FrameLayout) mView.findViewById(R.id.fFoto);

        LinearLayout photoClickable = (LinearLayout) mView.findViewById(R.id.foto_clickable);

        ImageView fotoAvatar = (ImageView) mView.findViewById(R.id.foto);

        if (ctc.getCtImage() != null) {
            // Si el miembro tiene foto
            try {
                fFoto.setVisibility(View.VISIBLE);
                lAvatar.setVisibility(View.GONE);

                // Tapping the photo shows the member's name in a toast; the letter avatar below
                // does the same.
                fotoAvatar.setImageBitmap(Comunes.getImageForList(ctc.getCtImage(), 0));
                photoClickable.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Comunes.showCustomToast(ContactProfile.this, R.drawable.icn_check, ctc.getCtNombre(), 0);
                    }
                });
            } catch (Exception e) {
                Log.e("Error al cargar la foto", "es " + e);
            }
        } else {
            fFoto.setVisibility(View.GONE);
            lAvatar.setVisibility(View.VISIBLE);
            lAvatar.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Comunes.showCustomToast(ContactProfile.this, R.drawable.icn_check, ctc.getCtNombre(), 0);
                }
            });
            // Members without a contact id take their avatar color from the hash of their name
            // instead, so every member still gets a color.
            if (ctc.getContactId() == null) {
                lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(this, ctc.getCtNombre().hashCode()));
            } else {
                lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(this, ctc.getContactId().hashCode()));
            }

            Comunes.generaContactoName(this, lAvatarText, ctc.getCtNombre());
        }

        lGroupLine.addView(mView);
    }

    /**
     * Borrar chat utilizamos el método deleteChat del sqllite
     */
    public void deleteChat() {
        // A failed delete is only logged as a warning, so darDeBajaMuc and the delete dialog
        // continue as if it had worked.
        try {
            PrireRa.getSqllite().deleteChat(PrireRa.v_usuariochat.getContactId());
        } catch (Exception e) {
            Log.w("No se puede borrar el chat", e);
        }
    }

    /**
     * Redraws the four indicators from v_usuariochat. Parental and private are treated as off at 0
     * and on otherwise. Notifications use the same three states as the toggle, and any value that
     * is not default or yes shows as not allowed. Locking also swaps the text, text color and row
     * background. It is called after every toggle so the icons follow the saved values.
     */
    private void actualizaUi() {
        if (PrireRa.v_usuariochat.getCtParental() == 0) {
            iAllowLoc.setImageResource(R.drawable.icn_not_allowed);
        } else {
            iAllowLoc.setImageResource(R.drawable.icn_check);
        }

        if (Contacto.NOTIFICAR_DEFECTO.equals(PrireRa.v_usuariochat.getCtNotifLectura())) {
            iNotify.setImageResource(R.drawable.icn_notif_default);
        } else if (Contacto.NOTIFICAR_SI.equals(PrireRa.v_usuariochat.getCtNotifLectura())) {
            iNotify.setImageResource(R.drawable.icn_check);
        } else {
            iNotify.setImageResource(R.drawable.icn_not_allowed);
        }

        LinearLayout lPadreLock = (LinearLayout) findViewById(R.id.lPadreLock);

        if (PrireRa.v_usuariochat.getCtLock() == 0) {
            iLock.setImageResource(R.drawable.icn_block);
            tLock.setTextColor(getResources().getColor(R.color._GrisOscuro));
            tLock.setText(getResources().getString(R.string.Bloquearcontacto));
            lPadreLock.setBackgroundResource(R.drawable.nine_normal);
        } else {
            iLock.setImageResource(R.drawable.icn_block_selected);
            tLock.setTextColor(getResources().getColor(R.color.blanco));
            tLock.setText(getResources().getString(R.string.Desbloquearcontacto));
            lPadreLock.setBackgroundResource(R.drawable.nine_selected);
        }

        if (PrireRa.v_usuariochat.getCtPrivate() == 0) {
            iSecure.setBackgroundResource(R.drawable.icn_secure_off_profile);
        } else {
            iSecure.setBackgroundResource(R.drawable.icn_secure_on_profile);
        }
    }

    private void changeName() {
        // The dialog forces the soft keyboard visible, unlike the screen itself, which hides it.
        dialog = new Dialog(ContactProfile.this, CustomProject.getIdDialogTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Esto hara que se vea el teclado
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setContentView(R.layout.dialog_change_name);
        dialog.setCancelable(true);

        TextView ltitulo = (TextView) dialog.findViewById(R.id.ltitulo);
        final EditText ttexto = (EditText) dialog.findViewById(R.id.ttexto);
        // Escribo el nuevo nombre
        ttexto.setText(EmoticonUtil.getEmojiText(this, enombre.getText().toString()));
        if (!v_chatGrupo) {
            ltitulo.setText(R.string.Cambiarelnombreauncontacto);
        } else {
            ltitulo.setText(R.string.Escribaelnuevonombredelgrupo);
        }
        Button bregresar = (Button) dialog.findViewById(R.id.bregresar);
        bregresar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final Button baceptar = (Button) dialog.findViewById(R.id.baceptar);
        baceptar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Marks the name as changed whenever the typed text differs from the shown name.
                // Only a non-empty entry replaces the shown name.
                if (!ttexto.getText().toString().equals(enombre.getText().toString())) {
                    // Ver si el nombre nuevo es diferente al anterior
                    nombreCambiado = true;
                }
                if (ttexto.getText().length() > 0) {
                    enombre.setText(ttexto.getText().toString());
                }
                dialog.dismiss();
            }
        });
        dialog.show();

        // Focus is requested after show so the visible keyboard types into the name box.
        ttexto.requestFocus();
    }

    private void takePhoto() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_image);
        dialog.setCancelable(true);
        // button1 picks an existing image and button2 takes a new one with the camera. Both lead
        // to onActivityResult and then performCrop.
        Button button1 = (Button) dialog.findViewById(R.id.button1);
        Button button2 = (Button) dialog.findViewById(R.id.button2);

        button1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    // On API 19 and later an openable JPEG is requested straight through
                    // ACTION_OPEN_DOCUMENT. Older versions use ACTION_GET_CONTENT inside a
                    // chooser, limited to local files from API 11. The intent built before the try
                    // is replaced in both branches.
                    if (Build.VERSION.SDK_INT >= 19/* KitKat */) {

                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/jpeg");

                        startActivityForResult(intent, REQUEST_SELECT_PHOTO);

                    } else {
                        intent = new Intent();
                        intent.setType("image/jpeg");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        // Solo imagenes locales
                        if (Build.VERSION.SDK_INT >= 11) {
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        }

                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), REQUEST_SELECT_PHOTO);
                    }
                } catch (ActivityNotFoundException e) {
                    Comunes.showCustomToast(ContactProfile.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
                }
            }
        });
        button2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                // The camera writes into this fixed temporary file. The camera pass of
                // onActivityResult can therefore rebuild the same path if the field was lost.
                nuevaFoto = HHFileUtil.getFicheroTemp("hushhush_image.png");
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(nuevaFoto));
                try {
                    startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
                } catch (ActivityNotFoundException e) {
                    Comunes.showCustomToast(ContactProfile.this, R.drawable.icn_not_allowed, getString(R.string.Sinaplicacion), Toast.LENGTH_LONG);
                }
            }
        });
        dialog.show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored, so the flags and the photo stay as they were.
        if (resultCode == RESULT_OK) {
            int orientation = 0;
            // Si se seleccionó foto o selección
            switch (requestCode) {
            // Cuando se selecciona foto de la galería
            case REQUEST_SELECT_PHOTO:
                Uri selectedContent = data.getData();

                // The content Uri is turned into a file path so that ExifInterface and the copy in
                // performCrop can read it.
                String filePath = FileUtils.getPath(ContactProfile.this, selectedContent);

                File f = new File(filePath);

                // A missing or empty file (File.length returns 0 for both) stops the flow here
                // without any message.
                if (f.length() > 0) {

                    try {
                        ExifInterface exif;

                        exif = new ExifInterface(filePath);
                        // If reading EXIF fails, orientation stays 0. That is not
                        // ORIENTATION_NORMAL, so the switch falls to default and rotacion keeps
                        // its earlier value. A tag of ORIENTATION_ROTATE_90, by contrast, gives
                        // rotacion 90, which procesafoto applies after cropping.
                        orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                    } catch (IOException e) {
                        Log.e("Chat", "", e);
                    }

                    Log.i("ORIENTACION", "ORIENTATION: " + orientation);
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
                    performCrop(f);
                }
                break;
            // Cuando se selecciona foto de la camara
            case REQUEST_TAKE_PHOTO:
                try {
                    // Reads the file the camera wrote to the path chosen in takePhoto, the same
                    // temporary file after the screen was created again.
                    if (nuevaFoto == null) nuevaFoto = HHFileUtil.getFicheroTemp("hushhush_image.png");
                    ExifInterface exif = new ExifInterface(nuevaFoto.getAbsolutePath());
                    orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    Log.e("Chat", "", e);
                }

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
            // The crop screen returns its output path under the same "image-path" key that
            // performCrop sent. The rotation saved on the earlier pass is applied only now, in
            // procesafoto. A missing path ends the flow quietly.
            case REQUEST_CROP:
                try {
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        File temp = new File(path);

                        procesafoto(temp, rotacion);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }
    }

    private void performCrop(File mImageCaptureUri) {
        Intent intent = new Intent(this, CropImage.class);

        // obligamos a la app a que cree otra imagen que no puede ser la
        // seleccionada
        cropImage = HHFileUtil.getFicheroTemp("hushhush_profile.png");

        cropImage = HHFileUtil.getFicheroTemp("hushhush_profile.png");

        // The source is copied into a fixed temporary file, so every crop works on a copy of the
        // chosen image.
        HHFileUtil.copyFile(mImageCaptureUri, cropImage);

        intent.putExtra("image-path", cropImage.getAbsolutePath());
        intent.putExtra("scale", true);
        // Equal aspect values ask the crop screen for a square selection.
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        startActivityForResult(intent, REQUEST_CROP);

    }

    /**
     * Runs after cropping. Both images are decoded from the same cropped file with the same
     * rotation. The large one, bounded by 1024 and saved as JPEG at quality 50, goes to
     * fotoNoComprimida. The small one, bounded by 90, goes to fotoSiComprimida and the preview.
     * fotoCambiada is set only after both are built, so an exception on the way leaves it
     * unchanged. A missing file clears both arrays without touching fotoCambiada.
     */
    private void procesafoto(File fichero, int rotar) {
        // Comprobamos la foto que se obtuvo
        try {
            if (fichero.exists()) {
                // Obtenemos la imagen con el tamaño máximo definido
                Bitmap completo = HHFileUtil.resizeImage(fichero, PIXELS_FOTO, PIXELS_FOTO, rotar);
                ByteArrayOutputStream comst = new ByteArrayOutputStream();
                // Comprimimos la imagen
                completo.compress(CompressFormat.JPEG, 50, comst);
                // Obtenemos un array de bytes de la imagen comprimida
                fotoNoComprimida = comst.toByteArray();
                // Obtenemos miniatura y su array de bytes
                Bitmap miniatura = HHFileUtil.resizeImage(fichero, PIXELS_MINIATURA, PIXELS_MINIATURA, rotar);
                ByteArrayOutputStream minst = new ByteArrayOutputStream();
                miniatura.compress(CompressFormat.JPEG, 50, minst);
                byte[] comprimido = minst.toByteArray();
                fotoSiComprimida = comprimido;
                // Mostramos la foto modificada
                foto.setImageBitmap(Comunes.getImageForList(comprimido, 84));
                fotoCambiada = true;

                // After a new photo the avatar view is hidden and the photo frame shown, even if
                // the contact had no image before.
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

    /**
     * Enabling home-as-up makes the action bar send android.R.id.home, which onOptionsItemSelected
     * turns into a save.
     */
    private void initActionBar() {
        getSupportActionBar().setTitle(getString(R.string.Volver));
        getSupportActionBar().setLogo(R.color.transparente);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

    }

    protected void onPause() {
        super.onPause();
        // Clearing the flag here and setting it again in onRestart works with
        // Chatlist.pidePassword to decide whether verificaSeguridad runs.
        Chatlist.pidePassword = false;
    }

    protected void onRestart() {
        super.onRestart();

        // The security check runs only when the preference is on and the flag is still set.
        // Afterwards the flag is set to true whatever the outcome.
        if (Background.v_pref_ClaveActivar && Chatlist.pidePassword) {
            PrireRa.verificaSeguridad(this);
        }
        Chatlist.pidePassword = true;
    }

    /**
     * Saves pending changes off the main thread behind a dialog that cannot be cancelled, and
     * always closes the screen when done.
     */
    private class CambiaPerfilGrupo extends AsyncTask<Object, Integer, Boolean> {

        ProgressDialog pdialog;

        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(ContactProfile.this);
            pdialog.setCancelable(false);
            pdialog.setMessage(getResources().getString(R.string.PerfilActualizando));
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setIndeterminate(false);
            pdialog.setIcon(R.drawable.h1);
            pdialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.logo_girando));
            pdialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... txtSearch) {
            try {
                if (nombreCambiado) {
                    if (!v_chatGrupo) {
                        // Cambiar el nombre al contacto y hacer update
                        PrireRa.v_usuariochat.setCtNombre(enombre.getText().toString());
                        PrireRa.getSqllite().updateContacto(PrireRa.v_usuariochat);
                    } else {
                        // Cambiar el nombre al asunto del chat muc
                        MUCHack.changeSubject(enombre.getText().toString(), ContactProfile.this, mHandler);
                    }
                    nombreCambiado = false;
                }
                // De todos modos actualizamos la fotoSiComprimida junto con el
                // nick, lo hacemos con la petición doMiPerfilmuc
                if (JsonServiceAccessor.doMiPerfilmuc(PrireRa.v_usuario.getUsrId(), PrireRa.v_usuariochat.getContactId(),
                        PrireRa.v_usuariochat.getCtNombre(), PrireRa.v_usuariochat.getCtMiestado(),
                        null, getResources().getConfiguration().locale.getLanguage(),
                        fotoSiComprimida))
                // Si se modificó la fotoSiComprimida
                if (fotoNoComprimida != null && fotoCambiada) {
                    PrireRa.v_usuariochat.setCtImage(fotoSiComprimida);
                    PrireRa.getSqllite().updateContacto(PrireRa.v_usuariochat);
                    // Subimos la foto al servicio
                    if (JsonServiceAccessor.doPutFotoMUC(PrireRa.v_usuario.getUsrId(), fotoNoComprimida, PrireRa.v_usuariochat.getContactId())) {
                        // un método con el Evento al cambiar tu foto de perfil
                        Mensaje msj = Comunes.creaMensaje("Contacto", Mensaje.TIPO_NUEVOCONTACTO, PrireRa.v_usuariochat);
                        if (msj != null) {
                            org.jivesoftware.smack.packet.Message msg = Comunes.creaXMPPMensaje(msj, PrireRa.v_usuariochat);
                            if (msg != null) {
                                // The stored message takes the packet id of the XMPP message, so
                                // the local record and the sent packet share one id.
                                msj.setMsjId(msg.getPacketID());
                                msg.setSubject("NCTC");
                                JivePropertiesManager.addProperty(msg, "isPerfil", "true");
                                Comunes.sendChat(msg, PrireRa.v_usuariochat);
                            }
                        }
                    }

                }
                return true;
            } catch (Exception e) {
                Log.e("Error al actualizar perfil", "Error", e);
            }
            return false;
        }

        /**
         * The result is not checked: the dialog is dismissed, the presence refresher runs when one
         * is set, and the screen closes whether or not the save worked.
         */
        protected void onPostExecute(final Boolean result) {
            try {
                if (pdialog != null) {
                    pdialog.dismiss();
                }
            } catch (Exception e) {
                Log.e("Perfil", "Error al cerrar el dialogo", e);
            }
            if (Chat.refrescadorPresencia != null) {
                Chat.refrescadorPresencia.run();
            }
            finish();
        }
    }

}
