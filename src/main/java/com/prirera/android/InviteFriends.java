/*
 * Shows the device contacts that have no contact id after sync and lets the user narrow them to
 * those with a phone number (SMS mode) or an email address. The user picks which of them to
 * invite, edits a message, and the chosen addresses and text go to the SMS or mail app. Contacts
 * come from the shared PrireRa.contactosAgenda map when it has entries; otherwise GetContactos
 * reads them from the contacts provider and stores them there. parseContacts turns the map into
 * the sorted list contactoslocales, and filtraContactos refills contactosFiltrados in place. That
 * same list object backs FriendsAdapter, so it must be mutated, never replaced, and selection
 * lives in each Contacto's seleccionado flag, which is read when sending.
 */
package com.prirera.android;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirera.android.custom.CustomProject;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.SyncContact;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.EmoticonUtil;
import com.prirera.android.sync.SyncContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ToggleButton;

public class InviteFriends extends Activity  {
    /**
     * Static, so it outlives the instance until onDestroy nulls it; onCreate treats null as the
     * sign that the contact list still has to be built, so a non-null adapter skips loading.
     */
    public  static FriendsAdapter friendsAdapter;
    protected static Handler mHandler = new Handler();
    ToggleButton bsms,bmail;
    /**
     * True for SMS mode (filter on phone), false for email mode; changeSubject reads it to choose
     * how invitations are sent. It starts false, but parseContacts switches to SMS through bsms.
     */
    Boolean filtroTelefono = false;
    /**
     * contactoslocales holds every uninvited contact sorted by name; contactosFiltrados is the
     * visible subset for the current mode and is the list FriendsAdapter was built over.
     */
    List<Contacto> contactoslocales,contactosFiltrados;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    private Dialog dialog = null;

    @Override
    public void onDestroy() {
        // Clearing the static reference makes the next InviteFriends instance rebuild the list
        // instead of reusing an adapter bound to this destroyed activity.
        friendsAdapter = null;
        super.onDestroy();
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitefriends);

        initActionBar();
        bsms=(ToggleButton)findViewById(R.id.bsms);
        bmail=(ToggleButton)findViewById(R.id.bmail);
        bsms.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The two toggles act as a radio pair: setting both explicitly undoes the toggle
                // the click already made, so a second tap on SMS leaves it checked.
                bsms.setChecked(true);
                bmail.setChecked(false);
                filtroTelefono=true;
                // Re-filtering also resets every contact to selected, so switching modes discards
                // earlier unchecks.
                filtraContactos(filtroTelefono);
            }
        });
        bmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                bsms.setChecked(false);
                bmail.setChecked(true);
                filtroTelefono=false;
                filtraContactos(filtroTelefono);
            }
        });
        //Enviar las invitaciones (SMS o correo)
        Button bsend = (Button) findViewById(R.id.bsend);
        bsend.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View  v) {
                changeSubject();
            }
        });

        //Buscamos la lista de contactos
        if (friendsAdapter==null) {
            // A cached non-empty agenda from an earlier read is reused; a null or empty one starts
            // a fresh read, which calls parseContacts when it finishes.
            if (PrireRa.contactosAgenda != null && PrireRa.contactosAgenda.size() != 0) {
                parseContacts();
            } else {
                ConcurrentAsyncTask.execute(new GetContactos(), "");
            }
        }
        final ToggleButton radio1_todos     = (ToggleButton) findViewById(R.id.radio1_todos);
        final ToggleButton radio1_ninguno   = (ToggleButton) findViewById(R.id.radio1_ninguno);
        radio1_todos.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                radio1_todos.setChecked(true);
                radio1_ninguno.setChecked(false);
                // Before contacts are loaded the list is null and the button only changes its own
                // state.
                if (contactosFiltrados!=null) {
                    for (Contacto contacto : contactosFiltrados) {
                        contacto.setSeleccionado(true);
                    }
                    friendsAdapter.notifyDataSetChanged();
                }
            }
        });

        radio1_ninguno.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                radio1_todos.setChecked(false);
                radio1_ninguno.setChecked(true);
                if (contactosFiltrados!=null) {
                    for (Contacto contacto : contactosFiltrados) {
                        contacto.setSeleccionado(false);
                    }
                    friendsAdapter.notifyDataSetChanged();
                }
            }
        });
    }




    //Metodo que abre el dialogo para editar el texto de la invitacion y enviarla

    private void changeSubject() {
        // Builds a new invitation dialog on each call; the text starts as the InviteText string
        // and the user may edit it before sending.
        dialog = new Dialog(this, CustomProject.getIdDialogTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the keyboard open so the prefilled text can be edited right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setContentView(R.layout.dialog_change_subject);
        dialog.setCancelable(true);
        final EditText ttexto=(EditText) dialog.findViewById(R.id.ttexto);
        ttexto.setText(getResources().getString(R.string.InviteText));
        final Button bregresar = (Button) dialog.findViewById(R.id.bregresar);
        bregresar.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });
        final Button baceptar = (Button) dialog.findViewById(R.id.baceptar);
        baceptar.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Read at click time, so the edits made in the dialog are what gets sent.
                final String textoBody=ttexto.getText().toString().trim();
                if (filtroTelefono) {
                    // SMS mode first warns about the SMS cost and opens the messaging app only
                    // when the user confirms.
                    final MyAlertDialog myAlertDialog = new MyAlertDialog(InviteFriends.this);
                    myAlertDialog.setMessage(R.string.CosteSMS);
                    myAlertDialog.setRightButton(getResources().getString(R.string.Ok), new View.OnClickListener() {
                        public void onClick(final View v) {
                            // Each selected phone is appended followed by a comma and space, so
                            // numbers 600 and 700 give sms:600, 700, with a trailing separator;
                            // with nothing selected the URI is just sms:.
                            StringBuilder uri = new StringBuilder("sms:");
                            for (Contacto contacto : contactosFiltrados) {
                                if (contacto.getSeleccionado()) {
                                    uri.append(contacto.getCtTlf().trim());
                                    uri.append(", ");
                                }
                            }
                            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            smsIntent.setData(Uri.parse(uri.toString()));
                            smsIntent.putExtra("sms_body", textoBody);
                            startActivity(smsIntent);
                            myAlertDialog.dismiss();
                        }
                    });
                    myAlertDialog.show();
                }
                else {
                    // Email mode collects the trimmed address of every selected contact; with none
                    // selected the array is empty.
                    List<String> correos=new ArrayList<String>();
                    for (Contacto contacto : contactosFiltrados) {
                        if (contacto.getSeleccionado()) {
                            correos.add(contacto.getCtMail().trim());
                        }
                    }
                    String[] correosArray = new String[correos.size()];
                    correos.toArray(correosArray);
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, correosArray);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.InviteSubject));
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, textoBody);
                    // This later setType replaces plain/text, so the intent is started with type
                    // message/rfc822.
                    intent.setType("message/rfc822");
                    startActivity(intent);
                }
                // The edit dialog closes right after the click in both modes; in SMS mode the cost
                // alert stays on screen by itself.
                dialog.dismiss();
            }
        });
        dialog.show();
        ttexto.requestFocus();
    }


    //Metodo que convierte el Map contactosAgenda en una lista (la que utiliza friendadapter)

    private void parseContacts() {
        // Rebuilds both lists from scratch, so calling it again drops any earlier selection and
        // replaces the adapter.
        contactoslocales=new ArrayList<Contacto>();
        contactosFiltrados=new ArrayList<Contacto>();
        for (Map.Entry<String, Contacto> map : PrireRa.contactosAgenda.entrySet()) {
            // The sync gives those it found registered their contact id: they aren't invited.
            if (map.getValue().getContactId() == null) {
                contactoslocales.add(map.getValue());
            }
        }

        // Sorted once here by name ignoring case, so b comes before C; filtraContactos walks this
        // list in order, so the visible list keeps that order.
        Collections.sort(contactoslocales, new Comparator(){
            public int compare(final Object o1, final Object o2) {
                Contacto c1 = (Contacto) o1;
                Contacto c2 = (Contacto) o2;
                return c1.getCtNombre().compareToIgnoreCase(c2.getCtNombre());
            }
        });
        // The adapter wraps contactosFiltrados, still empty here; it fills when the SMS click
        // below runs filtraContactos.
        friendsAdapter = new FriendsAdapter(this, R.layout.muc_create_linea, contactosFiltrados);
        //rellenamos el listview
        final ListView lcontacts = (ListView) findViewById(R.id.lcontacts);
        lcontacts.setAdapter(friendsAdapter);
        // performClick runs the SMS listener, which puts the screen into SMS mode and fills the
        // visible list.
        bsms.performClick();
    }


    /**
     * Empties contactosFiltrados and refills it from contactoslocales, keeping contacts with a
     * non-empty phone in SMS mode or a non-empty email otherwise. A contact with both appears in
     * either mode, and one with neither appears in none. Does nothing before parseContacts has
     * run.
     */
    private void filtraContactos(Boolean filtrotelefono) {
        if (contactoslocales!=null) {
            if (contactosFiltrados!=null) {
                contactosFiltrados.clear();
            }
            for (Contacto contacto : contactoslocales) {
                // Every contact, shown or not, is reset to selected here.
                contacto.setSeleccionado(true);
                if (filtrotelefono && contacto.getCtTlf() != null && contacto.getCtTlf().length() > 0) {
                    contactosFiltrados.add(contacto);
                }
                if (!filtrotelefono && contacto.getCtMail() != null && contacto.getCtMail().length() > 0) {
                    contactosFiltrados.add(contacto);
                }
            }
            friendsAdapter.notifyDataSetChanged();
        }
    }



    private void initActionBar() {
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setTitle(R.string.Invitar);
        getSupportActionBar().setLogo(R.color.transparente);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        //Modo de navegacion estandar
        getSupportActionBar().setNavigationMode(0);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home (up) item is handled, by closing the screen; other items return false
        // without reaching the superclass.
        boolean done = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                done = true;
                break;
            default:
                break;
        }
        return done;
    }




    // ---------------------------------------- Leer la lista de contactos

    protected class GetContactos extends AsyncTask<Object, Integer, Boolean> {

        ProgressDialog Pdialog;
        /**
         * Filled in the background, then handed over as the new PrireRa.contactosAgenda.
         */
        Map<String, Contacto> contactos = new HashMap<>();
        /**
         * Taken when the task is constructed on the UI thread, before execute.
         */
        ContentResolver cr = getContentResolver();
        Cursor cur = null;

        @Override
        protected void onPreExecute() {
            contactos.clear();
            // The query runs here on the UI thread, ordered by display name; doInBackground only
            // walks the cursor and closes it.
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name");
            Pdialog = new ProgressDialog(InviteFriends.this);
            // Not cancelable, so the screen stays blocked until the read finishes.
            Pdialog.setCancelable(false);
            Pdialog.setMessage(getResources().getString(R.string.ContactosLeyendo));
            Pdialog.setIcon(R.drawable.h1);
            Pdialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.logo_girando));
            Pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            Pdialog.setIndeterminate(false);
            Pdialog.show();
        }

        @Override
        protected Boolean doInBackground(final Object... texto) {
            if (cur.getCount() > 0) {
                // Device contact ids already in the sync table; those are skipped, so only
                // contacts outside it reach incluyeContacto.
                final Map<Integer, SyncContact> listaHH = PrireRa.getSqllite().getSyncContactsListConHH();
                final List<String> incluidos = new ArrayList<>();
                while (cur.moveToNext()) {
                    // _ID is read as text and parsed so it can be looked up in the Integer-keyed
                    // map.
                    final Integer id = Integer.valueOf(cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)));
                    if (!listaHH.containsKey(id)) {
                        (new SyncContacts()).incluyeContacto(contactos,cur,InviteFriends.this,incluidos);
                    }
                }
            }
            // Reached after the loop and also when the cursor has no rows.
            cur.close();
            // Always true, so onPostExecute installs the result whenever the read completes.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            try {
                if (Pdialog!=null) {
                    Pdialog.dismiss();
                }
                if (result) {
                    if (PrireRa.contactosAgenda != null) {
                        // The previous shared map is emptied before being replaced, so any other
                        // holder of that map object sees it empty.
                        PrireRa.contactosAgenda.clear();
                    }
                    PrireRa.contactosAgenda=contactos;
                    parseContacts();
                }
            }
            catch (Exception e) {
                // Any exception from dismissing or rebuilding the list is logged and swallowed,
                // leaving the screen without contacts.
                Log.e("Contacts", "Error al cerrar el dialogo", e);
            }
        }
    }

    /**
     * Binds rows for contactosFiltrados; the row checkbox is how a single contact's selection
     * changes, while the all and none buttons set the whole visible list.
     */
    public class FriendsAdapter extends ArrayAdapter<Contacto> {

        public FriendsAdapter(final Context context, final int textViewResourceId, final List<Contacto> objects) {
            super(context, textViewResourceId, objects);
        }


        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused as they are; name, checkbox, status, avatar and listeners
            // are all rebound below for the current contact.
            if (v == null) {
                final LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.muc_create_linea, null);
            }
            final Contacto o = getItem(position);
            if (o != null) {
                final LinearLayout linearlayout = (LinearLayout) v.findViewById(R.id.contactline);
                linearlayout.setBackgroundResource(R.color.barrachat);

                final CheckBox cname = (CheckBox) v.findViewById(R.id.cname);

                final TextView tname = (TextView) v.findViewById(R.id.tname);
                tname.setText(EmoticonUtil.getEmojiText(InviteFriends.this, o.getCtNombre()));
                // A null flag counts as not selected.
                if (o.getSeleccionado() != null && o.getSeleccionado()) {
                    cname.setChecked(true);
                } else {
                    cname.setChecked(false);
                }

                final TextView tstate = (TextView) v.findViewById(R.id.tstate);
                // A missing or empty status falls back to the default status string.
                if (o.getCtMiestado()==null || o.getCtMiestado().length()==0) {
                    tstate.setText(getString(R.string.estadoDefault));
                }
                else {
                    tstate.setText(o.getCtMiestado());
                }

                    final ImageView iimage = (ImageView) v.findViewById(R.id.iimage);

                    final LinearLayout lAvatar = (LinearLayout) v.findViewById(R.id.lavatar);
                    final TextView lAvatarText = (TextView) v.findViewById(R.id.lavatartext);
                    // If the image fails to load, the same initials avatar as the no-image branch
                    // is shown, colored from getCtNum.
                    try {
                        if (o.getCtImage()!=null) {
                            iimage.setImageBitmap(Comunes.getImageForList(o.getCtImage(), 0));
                            iimage.setVisibility(View.VISIBLE);
                            lAvatar.setVisibility(View.GONE);
                        } else {
                            iimage.setVisibility(View.GONE);
                            lAvatar.setVisibility(View.VISIBLE);
                            lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(getContext(), o.getCtNum()));
                            Comunes.generaContactoName(getContext(), lAvatarText, o.getCtNombre());
                        }
                    }
                    catch (Exception e) {
                        iimage.setVisibility(View.GONE);
                        lAvatar.setVisibility(View.VISIBLE);
                        lAvatar.setBackgroundColor(Comunes.generaColoresAvatar(getContext(), o.getCtNum()));
                        Comunes.generaContactoName(getContext(), lAvatarText, o.getCtNombre());
                        Log.e("Error al leer la imagen del contacto", "es ", e);
                    }



                    final LinearLayout contacbackground = (LinearLayout) v.findViewById(R.id.contacbackground);
                    // Tapping anywhere on the row forwards to the checkbox, so it toggles and its
                    // listener runs as if it had been tapped directly.
                    contacbackground.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            Log.e("Listview", "click");
                            cname.performClick();
                        }
                    });
                    // Set on every bind so a recycled checkbox writes to the contact now at this
                    // position; it copies the new checked state into seleccionado, which sending
                    // reads.
                    cname.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            Contacto o = getItem(position);
                            if (cname.isChecked()) {
                                o.setSeleccionado(true);
                            } else {
                                o.setSeleccionado(false);
                            }
                            getItem(position).setSeleccionado(o.getSeleccionado());
                        }
                    });
                }

                return v;
            }
        }
    }
