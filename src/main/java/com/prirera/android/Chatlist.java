/*
 * Main screen of the app once the user is signed in. It shows two swipeable pages, contacts and
 * chats, with a shared search filter and a side drawer menu, and it gates access by sending the
 * user to registration or verification, or by asking for a key in a dialog or on a PIN keypad. It
 * also acts on the intent that launched it, resends a forwarded message to a picked contact, and
 * syncs the phone's address book through two chained background tasks. Drawer choices are recorded
 * in pendingAction and only run once the drawer has closed. Much of the state is shared through
 * static fields of PrireRa, Background and Chatlist itself, such as the current chat partner, the
 * secure-zone flag and the password-prompt flag.
 */
package com.prirera.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.custom.CustomDialog;
import com.prirera.android.custom.CustomProject;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.datos.SyncContact;
import com.prirera.android.fragment.FragmentChatlist;
import com.prirera.android.fragment.FragmentContactos;
import com.prirera.android.fragment.HushHushMenuFragment;
import com.prirera.android.fragment.KeypadFragment;
import com.prirera.android.rate.AppRate;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.Connector;
import com.prirera.android.service.HHFileUtil;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.sync.SyncContacts;
import com.prirera.android.tracker.GATracker;
import com.prirera.android.utils.AppUtils;
import com.prirera.android.utils.MyLog;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;
import org.jivesoftware.smack.packet.Message;

/**
 * Hosts the pager, drawer and PIN overlay, and receives callbacks from the drawer menu fragment
 * (menu* methods) and from the keypad fragment (numericPasswordEntered).
 */
public class Chatlist extends HushHushActivity implements HushHushMenuFragment.HushHushMenuListener, KeypadFragment.KeypadListener {
    private static final String LOG_TAG = Chatlist.class.getSimpleName();

    /**
     * Read in onRestart: the security check runs again only when this is true and the access-key
     * preference is on. onRestart then sets it back to true, so every path here that opens another
     * screen of the app (chat, group creation, profile, invites) clears it first, and coming back
     * from that screen does not prompt again.
     */
    public static boolean pidePassword = false;

    // Para saber si se esta sincronizando para evitar multiples sincronizaciones a la vez
    public static boolean sincronizandoContactos = false;

    /**
     * Se utiliza por cualquier metodo para ejecutar runnables en el hilo principal
     */
    protected static Handler mHandler = new Handler();

    ViewPager wizard;
    // tabs
    public static final int TAB_CONTACTOS = 0;
    /**
     * Page indexes must match the order in which initActionBar adds pages: contacts first (0),
     * then chats (1). getItem, the header icons and the search-hint logic all index pages by these
     * values.
     */
    public static final int TAB_CHATLIST = 1;
    public static final int TAB_FAVORITOS = 2;
    public static final int TAB_GRUPOS = 3;

    // Fuerza a reenviar todos los contactos de la agenda
    private boolean renovarContactos = false;

    /**
     * Holds the launch intent, set in initActionBar and onNewIntent, until verificaIntents takes
     * it and nulls the field, so each launch intent is handled once. Several menu actions also
     * store here the intent they start.
     */
    protected Intent intent = null;

    /**
     * Created in onCreate before initActionBar adds pages to it. refresca, the search code and the
     * context-menu actions reach the live page fragments through its getItem.
     */
    private TabsAdapter tabsAdapter;

    private ViewPager viewPager;

    private DrawerLayout mDrawerLayout;
    private View mLeftDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * PIN overlay. gestionaPasswordPIN shows it; numericPasswordEntered hides it on a correct key;
     * onBackPressed either hides it or finishes the activity, depending on
     * password_option_request_password.
     */
    private View chatlist_pin_container;

    private View toggleView;
    private ImageView chatsClickableView;
    private ImageView contactsClickableView;
    private View searchView;
    private EditText searchEditText;
    private ImageView searchClickableImageView;

    private Dialog splashDialog;

    protected Dialog dialog = null;

    /**
     * Changed only by enableSearch and disableSearch; the magnifier click reads it to decide which
     * of the two to call.
     */
    private boolean searchEnabled = false;

    /**
     * The drawer menu callbacks only store the chosen action here and close the drawer.
     * processPendingAction runs it from onDrawerClosed and then resets this to NONE, so the new
     * screen or keypad appears after the drawer has settled, and each choice runs once.
     */
    private int pendingAction = PENDING_ACTION_NONE;
    private static final int PENDING_ACTION_NONE                = -1;
    private static final int PENDING_ACTION_SECURE_ZONE         = 0;
    private static final int PENDING_ACTION_CREATE_GROUP        = 1;
    private static final int PENDING_ACTION_ADD_CONTACTS        = 2;
    private static final int PENDING_ACTION_CIPHER_FILES        = 3;
    private static final int PENDING_ACTION_SYNC_CONTACTS       = 4;
    private static final int PENDING_ACTION_SETTINGS            = 5;
    private static final int PENDING_ACTION_FIND_US             = 6;
    private static final int PENDING_ACTION_EDIT_PROFILE        = 7;

    private ImageView actionbarLogoImageView;

    private View passwordDummyView;
    /**
     * Measured from passwordDummyView after the first layout, in a runnable posted from onCreate,
     * and handed to KeypadFragment.newInstance. It stays 0 until that runnable has run.
     */
    private int passwordContainerHeight;

    /**
     * Registered in onStart and unregistered in onStop for the message-received action, so
     * incoming messages reload the lists only while the screen is started.
     */
    private BroadcastReceiver receiverRefresco = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresca();
        }
    };

    /**
     * Synchronized on the activity, so calls from the receiver, the menu actions and the sync task
     * do not overlap. Each page reload has its own try block, so a failure on the chats page does
     * not skip the contacts page. The search hint is refreshed 200 ms later instead of at once,
     * using the visible counts held in PrireRa.
     */
    private synchronized void refresca() {
        if (tabsAdapter != null) {
            try {
                // getItem returns the fragment the pager already holds under its tag, or else a
                // new instance that is not attached; any exception from the cast or the reload is
                // only logged.
                FragmentChatlist fChatlist = ((FragmentChatlist) tabsAdapter.getItem(TAB_CHATLIST));
                fChatlist.recargaLoader();
                MyLog.i(LOG_TAG, "Refrescados chats");
            } catch (Exception e) { MyLog.e(LOG_TAG, "Error al refrescar Chats"); }
            try {
                FragmentContactos fContactos = ((FragmentContactos) tabsAdapter.getItem(TAB_CONTACTOS));
                fContactos.recargaLoader();
                MyLog.i(LOG_TAG, "Refrescados contactos");
            } catch (Exception e) { MyLog.e(LOG_TAG, "Error al refrescar Contactos"); }
            tabsAdapter.mPager.refreshDrawableState();
        }

        // Actualizamos el hint de busqueda pasados 200ms
        new Handler().postDelayed(new Runnable() {
            public void run() {
                int pos = tabsAdapter.getSelectedPosition();
                if (pos == TAB_CONTACTOS) {
                    int numContactos = PrireRa.numContactosVisibles;
                    // The count is passed as a string argument to the hint resource. For example,
                    // 12 visible contacts give the hint formatted with "12", while 0 selects the
                    // separate empty-list hint. The chats branch works the same way with
                    // numChatsVisibles.
                    if (numContactos > 0)
                        searchEditText.setHint(getString(R.string.search_hint_contacts, String.valueOf(numContactos)));
                    else
                        searchEditText.setHint(getString(R.string.search_hint_contacts_empty));
                } else if (pos == TAB_CHATLIST) {
                    int numChats = PrireRa.numChatsVisibles;
                    if (numChats > 0)
                        searchEditText.setHint(getString(R.string.search_hint_chats, String.valueOf(numChats)));
                    else
                        searchEditText.setHint(getString(R.string.search_hint_chats_empty));
                }
            }
        }, 200);
    }

    /**
     * Android calls this before onResume when the running activity is reused for a new launch.
     * Storing the new intent both in setIntent and in the field lets verificaAcceso, run from
     * onResume, pass it to verificaIntents.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.intent = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash shows only once per process, because the static flag is cleared as soon as it
        // is shown; onStop cancels it if it is still visible.
        if (PrireRa.showSplash) {
            splashDialog = CustomDialog.showSplashDialog(this);
            PrireRa.showSplash = false;
        }

        // A fresh start with no saved state always begins outside the secure zone. A restored
        // instance keeps the flag, so the logo set further down still matches it.
        if (savedInstanceState == null)
            PrireRa.v_chatprivados = false;

        setContentView(R.layout.activity_chatlist);

        //Sacamos a vista previa del contenedor del password
        this.chatlist_pin_container = findViewById(R.id.chatlist_pin_container);

        //Nos enganchamos al DrawerLayout-> para el menu hamburguesa lateral
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.chatlist_drawer_layout);
        this.mLeftDrawerView = findViewById(R.id.chatlist_left_container);
        // The toggle also acts as the drawer listener: on close it runs any deferred menu action,
        // and on open it hides the keyboard and shows the drawer tutorial the first time.
        this.mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, R.drawable.hhadark_ic_navigation_drawer,
                R.string.menu_open_drawer_description, R.string.menu_close_drawer_description) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                processPendingAction();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                View focused = getCurrentFocus();
                if (focused != null)
                    hideKeyBoard(focused.getWindowToken());

                // isFirstCheck with a per-feature key limits the tutorial to the first drawer
                // opening it reports as first.
                if (AppUtils.isFirstCheck(Chatlist.this, "tutorial_drawer")) {
                    TutorialDialogs.showDrawerTutorial(Chatlist.this);
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        this.mDrawerLayout.setDrawerListener(mDrawerToggle);

        //Enganchamos y manejamos los botones superiores
        chatsClickableView = (ImageView) findViewById(R.id.chatlist_chats_clickable_view);
        contactsClickableView = (ImageView) findViewById(R.id.chatlist_contacts_clickable_view);
        // Header icons switch pages with animation only when that page is not already current; the
        // selected and unselected icon images are swapped in TabsAdapter.onPageSelected, not here.
        chatsClickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() != TAB_CHATLIST)
                    viewPager.setCurrentItem(TAB_CHATLIST, true);
            }
        });
        contactsClickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() != TAB_CONTACTOS)
                    viewPager.setCurrentItem(TAB_CONTACTOS, true);
            }
        });

        // The menu fragment is added only when the FragmentManager has not already restored one,
        // which avoids a second copy after recreation; forceMenuUpdate is cleared because the menu
        // was just built.
        if (getSupportFragmentManager().findFragmentById(R.id.chatlist_left_container) == null) {
            replaceFragment(new HushHushMenuFragment(), R.id.chatlist_left_container);
            PrireRa.forceMenuUpdate = false;
        }

        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.tabsAdapter = new TabsAdapter(this, this.viewPager);
        this.viewPager.setAdapter(this.tabsAdapter);
        // The adapter also serves as the page-change listener that updates the header icons and
        // the search hint.
        this.viewPager.setOnPageChangeListener(this.tabsAdapter);
        //Dejamos seleccionado el tab de CHATS, sin animacion
        this.viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the pager has been laid out before the chats page is selected; false
                // skips the scroll animation. The icons set just below assume this starting page.
                Chatlist.this.viewPager.setCurrentItem(Chatlist.TAB_CHATLIST, false);
            }
        });

        this.chatsClickableView.setImageResource(R.drawable.icn_chats_selected);
        this.contactsClickableView.setImageResource(R.drawable.icn_contacts_unselected);

        // Graba cuando se accede a la aplicacion
        initActionBar(savedInstanceState);
        GATracker.track(this, "APP_ACCESS");

        // The custom toggle view hides the search keyboard and opens the drawer directly, in place
        // of the action bar's home button.
        this.toggleView = findViewById(R.id.chatlist_toggle_imageview);
        this.toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard(Chatlist.this.searchEditText);
                mDrawerLayout.openDrawer(mLeftDrawerView);
            }
        });

        this.searchView = findViewById(R.id.chatlist_search_view);
        this.searchEditText = (EditText) findViewById(R.id.chatlist_search_edittext);
        this.searchClickableImageView = (ImageView) findViewById(R.id.chatlist_search_imageview);
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters both pages with the same text at once; null or empty text is
                // sent as "", which both fragments take as no filter.
                if (s != null && s.length() > 0) {
                    ((FragmentChatlist) tabsAdapter.getItem(TAB_CHATLIST)).filtraLoader(s.toString());
                    ((FragmentContactos) tabsAdapter.getItem(TAB_CONTACTOS)).filtraLoader(s.toString());
                } else {
                    ((FragmentChatlist) tabsAdapter.getItem(TAB_CHATLIST)).filtraLoader("");
                    ((FragmentContactos) tabsAdapter.getItem(TAB_CONTACTOS)).filtraLoader("");
                }
            }
        });
        this.searchClickableImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One icon both opens and closes the search bar, depending on searchEnabled.
                if (searchEnabled)
                    disableSearch();
                else
                    enableSearch();
            }
        });

        this.actionbarLogoImageView = (ImageView) findViewById(R.id.chatlist_actionbar_logo_imageview);
        // The logo image shows whether the secure zone is active; every path that changes
        // v_chatprivados resets this image afterwards.
        this.actionbarLogoImageView.setImageResource(PrireRa.v_chatprivados ? R.drawable.logo_action_secure : R.drawable.logo_action);
        this.actionbarLogoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // menuSwitchSecureZone only records the action and closes the drawers; calling
                // processPendingAction right away runs the switch even though the drawer never
                // closes. Because that call resets pendingAction to NONE, a later drawer-closed
                // callback finds nothing to run.
                menuSwitchSecureZone();
                processPendingAction();
            }
        });

        this.passwordDummyView = findViewById(R.id.password_dummy_view);
        // Posting defers getHeight until after layout; read earlier, it would return 0.
        this.passwordDummyView.post(new Runnable() {
            @Override
            public void run() {
                passwordContainerHeight = Chatlist.this.passwordDummyView.getHeight();
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the configuration change on to the drawer layout as well.
        this.mDrawerLayout.dispatchConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A blocked version sends the user to Versionbloqueada and skips the access chain;
        // otherwise the chain runs on every resume, including the return from Register, Verifier
        // or ChangePassword.
        if (Comunes.isVersionBlockedSP(this)) {
            Intent intent = new Intent(this, Versionbloqueada.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            verificaAcceso();

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("CHATLIST","onRestart");
        // Reloads both pages and closes search, then asks for the key again only when the key
        // preference is on and the last screen left did not clear pidePassword.
        refresca();
        disableSearch();
        if (Background.v_pref_ClaveActivar && Chatlist.pidePassword) {
            PrireRa.verificaSeguridad(this);
        }
        // Re-armed after the check, so the next restart prompts unless some path clears the flag
        // again before leaving.
        Chatlist.pidePassword = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen drops any message waiting to be forwarded, so it is not sent to a
        // contact picked later.
        PrireRa.v_mensajeReenviar = null;

        // Closes the password dialog from gestionaPassword; on the next resume verificaAcceso
        // builds a new one if access is still not granted.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // registro el receiver
        registerReceiver(receiverRefresco, new IntentFilter("com.prirera.action.MENSAJE_RECEIVED"));

        // Any code that sets PrireRa.forceMenuUpdate gets the drawer menu rebuilt on the next
        // start.
        if (PrireRa.forceMenuUpdate) {
            replaceFragment(new HushHushMenuFragment(), R.id.chatlist_left_container);
            PrireRa.forceMenuUpdate = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides the keyboard before the activity stops, so it does not stay up over the next
        // screen.
        hideKeyBoard(this.searchEditText);

        if (this.splashDialog != null && this.splashDialog.isShowing()) {
            this.splashDialog.cancel();
        }


        // borra el receiver
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so the call is wrapped and the case is only logged.
            unregisterReceiver(receiverRefresco);
        } catch (Exception e) {
            Log.w("Receiver no registrado", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in order: first close an open drawer, then handle the PIN
        // overlay, and only otherwise leave the app. On the login PIN (mode 1) back clears the
        // in-memory password and finishes; on the secure-zone or settings PIN it only hides the
        // overlay.
        if (this.mDrawerLayout.isDrawerOpen(this.mLeftDrawerView)) {
            this.mDrawerLayout.closeDrawer(this.mLeftDrawerView);
        } else if (this.chatlist_pin_container != null && this.chatlist_pin_container.getVisibility() == View.VISIBLE) {
            if (PrireRa.password_option_request_password == 1) {
                PrireRa.v_userPassword = null;
                this.finish();
            } else
                this.chatlist_pin_container.setVisibility(View.GONE);
        } else {
            // The in-memory password is cleared on exit, so the next launch asks for the key again
            // unless gestionaPassword finds a remembered one.
            PrireRa.v_userPassword = null;
            this.finish();
            super.onBackPressed();
        }
    }

    public void inviteFriends() {
        Intent shareIntent = null;
        try {
            // Plain-text share of the invite subject and text through the system chooser; NEW_TASK
            // is set on the chooser, and any failure is only logged.
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.InviteSubject));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.InviteText));

            Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.Compartirusando));
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooserIntent);
        } catch (Exception e) {
            Log.e("Error en la invitación", "desc: ", e);
        }
    }

    /**
     * Besides adding the pages, this stores the launch intent for verificaIntents, starts the
     * background service if it has no instance, reloads the current user from SQLite and starts
     * sync. It must run after tabsAdapter is created, because addTab writes into it.
     */
    private void initActionBar(Bundle savedInstanceState) {
        this.intent = getIntent();

		/*
         * Se verifica que el BackGround no haya cerrado la instancia
		 */
        if (Background.isInstanceCreated() == false) {
            Intent backgroundService = new Intent(this, Background.class);
            startService(backgroundService);
        }

		/*
		 * Actualizo el usuario.
		 */
        PrireRa.v_usuario=PrireRa.getSqllite().getUser();

        Background.initSync(this);

		/*
		 * Carga los tabs, es el encargado de refrescarlos
		 */
        addTab(R.string.TabContactos, FragmentContactos.class, savedInstanceState);
        // Added second, so chats is page 1; this order fixes the values of TAB_CONTACTOS and
        // TAB_CHATLIST.
        addTab(R.string.TabChats, FragmentChatlist.class, savedInstanceState);
    }

    /**
     * Sends PrireRa.v_mensajeReenviar to the current chat partner by resetting it as a new
     * outgoing message, with fresh timestamps, sending status and zero retries. Non-text types
     * also get anexoStatus 1 when they have no attachment and 0 when they have one. Nothing
     * happens when there is no pending message.
     */
    @SuppressWarnings("unchecked")
	private void reenviaMensaje() {
        // Enviamos el mensaje
        Mensaje msj = PrireRa.v_mensajeReenviar;
        if (msj != null) {
            msj.setDestId(PrireRa.v_usuariochat.getContactId());
            msj.setMsjFecha(new Date());
            msj.setMsjFechaServidor(new Date());
            msj.setMsjStatus(Mensaje.ESTADO_SENDING);
            msj.setMsjMode(Mensaje.MODO_SALIDA);
            msj.setMsjIntentos(0);

            // Si el mensaje no es un evento
            if (Mensaje.TIPO_TEXTO != msj.getMsjType()) {
                if (!msj.tieneAdjunto()) {
                    msj.setAnexoStatus(1);
                } else {
                    msj.setAnexoStatus(0);
                }
            }

            Log.i("XMPPClient", "Sending message to [" + PrireRa.v_usuariochat.getContactId() + "]");
            // If no XMPP packet can be built, the message is not sent, but the pending-forward
            // field is still cleared below.
            Message msg = Comunes.creaXMPPMensaje(msj, PrireRa.v_usuariochat);

            if (msg != null){
                // The old id is kept because attachment files are looked up by message id; the
                // message takes the packet id so that later receipts can match it.
                String idAnterior = msj.getMsjId();
                msj.setMsjId(msg.getPacketID());
					/*
					 * Pongo el id del nuevo paquete
					 */
                // Si tiene adjunto se copia al fichero del nuevo mensaje
                if (msj.tieneAdjunto() && Mensaje.TIPO_SOLICITUD_POSICION != msj.getMsjType()) {
                    // Attachment messages, except position requests, get their secure file copied
                    // under the new id, are stored locally as sent, and have their id recorded in
                    // PrireRa.v_anexoReenviar; this method does not hand them to EnviaMensaje.
                    File ficheroOrigen = HHFileUtil.getFicheroSecure(idAnterior);
                    File ficheroDestino = HHFileUtil.getFicheroSecure(msg.getPacketID());

                    Log.i("COPIO FICHEROS ", "ORIGEN [" + ficheroOrigen.getAbsolutePath() + " -> " + ficheroOrigen.length() + "] DESTINO [" + ficheroDestino.getAbsolutePath() + " -> " + ficheroDestino.length() + "]");

                    HHFileUtil.copyFile(ficheroOrigen, ficheroDestino);

                    Log.i("COPIADO FICHEROS ", "ORIGEN [" + ficheroOrigen.getAbsolutePath() + " -> " + ficheroOrigen.length() + "] DESTINO [" + ficheroDestino.getAbsolutePath() + " -> " + ficheroDestino.length() + "]");

                    msj.setAnexoPath(ficheroDestino.getAbsolutePath());
                    msj.setAnexoStatus(0);
                    msj.setMsjStatus(Mensaje.ESTADO_ENVIADO);
                    PrireRa.getSqllite().addMensajePorTipo(msj);
                    PrireRa.v_anexoReenviar = msj.getMsjId();
                } else {
                    // Messages without an attachment, and position requests, are sent in the
                    // background by EnviaMensaje, which starts a timer whether sending succeeds or
                    // fails.
                    ConcurrentAsyncTask.execute(new EnviaMensaje(), msg, msj);
                }
            }
            PrireRa.v_mensajeReenviar = null;
        }


    }

    /**
     *  Chequea si existe el usuario y el pass
     */
    protected void verificaAcceso() {
		/*
		 * Se verifica que el BackGround no haya sido cerrado por el Android
		 */
        if (!Background.isInstanceCreated()) {
            Intent backgroundService = new Intent(this, Background.class);
            startService(backgroundService);
        }

        // Access is checked in order. With no user, or no device private key, the app goes to
        // Register or Verifier and finishes. Otherwise the rest runs only when a password is held
        // in memory or gestionaPassword returns true for a remembered key. When gestionaPassword
        // shows a dialog or the keypad it returns false, and the accept handler or
        // numericPasswordEntered calls this method again once the key checks out.
        if (PrireRa.v_usuario == null) {
            Intent intent = new Intent(this, Register.class);
            startActivity(intent);
            finish();

        } else if (PrireRa.v_usuario.getDevPrivKey() == null) {
            Intent intent = new Intent(this, Verifier.class);
            startActivity(intent);
            finish();
        } else if (PrireRa.v_userPassword != null || gestionaPassword()) {
            // Access granted: push notifications start, the XMPP connection opens, the
            // notification is cleared, launch intents are handled, update checks run, and then the
            // address-book sync, the password change, the tutorial and the rating prompt follow.
            Comunes.arrancaServicioNotificacionesPushGCM(Chatlist.this);
			/*
			 * Conectamos con el servidor XMPP
			 */
            Connector.connectRunable(this, mHandler);

            Comunes.cancelNotification(this);

            /*
             * Verifica los Intent con los que se ha abierto la aplicacion
             */
            verificaIntents();

            // initUpdate runs before SincronizacionInicial is read just below, so a sync it forces
            // starts in this same pass.
            initUpdate();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            //**************************************
            //	 Leemos la agenda del telefono
            //**************************************
            if ((prefs.getBoolean("SincronizacionInicial", true))) {
                // The preference defaults to true, so the first run always reads the address book;
                // ProcesaContactos sets it to false once the upload completes.
                ConcurrentAsyncTask.execute(new GetContactos(), "");
            }

            final Boolean passwordPin = prefs.getBoolean("passwordPin", false);
            // When no passwordPin value is stored, the user is sent to ChangePassword in mode 1
            // (password_option_change_password).
            if (passwordPin == false) {
                PrireRa.password_option_change_password = 1;
                Intent intent = new Intent(this, ChangePassword.class);
                startActivity(intent);
            }
            if (AppUtils.isFirstCheck(this, "tutorial_lists")) {
                TutorialDialogs.showListsTutorial(this);
            }


            //Solicitando Feedback
            AppRate.with(this).setInstallDays(10).setLaunchTimes(20).setRemindInterval(10).setShowNeutralButton(true).setDebug(false).monitor();

            // The rating prompt is set up on the line above with install days 10, launch times 20
            // and remind interval 10, and the dialog shows only when the library's conditions are
            // met.
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    private void initUpdate() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            // The first-check key contains versionName, so device info is sent once for each
            // installed version name: the first run of each new version name starts a DeviceInfo
            // task.
            if (AppUtils.isFirstCheck(this, "deviceInfo_send_"+version)) {
                ConcurrentAsyncTask.execute(new DeviceInfo(), pInfo);
            }

            // For the one version name written here, and only on the first check, renovarContactos
            // makes GetContactos pass every contact on instead of only those not yet paired, and
            // the initial-sync preference is reset to true so that verificaAcceso starts that
            // sync.
            if ("1.3.0".equals(version) && AppUtils.isFirstCheck(this, "update_1.3.0_forceSync")) {
                // Se refrescan todos los contactos
                this.renovarContactos = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("SincronizacionInicial", true);
                ed.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Verifica si se abre la aplicacion desde un contacto, desde un fichero
     * compartido o para enviar a un telefono
     */
    private void verificaIntents() {
        if (this.intent != null) {
            // The field is cleared before handling, so an exception or a later resume cannot
            // process the same intent twice. The three action checks below do not depend on each
            // other.
            Intent intentLocal = this.intent;
            this.intent = null;
            String action = intentLocal.getAction();
            String type = intentLocal.getType();
			/*
			 * Se pulsó sobre un contacto
			 */
            if (Intent.ACTION_VIEW.equals(action)) {
                try {
                    GATracker.track(this, "SHARE_FROM_APPS");
                    // ACTION_VIEW: the data URI is queried, and the DATA2 column of the first row
                    // is used as the id to find a stored contact; if one is found, its chat opens.
                    if (intentLocal.getData() == null)
                        return;

                    // Buscamos el contacto según el id
                    Cursor cursor = managedQuery(intentLocal.getData(), null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            String id = cursor.getString(cursor.getColumnIndex("DATA2"));
                            if (id != null) {
                                Contacto ctc = PrireRa.getSqllite().getContacto(id);
                                if (ctc != null) {
                                    PrireRa.v_usuariochat = ctc;
                                    Chatlist.pidePassword = false;
                                    Intent intent = new Intent(this, Chat.class);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(getLocalClassName(), "", e);
                }
            }
			/*
			 * Existe un adjunto de tipo ACTION_SEND
			 */
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                GATracker.track(this, "SHARE_FROM_APPS");
                try {
                    // ACTION_SEND: the intent is kept in PrireRa.v_intentEnviar for later use. A
                    // text/plain share stores a Uri parsed from an empty string instead of the
                    // stream extra, so v_ficheroCompartir is non-null in both cases and
                    // ListItemClick takes its shared-content branch when the next contact is
                    // picked.
                    PrireRa.v_intentEnviar = intentLocal;
                    Uri fileUri = (Uri) intentLocal.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (type.equals("text/plain"))
                        PrireRa.v_ficheroCompartir = Uri.parse("");
                    else
                        PrireRa.v_ficheroCompartir = fileUri;
                } catch (Exception e) {
                    PrireRa.v_intentEnviar = null;
                    Log.e(getLocalClassName(), "", e);
                }
            }
            /*
             * Se ha seleccionado un numero de telefono para enviarle un mensaje
			 */
            if (Intent.ACTION_SENDTO.equals(action) && intentLocal.getData() != null) {
                GATracker.track(this, "SHARE_FROM_APPS");
                try {
                    // Limpiamos el telefono
                    String v_mobile = URLDecoder.decode(intentLocal.getDataString().replace("+", "%2B"), "UTF-8");
                    // A "+" is escaped as %2B first because URLDecoder turns a bare "+" into a
                    // space. For example "sms:+12%2034" becomes "sms:%2B12%2034", then decodes to
                    // "sms:+12 34", loses the spaces as "sms:+1234", and after the colon leaves
                    // "+1234".
                    v_mobile = v_mobile.replace(" ","");
                    if (v_mobile.contains(":")) {
                        v_mobile = v_mobile.substring(v_mobile.indexOf(":") + 1);
                    }
					/*
					 * Buscamos el contacto en la ddbb
					 */
                    Contacto ctc = PrireRa.getSqllite().getContactoporTelefono(v_mobile);
                    if (ctc != null) {
                        /*
                         * Abrimos el chat
                         */
                        PrireRa.v_usuariochat = ctc;
                        Chatlist.pidePassword = false;
                        Intent intent = new Intent(this, Chat.class);
                        startActivity(intent);
                    } else {
                        // A number with no stored contact opens the SMS app with the invite text,
                        // and no chat is started.
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address", v_mobile);
                        smsIntent.putExtra("sms_body", getResources().getString(R.string.SmsNewUsers));
                        startActivity(smsIntent);
                    }
                } catch (Exception e) {
                    Log.e(getLocalClassName(), "", e);
                }

            }


        }
    }

    /**
     * Shows the PIN overlay and sets its title and logo from password_option_request_password: 1
     * is the login key, 2 entering the secure zone, 3 opening settings. It always returns false;
     * the entered PIN arrives later through numericPasswordEntered.
     */
    protected Boolean gestionaPasswordPIN() {
        this.hideKeyBoard(this.searchEditText);
        this.chatlist_pin_container.setVisibility(View.VISIBLE);

        View password_container = findViewById(R.id.password_container);
        password_container.post(new Runnable() {
            @Override
            public void run() {
                // The keypad fragment is added in a runnable posted on the container, so it gets
                // the height measured from passwordDummyView.
                replaceFragment(KeypadFragment.newInstance(passwordContainerHeight), R.id.password_container);
            }
        });


        ImageView iPasswordLogo = (ImageView) findViewById(R.id.iPasswordLogo);
        TextView password_textViewTitle = (TextView) findViewById(R.id.password_textViewTitle);
        password_textViewTitle.setTypeface(PrireRa.getAvenirReg(this));

        if (PrireRa.password_option_request_password == 1) {
            iPasswordLogo.setImageResource(R.drawable.logo_keypad);
            password_textViewTitle.setText(R.string.Introduzcasuclavedeacceso);
        } else if (PrireRa.password_option_request_password == 2 || PrireRa.password_option_request_password == 3) {
            // For modes 2 and 3 the secure-zone title appears only when a secure-zone key is
            // configured; otherwise the user is asked for the access key, which matches how
            // numericPasswordEntered picks the key it compares against.
            if (Background.v_pref_ZonaSegura != null && Background.v_pref_ZonaSegura.length() > 0)
                password_textViewTitle.setText(R.string.Clavedezonasegura);
            else
                password_textViewTitle.setText(R.string.Introduzcasuclavedeacceso);

            if (PrireRa.password_option_request_password == 2)
                iPasswordLogo.setImageResource(R.drawable.logo_keypad);
            else
                iPasswordLogo.setImageResource(R.drawable.icn_settings_yellow);
        }

        return false;
    }

    /**
     * Returns true only when a remembered key passes verificaCertificados. Otherwise it shows the
     * PIN keypad, when passwordPin is stored, or a password dialog that cannot be cancelled, and
     * returns false; that prompt then continues the access chain itself.
     */
    protected Boolean gestionaPassword() {

        Boolean b = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final Boolean recordar = prefs.getBoolean("RecordarClave", false);
        String clave = prefs.getString("ClaveEntrar", null);
        if (recordar && clave != null && clave.length() > 0 && PrireRa.verificaCertificados(clave, this))
            b = true;
        else {

            final Boolean passwordPin = prefs.getBoolean("passwordPin", false);

            if (passwordPin) {
                PrireRa.password_option_request_password = 1;
                b = gestionaPasswordPIN();
            } else {
                final Dialog dialog = new Dialog(this, CustomProject.getIdProjectTheme());
                // Kept in the field so onPause can dismiss it.
                this.dialog = dialog;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.setContentView(R.layout.dialog_password);
                dialog.setCancelable(false);
                TextView textViewTitle = (TextView) dialog.findViewById(R.id.password_textViewTitle);
                textViewTitle.setTypeface(PrireRa.getAvenirReg(this));
                TextView ltitulo = (TextView) dialog.findViewById(R.id.ltitulo);
                ltitulo.setText(R.string.Clavedeusuario);

                // The back button in the dialog quits the screen instead of skipping the password.
                Button bregresar = (Button) dialog.findViewById(R.id.bregresar);
                bregresar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        Chatlist.this.finish();
                    }
                });

                final EditText tpassword = (EditText) dialog.findViewById(R.id.password);
                Button baceptar = (Button) dialog.findViewById(R.id.baceptar);
                baceptar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String strPassword = null;
                        if (tpassword != null && tpassword.getText() != null)
                            strPassword = String.valueOf(tpassword.getText());

                        if (PrireRa.verificaCertificados(strPassword, Chatlist.this)) {
                            // On the first correct key, passwordPin records whether
                            // checkPasswordIsPin accepts the typed password, so later prompts use
                            // the keypad when it does. A wrong key leaves the dialog open with no
                            // message.
                            Boolean passwordPin = prefs.getBoolean("passwordPin", false);
                            if (passwordPin == false) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("passwordPin", Comunes.checkPasswordIsPin(strPassword));
                                editor.commit();
                            }

                            dialog.dismiss();
                            // Runs the access chain again; the key has just been verified, so the
                            // chain can continue past this prompt.
                            verificaAcceso();
                        }
                    }
                });

                dialog.show();
                tpassword.requestFocus();
            }
        }

        return b;
    }

    /**
     * Pages are added in call order; the title string is resolved here and passed on to the
     * adapter.
     */
    protected void addTab(int titleRes, Class<? extends Fragment> fragmentClass, Bundle args) {
        tabsAdapter.addTab(getString(titleRes), fragmentClass, args);
    }

    /**
     * Context-menu actions for a contact; returns true when the item was handled and false for
     * other items, a null contact or an exception. Moving into or out of the secure zone sets
     * ctPrivate to 1 or 0, saves it and reloads both pages.
     */
    public boolean doContextItemSelected(MenuItem item, Context contexto, final Contacto contactoClicked) {
        try {
            if (contactoClicked != null) {
                switch (item.getItemId()) {
                    case R.id.enviarZonaSegura:
                        contactoClicked.setCtPrivate(1);
                        PrireRa.getSqllite().updateContactoprivate(contactoClicked);
                        refresca();
                        return true;
                    case R.id.sacarZonaSegura:
                        contactoClicked.setCtPrivate(0);
                        PrireRa.getSqllite().updateContactoprivate(contactoClicked);
                        refresca();
                        return true;
                    case R.id.borrarConversacion: {
                        final MyAlertDialog myAlertDialog = new MyAlertDialog(this);
                        myAlertDialog.setMessage(R.string.AlBorrarMensajes);
                        myAlertDialog.setRightButton(getResources().getString(R.string.Ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PrireRa.getSqllite().deleteChat(contactoClicked.getContactId());
                                FragmentChatlist fChatlist = ((FragmentChatlist) tabsAdapter.getItem(TAB_CHATLIST));
                                fChatlist.recargaLoader();
                                myAlertDialog.dismiss();
                            }
                        });
                        myAlertDialog.show();
                    }
                    return true;

                    case R.id.borrarContacto:

                        {
                            // A contact with any protected items (count above 0) cannot be
                            // deleted; only a toast is shown.
                            Integer protegidos = PrireRa.getSqllite().numeroProtegidos(contactoClicked.getContactId());

                            if (protegidos > 0) {
                                Comunes.showCustomToast(this, R.drawable.icn_not_allowed, getString(R.string.borrarContactoProtegidos), Toast.LENGTH_SHORT);
                                return true;
                            }
                            final MyAlertDialog myAlertDialog = new MyAlertDialog(this);
                            myAlertDialog.setMessage(R.string.borrarContactoContinuar);
                            myAlertDialog.setRightButton(getResources().getString(R.string.Ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The chat is deleted before the contact; both pages are then
                                    // reloaded because both list this contact.
                                    PrireRa.getSqllite().deleteChat(contactoClicked.getContactId());
                                    PrireRa.getSqllite().deleteContacto(contactoClicked.getContactId());
                                    ((FragmentContactos) tabsAdapter.getItem(TAB_CONTACTOS)).recargaLoader();
                                    FragmentChatlist fChatlist = ((FragmentChatlist) tabsAdapter.getItem(TAB_CHATLIST));
                                    fChatlist.recargaLoader();
                                    myAlertDialog.dismiss();
                                }
                            });
                            myAlertDialog.show();
                            return true;
                        }

                    case R.id.realizarLlamada: {
                        // A number without a leading "+" gets the user's prefix in front. For
                        // example a stored "600111" with prefix "+12" dials "+12600111", while
                        // "+44123" is dialled unchanged.
                        String tlfCompleto = contactoClicked.getCtTlf();
                        // Si no lleva +, se antepone el prefijo del usuario
                        if (contactoClicked.getCtTlf() != null && ! contactoClicked.getCtTlf().startsWith("+") && PrireRa.v_usuario.getTlfPref() != null) {
                            tlfCompleto = PrireRa.v_usuario.getTlfPref() + contactoClicked.getCtTlf();
                        }
                        llamar(tlfCompleto);

                    }
                    return true;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("Chatlist", "", e);
        }
        return false;

    }

    public void ListItemClick(Contacto contacto) {
        // The chat partner is set before any branch, so Chat opens with this contact whichever
        // path is taken.
        PrireRa.v_usuariochat = contacto;
        try {
            // With a forwarded message pending, the user confirms first: OK resends it and then
            // opens the chat, Cancel drops it and opens the chat anyway.
            if (PrireRa.v_mensajeReenviar != null) {
                final MyAlertDialog myAlertDialog = new MyAlertDialog(this);
                myAlertDialog.setMessage(R.string.Preguntareenviar);
                myAlertDialog.setRightButton(getString(R.string.Ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reenviaMensaje();
                        PrireRa.v_mensajeReenviar = null;
                        myAlertDialog.cancel();
                        Chatlist.pidePassword = false;
                        Intent intent = new Intent(Chatlist.this, Chat.class);
                        startActivity(intent);
                    }
                });
                myAlertDialog.setLeftButton(getResources().getString(R.string.Cancelar), new View.OnClickListener() {
                    public void onClick(View v) {
                        PrireRa.v_mensajeReenviar = null;
                        myAlertDialog.cancel();
                        Chatlist.pidePassword = false;
                        Intent intent = new Intent(Chatlist.this, Chat.class);
                        startActivity(intent);
                    }
                });
                myAlertDialog.show();
            } else if (PrireRa.v_ficheroCompartir != null) {
                Log.i("sale de CONTACTOSSSSSSSSS", "es " + PrireRa.v_ficheroCompartir.getPath());
                // Only the Uri marker is cleared here; PrireRa.v_intentEnviar keeps the intent
                // stored by verificaIntents.
                PrireRa.v_ficheroCompartir = null;
                Chatlist.pidePassword = false;
                Intent intent = new Intent(Chatlist.this, Chat.class);
                startActivity(intent);
            } else {
                Chatlist.pidePassword = false;
                Intent intent = new Intent(Chatlist.this, Chat.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("No puedo acceder al chat", " -> " + PrireRa.v_usuariochat, e);
        }
    }

    public void llamar(String tel) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Permite seleccionar el tipo de invitación que deseamos mandar
     */
    public void showInviteDialog() {
        // Two choices: SMS invites go through the InviteFriends screen (with pidePassword
        // cleared), and other channels go through the system share chooser in inviteFriends.
        final Dialog configDialog = new Dialog(this, CustomProject.getIdDialogTheme());
        configDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        configDialog.setContentView(R.layout.dialog_select_invite);
        configDialog.setCanceledOnTouchOutside(false);

        Button inviteSms = (Button) configDialog.findViewById(R.id.invite_sms);
        inviteSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chatlist.pidePassword = false;
                Chatlist.this.intent = new Intent(Chatlist.this, InviteFriends.class);
                Chatlist.this.startActivity(Chatlist.this.intent);
                configDialog.cancel();
            }
        });

        Button inivteOthers = (Button) configDialog.findViewById(R.id.inivte_others);
        inivteOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chatlist.this.inviteFriends();
                configDialog.cancel();
            }
        });

        configDialog.show();
    }

    /**
     * Abre la pantalla de contacto
     */
    private void showContactDialog() {
        // Opens the FindUs screen and keeps its intent in the field.
        this.intent = new Intent(this, FindUs.class);
        startActivity(this.intent);
    }

    /**
     * All drawer menu callbacks except menuHiD follow one pattern: record the action and close the
     * drawers, so processPendingAction runs it from onDrawerClosed.
     */
    @Override
    public void menuSwitchSecureZone() {
        this.pendingAction = PENDING_ACTION_SECURE_ZONE;
        this.mDrawerLayout.closeDrawers();
    }

    @Override
    public void menuCreateGroup() {
        this.pendingAction = PENDING_ACTION_CREATE_GROUP;
        this.mDrawerLayout.closeDrawers();
    }

    @Override
    public void menuAddContacts() {
        this.pendingAction = PENDING_ACTION_ADD_CONTACTS;
        this.mDrawerLayout.closeDrawers();
    }

    @Override
    public void menuCipherFiles() {
        this.pendingAction = PENDING_ACTION_CIPHER_FILES;
        this.mDrawerLayout.closeDrawers();
    }

    @Override
    public void menuSyncContacts() {
        this.pendingAction = PENDING_ACTION_SYNC_CONTACTS;
        this.mDrawerLayout.closeDrawers();
    }

    @Override
    public void menuSettings() {
        this.pendingAction = PENDING_ACTION_SETTINGS;
        this.mDrawerLayout.closeDrawers();
    }

    @Override
    public void menuFindUs() {
        this.pendingAction = PENDING_ACTION_FIND_US;
        this.mDrawerLayout.closeDrawers();
    }

    @Override
    public void menuEditProfile() {
        this.pendingAction = PENDING_ACTION_EDIT_PROFILE;
        this.mDrawerLayout.closeDrawers();
    }

    @SuppressLint("NewApi")
    @Override
    public void menuHiD() {
        // Android versions before Honeycomb lack ClipData, so they use the older text
        // ClipboardManager; both branches copy the user's PIN string, and the same toast follows.
        int sdk = Build.VERSION.SDK_INT;
        if(sdk < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(PrireRa.v_usuario.getUsrPin());
        } else {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Hid", PrireRa.v_usuario.getUsrPin());
            clipboard.setPrimaryClip(clip);
        }
        Comunes.showCustomToast(this, R.drawable.icn_check, getString(R.string.Hidcopiado), Toast.LENGTH_SHORT);
    }

    /**
     * Runs the recorded drawer action once and then always resets it to NONE. Entering the secure
     * zone (mode 2) and opening settings (mode 3) only show the keypad; numericPasswordEntered
     * finishes them. Leaving the secure zone needs no key and happens at once.
     */
    private void processPendingAction() {
        switch (this.pendingAction) {
            case PENDING_ACTION_SECURE_ZONE:
                if (PrireRa.v_chatprivados == false) {
                    PrireRa.password_option_request_password = 2;
                    gestionaPasswordPIN();
                } else {
                    GATracker.track(this, "SECURE_ZONE_DESACTIVATED");
                    PrireRa.v_chatprivados = false;
                    refresca();
                    // The menu fragment is rebuilt and the logo reset so both show the zone
                    // change.
                    replaceFragment(new HushHushMenuFragment(), R.id.chatlist_left_container);
                    this.actionbarLogoImageView.setImageResource(PrireRa.v_chatprivados ? R.drawable.logo_action_secure : R.drawable.logo_action);
                }
                break;
            case PENDING_ACTION_CREATE_GROUP:
                Chatlist.pidePassword = false;
                this.intent = new Intent(Chatlist.this, MucCreate.class);
                startActivity(this.intent);
                break;
            case PENDING_ACTION_ADD_CONTACTS:
                Chatlist.pidePassword = false;
                this.intent = new Intent(Chatlist.this, Contactsadd.class);
                startActivity(this.intent);
                break;
            case PENDING_ACTION_CIPHER_FILES:
                Toast.makeText(Chatlist.this, "Operativa no disponible!", Toast.LENGTH_SHORT).show();
                break;
            case PENDING_ACTION_SYNC_CONTACTS:
                // A manual sync uses the same task as the initial sync; if one is already running,
                // the shared flag makes this one skip its work.
                ConcurrentAsyncTask.execute(new GetContactos(), "");
                break;
            case PENDING_ACTION_SETTINGS:
                PrireRa.password_option_request_password = 3;
                gestionaPasswordPIN();
                break;
            case PENDING_ACTION_FIND_US:
                showContactDialog();
                break;
            case PENDING_ACTION_EDIT_PROFILE:
                Chatlist.pidePassword = false;
                this.intent = new Intent(Chatlist.this, UserProfile.class);
                startActivity(this.intent);
                break;
            case PENDING_ACTION_NONE:
            default:
                break;
        }
        this.pendingAction = PENDING_ACTION_NONE;
    }

    /**
     * Pager adapter whose page list order is also the page index. It doubles as the page-change
     * listener that updates the header icons and the search hint, and as an action-bar tab
     * listener that moves the pager to the tab's matching page.
     */
    private class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        private List<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final Activity mActivity;
        private final ActionBar mActionBar;
        private final ViewPager mPager;

        public TabsAdapter(Activity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            this.mActivity = activity;
            this.mActionBar = activity.getSupportActionBar();
            this.mPager = pager;
        }

        public void addTab(CharSequence title, Class<? extends Fragment> fragmentClass, Bundle args) {
            TabInfo tabInfo = new TabInfo(fragmentClass, args);
            this.mTabs.add(tabInfo);
            // Tells the pager that the page count changed, so a page added after setAdapter
            // appears.
            notifyDataSetChanged();
        }

        public int getSelectedPosition() {
            return this.mPager.getCurrentItem();
        }

        /**
         * Chatlist calls this directly to reach live fragments. It first looks for the fragment
         * FragmentPagerAdapter has already added under its tag, and only when none exists builds a
         * new one from the class and arguments, which is not attached to the activity.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo tabInfo = this.mTabs.get(position);
            Fragment f = getSupportFragmentManager().findFragmentByTag(getFragmentTag(position));
            if (f == null) {
                f = Fragment.instantiate(this.mActivity, tabInfo.fragmentClass.getName(), tabInfo.args);
            }
            return f;
        }

        /**
         * Must match the tag FragmentPagerAdapter gives its fragments ("android:switcher:" + pager
         * id + ":" + position); otherwise getItem would never find the live page.
         */
        private String getFragmentTag(int pos) {
            return "android:switcher:" + R.id.pager + ":" + pos;
        }

        @Override
        public int getCount() {
            return this.mTabs.size();
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        /**
         * Swaps the selected and unselected header icons and sets the search hint from the visible
         * count, using the same rule as refresca's delayed update.
         */
        @Override
        public void onPageSelected(int position) {
            if (position == TAB_CONTACTOS) {
                Chatlist.this.chatsClickableView.setImageResource(R.drawable.icn_chats_unselected);
                Chatlist.this.contactsClickableView.setImageResource(R.drawable.icn_contacts_selected);

                int numContactos = PrireRa.numContactosVisibles;
                if (numContactos > 0)
                    Chatlist.this.searchEditText.setHint(getString(R.string.search_hint_contacts, String.valueOf(numContactos)));
                else
                    Chatlist.this.searchEditText.setHint(getString(R.string.search_hint_contacts_empty));
            } else if (position == TAB_CHATLIST) {
                Chatlist.this.chatsClickableView.setImageResource(R.drawable.icn_chats_selected);
                Chatlist.this.contactsClickableView.setImageResource(R.drawable.icn_contacts_unselected);

                int numChats = PrireRa.numChatsVisibles;
                if (numChats > 0)
                    Chatlist.this.searchEditText.setHint(getString(R.string.search_hint_chats, String.valueOf(numChats)));
                else
                    Chatlist.this.searchEditText.setHint(getString(R.string.search_hint_chats_empty));
            }

        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            TabInfo tag = (TabInfo) tab.getTag();
            for (int i = 0; i < this.mTabs.size(); i++) {
                // Tags are compared by identity, so the pager moves only when the tab carries the
                // same TabInfo object stored in mTabs.
                if (this.mTabs.get(i) == tag) {
                    this.mPager.setCurrentItem(i);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        private class TabInfo {
            public final Class<? extends Fragment> fragmentClass;
            public final Bundle args;
            public TabInfo(Class<? extends Fragment> fragmentClass, Bundle args) {
                this.fragmentClass = fragmentClass;
                this.args = args;
            }
        }
    }

    /**
     * Reads the phone's address book and hands the contacts to ProcesaContactos. onPreExecute runs
     * the query sorted by display name so the progress bar can take its maximum from the row
     * count; doInBackground walks the rows and adds one progress step each. The shared
     * sincronizandoContactos flag is set here and cleared only in ProcesaContactos.onPostExecute,
     * so a second task started in between skips reading and returns false. Example: 50 rows with
     * 30 already paired give 20 contacts to incluyeContacto and a bar that reaches 50.
     */
    protected class GetContactos extends AsyncTask<Object, Integer, Boolean> {
        ProgressDialog dialog;
        Map<String, Contacto> contactos = new HashMap<String, Contacto>();
        ContentResolver cr = getContentResolver();
        Cursor cur = null;

        @Override
        protected void onPreExecute() {

            // When a sync is already running, no cursor or dialog is created; doInBackground then
            // sees the flag and returns false without touching the cursor.
            if (!Chatlist.sincronizandoContactos) {
                // La dejamos vacia para que recargue los contactos
                contactos.clear();
                // Se hace la query aquí para poder poner el máximo del progressDialog
                cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);

                dialog = new ProgressDialog(Chatlist.this, CustomProject.getIdAlertDialogTheme());
                dialog.setCancelable(false);
                dialog.setMessage(getResources().getString(R.string.ContactosLeyendo));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.logo_girando));
                dialog.setProgress(0);
                dialog.setMax(cur.getCount());
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Object... texto) {
            Boolean b = true;
            if (Chatlist.sincronizandoContactos) {
                b = false;
            } else {
                // The flag is set on the worker thread, after onPreExecute has already tested it.
                Chatlist.sincronizandoContactos = true;

                String contactId;

                if (cur.getCount() > 0) {
                    //Conjunto de contactos de la agenda con HH parejas : ContactId, SyncCOntacts
                    Map<Integer, SyncContact> listaHH = PrireRa.getSqllite().getSyncContactsListConHH();

                    List<String> incluidos = new ArrayList<String>();

                    while (cur.moveToNext()) {
                        contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        // listaHH is keyed by Integer, so the string _ID is converted for
                        // containsKey to match.
                        Integer contactIdNum = Integer.valueOf(contactId);

                        // Contacts that are already paired are skipped unless renovarContactos
                        // forces a full pass.
                        if (Chatlist.this.renovarContactos || !listaHH.containsKey(contactIdNum)) {

                            SyncContacts sc = new SyncContacts();
                            sc.incluyeContacto(contactos, cur, Chatlist.this, incluidos);
                        }
                        publishProgress(1);
                    }
                }
                cur.close();
            }
            return b;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            dialog.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (result) {
                    // On success the map is uploaded by ProcesaContactos and also becomes
                    // PrireRa.contactosAgenda; the old map is cleared before it is replaced.
                    ConcurrentAsyncTask.execute(new ProcesaContactos(), contactos);
                    PrireRa.contactosAgenda.clear();
                    PrireRa.contactosAgenda = contactos;
                }
            } catch (Exception e) {
                Log.e("Contacts", "Error al cerrar el dialogo", e);
            }
        }
    }

    /**
     * Uploads the collected contacts with a spinner shown. Completion ends the sync cycle: it
     * clears the shared flag and renovarContactos, marks the initial sync as done, broadcasts,
     * reloads the lists and, on the first check only, opens the invite screen.
     */
    protected class ProcesaContactos extends AsyncTask<Map<String, Contacto>, Integer, Boolean> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(Chatlist.this);
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.ContactosActualizando));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIcon(R.drawable.h1);
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.logo_girando));
            dialog.setIndeterminate(false);
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Map<String, Contacto>... arg) {
            Map<String, Contacto> contactos = arg[0];

            /*
             * Se envían todos los contactos
             */
            JsonServiceAccessor.sendContactList(PrireRa.getUsuario(Chatlist.this).getUsrId(), contactos, true, Chatlist.this, mHandler);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                Chatlist.sincronizandoContactos = false;
                if (dialog != null) {
                    dialog.dismiss();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Chatlist.this);
                SharedPreferences.Editor editor = prefs.edit();
                // With this false, verificaAcceso no longer starts a sync by itself; later syncs
                // come from the menu or from initUpdate.
                editor.putBoolean("SincronizacionInicial", false);
                editor.commit();
                Comunes.broadcastIntent("", Chatlist.this);
                refresca();
                if (AppUtils.isFirstCheck(Chatlist.this, "inviteFriends") && PrireRa.haInvitado == false) {
                    PrireRa.haInvitado = true;
                    Chatlist.pidePassword = false;
                    Chatlist.this.intent = new Intent(Chatlist.this, InviteFriends.class);
                    Chatlist.this.startActivity(Chatlist.this.intent);
                }

                Chatlist.this.renovarContactos = false;

            } catch (Exception e) {
                Log.e("Contacts", "Error al cerrar el dialogo", e);
            }
        }
    }

    /**
     * Static, so it holds no reference to the activity. Any exception while sending device info is
     * logged and turned into false; the result is not acted on.
     */
    private static class DeviceInfo extends AsyncTask<PackageInfo, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PackageInfo... c) {
            PackageInfo pInfo = c[0];
            boolean b;

            try {
                // Envía la información del dispositivo
                b = JsonServiceAccessor.doDeviceInfo(PrireRa.v_usuario.getUsrId(), pInfo);
            } catch (Exception e) {
                Log.e("Error al actualizar deviceInfo", "Error", e);
                b = false;
            }

            return b;
        }
    }

    /**
     * Takes two parameters, the XMPP Message first and the Mensaje second. A cast or send failure
     * is logged and yields null.
     */
    private class EnviaMensaje extends AsyncTask<Object, Integer, Mensaje> {

        @Override
        protected Mensaje doInBackground(Object... msj) {

            Mensaje mensaje = null;
            try {

                Message msg = (Message) msj[0];
                Mensaje nuevo = (Mensaje) msj[1];
                mensaje = Comunes.enviaMensajeNuevo(msg, nuevo, PrireRa.v_usuariochat, Chatlist.this, mHandler);
            } catch (Exception e) {
                Log.w("Error al enviar un nuevo mensaje", "Error", e);
            }

            return mensaje;
        }


        @Override
        protected void onPostExecute(Mensaje result) {
            // A sent message starts the sending timer; a null result starts the pending-messages
            // timer instead, so the message can be tried again.
            if (result != null) {
                Log.i("Asinc TASK","MENSAJE ENVIADO OK ");

                Comunes.startTimerSending(Chatlist.this, mHandler);

            }else{
                Log.i("Asinc TASK","MENSAJE NO ENVIADO ");
                Comunes.startTimerPendientes(Chatlist.this, mHandler);

            }
        }
    }

    /**
     * Called by the keypad with the entered PIN. In mode 1 a verified key hides the overlay,
     * reruns the access chain and reloads the lists, while a wrong key keeps the overlay. Modes 2
     * and 3 compare the PIN's hash with the secure-zone key when one is set, otherwise with
     * PrireRa.v_userPassword; a match hides the overlay and then enters the secure zone (2) or
     * opens Configuracion (3), and a mismatch shows a toast.
     */
    @Override
    public void numericPasswordEntered(String pass) {
        if (PrireRa.password_option_request_password == 1) {
            if (PrireRa.verificaCertificados(pass, this)) {
                this.chatlist_pin_container.setVisibility(View.GONE);
                verificaAcceso();
                refresca();
            } else {
                this.chatlist_pin_container.setVisibility(View.VISIBLE);
            }
        } else if (PrireRa.password_option_request_password == 2 || PrireRa.password_option_request_password == 3) {
            String v_password;
            String v_tpassword;
            String v_tpasswordClara = "";

            // Si tiene clave o no
            if (Background.v_pref_ZonaSegura != null && Background.v_pref_ZonaSegura.length() > 0) {
                // Por retrocompatibilidad se admite tambien la clave en claro
                v_password = Background.v_pref_ZonaSegura;
                // The plain PIN is kept only in this branch, for the comparison with a secure-zone
                // key that may be stored in plain form.
                v_tpasswordClara = pass;
                v_tpassword = HHCifrador.hashPassword(pass.getBytes());
            } else {
                v_password = PrireRa.v_userPassword;
                v_tpassword = HHCifrador.hashPassword(pass.getBytes());
            }
            if (v_tpassword.equals(v_password)
                    || v_tpasswordClara.equals(v_password)) {
                this.chatlist_pin_container.setVisibility(View.GONE);
                // Entering the zone reloads the lists, rebuilds the menu and switches the logo,
                // the same steps processPendingAction takes when leaving it.
                if (PrireRa.password_option_request_password == 2) {
                    PrireRa.v_chatprivados = true;
                    GATracker.track(this, "SECURE_ZONE_ACTIVATED");
                    refresca();
                    replaceFragment(new HushHushMenuFragment(), R.id.chatlist_left_container);
                    this.actionbarLogoImageView.setImageResource(PrireRa.v_chatprivados ? R.drawable.logo_action_secure : R.drawable.logo_action);
                }


                if (PrireRa.password_option_request_password == 3) {
                    GATracker.track(this, "OPEN_CONFIG");
                    Intent intent = new Intent(this, Configuracion.class);
                    startActivity(intent);
                }
            } else
                Comunes.showCustomToast(this, R.drawable.icn_not_allowed, getString(R.string.Contrasenaincorrecta), Toast.LENGTH_LONG);
        }
    }

    private void enableSearch() {
        // Text is cleared first; the watcher then sends "" to both pages, so a new search always
        // starts unfiltered.
        this.searchEditText.setText("");
        this.searchEnabled = true;
        this.searchView.setVisibility(View.VISIBLE);
        this.searchClickableImageView.setImageResource(R.drawable.icn_close_search);
        this.searchEditText.requestFocus();
        showKeyBoard(this.searchEditText);
    }

    private void disableSearch() {
        // Clearing the text, hiding the bar and sending "" to both pages leaves the lists
        // unfiltered; onRestart calls this so search is always closed after returning to the
        // screen.
        this.searchEditText.setText("");
        this.searchEnabled = false;
        this.searchView.setVisibility(View.GONE);
        this.searchClickableImageView.setImageResource(R.drawable.icn_mglass);
        hideKeyBoard(this.searchEditText);

        ((FragmentChatlist) tabsAdapter.getItem(TAB_CHATLIST)).filtraLoader("");
        ((FragmentContactos) tabsAdapter.getItem(TAB_CONTACTOS)).filtraLoader("");
    }

}
