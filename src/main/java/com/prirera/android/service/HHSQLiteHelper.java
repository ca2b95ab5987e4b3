/*
 * Stores the app's local data in one SQLite database managed through Android's SQLiteOpenHelper:
 * the device user, messages, contacts, group occupants and a table mapping sync ids to contact
 * ids. Each method that opens the database follows the same pattern. It enters a synchronized
 * block on the shared MyLock string, opens the database for reading or writing, runs its queries,
 * and closes cursor and database in a finally block. Some methods call other methods of this class
 * while already holding the lock, for example addMensaje calling updateMensaje and getChatlist
 * calling getNumeroMensajesPendientesLeer; Java monitors are reentrant, so these nested calls
 * proceed. Rows are mapped by column name into Usuario, Mensaje, Contacto, Ocupante and
 * SyncContact objects. Contacts stored through addContacto pass through
 * SyncContacts.verificaContacto, and new non-group contacts get a pending-sync status that
 * getContactsSync later selects.
 */
package com.prirera.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.prirera.android.Chat;
import com.prirera.android.PrireRa;
import com.prirera.android.datos.Contacto;
import com.prirera.android.datos.Mensaje;
import com.prirera.android.datos.Ocupante;
import com.prirera.android.datos.SyncContact;
import com.prirera.android.datos.Usuario;
import com.prirera.android.sync.SyncContacts;
import com.prirera.android.utils.MyLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper, so the framework creates the schema with onCreate the first time the
 * database is opened. It calls onUpgrade when the stored schema version is lower than VERSION.
 */
public class HHSQLiteHelper extends SQLiteOpenHelper {
	
	/**
	 * Context handed to PrireRa.getUsuario, which getContactsSync, getContactoporTelefono,
	 * insertaContacto and getChatlist consult before touching contacts.
	 */
	private final Context mContext;
	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade
	 * with the old number, so each bump needs a matching if-block there, and the new columns also
	 * need adding to the CREATE strings for fresh installs.
	 */
	public static final int VERSION = 51;
	/**
	 * Name of the database file that the helper opens, or creates on first use.
	 */
	public static final String NOMBRE = "KOMUN";
	/**
	 * As a string literal this object is interned, so any code that synchronizes on the literal
	 * "Lock" shares this same monitor. Every database method here wraps its whole body in
	 * synchronized (MyLock), so reads and writes from different threads run one at a time.
	 */
	public static final String MyLock = "Lock"; //usada para lockear acceso a la base de datos sqlite
	

	//Sentencias de creación de tablas
	String sqlCreateUsers = "CREATE TABLE users (usr_id TEXT PRIMARY KEY, " +
			"usr_login TEXT, " +
			"usr_pass TEXT, " +
			"usr_tlf TEXT, " +
			"usr_mail TEXT, " +
			"tlf_pref TEXT, " +
			"push_id TEXT, " +
			"priv_mod TEXT, " +
			"priv_exp TEXT, " +
			"priv_d TEXT, " +
			"priv_key TEXT, " +
			"pub_mod TEXT, " +
			"pub_exp TEXT, " +
			"usr_pin TEXT, " +
			"usr_foto BLOB, " +
			"usr_miestado TEXT, " +
			"usr_private INTEGER" +
			")";
	
	/**
	 * msj_num is the only key. msj_id has no UNIQUE constraint, so only addMensaje's lookup by
	 * msj_id keeps an id from being stored twice. The msj_fecha default applies only when an
	 * insert leaves the column out, and both insert paths always put msj_fecha, so a null date
	 * string is stored as NULL rather than CURRENT_TIMESTAMP. The nineteen columns here also fix
	 * the padding width in getChatlist's UNION.
	 */
	String sqlCreateMensajes = "CREATE TABLE mensajes (" +
			"msj_num INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"msj_id TEXT, " +
			"dest_id TEXT, " +
			"msj_type INTEGER, " +
			"msj_status INTEGER, " +
			"anexo_status INTEGER, " +
			"anexo_fileid TEXT, " +
			"anexo_name TEXT, " +
			"anexo_path TEXT, " +
			"anexo_size TEXT, " +
			"msj_text TEXT, " +
			"msj_fecha DATETIME DEFAULT CURRENT_TIMESTAMP, " +
			"msj_mode INTEGER, " +
			"msj_notificar INTEGER, " +
			"msj_intentos INTEGER DEFAULT 0, " +
			"msj_fechaservidor DATETIME, " +
			"msj_sender TEXT, " +
			"msj_protegido INTEGER DEFAULT 0, " +
			"msj_token TEXT" +
			")";			
		
	
	/**
	 * No primary key: ct_num is a plain INTEGER and contact_id is not unique. The
	 * one-row-per-contact_id rule is kept only by insertaContacto, which looks the id up before
	 * choosing between insert and update.
	 */
	String sqlCreateContacts = "CREATE TABLE contactos (ct_num INTEGER, " +
			"contact_id TEXT, " +
			"ct_nombre TEXT, " +
			"ct_mail TEXT, " +
			"ct_tlf TEXT, " +
			"ct_status INTEGER, " +
			"ct_device_type INTEGER default 0 , " +
			"ct_statustext TEXT, " +
			"ct_device_id TEXT, " +
			"ct_device_pkmod TEXT, " +
			"ct_device_pkexp TEXT, " +
			"ct_private INTEGER DEFAULT 0, " +
			"ct_device_presence TEXT, " +
			"ct_device_status TEXT, " +
			"ct_image BLOB, " +
			"priv_d TEXT, " +
			"ct_lock INTEGER, " +
			"ct_parental INTEGER, " +
			"ct_notif_recepcion INTEGER, " +
			"ct_notif_lectura INTEGER, " +
			"ct_favorito INTEGER, " +
			"ct_miestado TEXT, " +
			"ct_pin TEXT " +
			")";
	
	/**
	 * One row links a sala_id to a contact_id, and ocup_id is generated. Nothing in the schema
	 * stops the same pair from being stored twice.
	 */
	String sqlCreateOcupantes = "CREATE TABLE " +
	  		"ocupantes (ocup_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	  		"sala_id TEXT, " +
	  		"contact_id TEXT)";
	
	/**
	 * id is declared INTEGER PRIMARY KEY, which makes it the rowid alias and unique.
	 * addSyncContact uses it as the upsert key, and both map getters key their results by it.
	 */
	String sqlCreateSync = "CREATE TABLE syncContacts " +
	  		"(id INTEGER PRIMARY KEY, " +
	  		"contact_id TEXT, " +
	  		"version INTEGER)";

	/**
	 * Stores only the context, name and version. The database file is not opened until the first
	 * getReadableDatabase or getWritableDatabase call, which is also when onCreate or onUpgrade
	 * runs.
	 */
	public HHSQLiteHelper(Context context) {
		super(context, NOMBRE, null, VERSION);
		mContext=context;
	}
	
    /**
     * Runs only when the database file does not yet exist. The CREATE strings already contain
     * every column that onUpgrade adds, so a fresh install at version 51 never goes through
     * onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    	db.execSQL(sqlCreateUsers);
    	db.execSQL(sqlCreateMensajes);
    	db.execSQL(sqlCreateContacts);
    	db.execSQL(sqlCreateOcupantes);  
    	db.execSQL(sqlCreateSync);  
    	
			    
    }

    /**
     * Each block adds the columns of one schema step and runs only when the stored version is
     * older. From version 48 all three blocks run in order, from 49 the ct_pin and usr_private
     * blocks, and from 50 only usr_private. versionNueva is not consulted. SQLite's ADD COLUMN
     * fails for a column that already exists, so each block must fire only for versions that lack
     * its columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
    	
    	if (versionAnterior < 49) {
    		db.execSQL("ALTER TABLE users ADD COLUMN usr_miestado TEXT");
    		db.execSQL("ALTER TABLE contactos ADD COLUMN ct_miestado TEXT");	
    	};
    	if (versionAnterior < 50) {
    		db.execSQL("ALTER TABLE contactos ADD COLUMN ct_pin TEXT");	
    	};
    	if (versionAnterior < 51) {
    		db.execSQL("ALTER TABLE users ADD COLUMN usr_private INTEGER");	
    	};
    	
    }
    
    
    /**
     * Returns every ocupantes row for one sala_id as Ocupante objects, in the order SQLite returns
     * them. No match gives an empty list, never null. salaId must not be null, because a null
     * selection argument is rejected when it is bound.
     */
    public List<Ocupante> getOcupantesSala(String salaId) {

    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	List<Ocupante> ocupantesList = new ArrayList<Ocupante>();

    // The lock is held for the query and the whole cursor walk, so no other method of this class
    // writes in between.
    synchronized (MyLock){
    	try {

    	
    		String selectQuery = "SELECT* FROM ocupantes where sala_id = ?"; 
    		
    		final String[] params =  {salaId};		

    		db = this.getReadableDatabase();

    		// looping through all rows and adding to list
    		cursor = db.rawQuery(selectQuery, params);
    		// moveToFirst returns false on an empty result and the loop is skipped. The do-while
    		// form fits because the cursor already sits on the first row when the body first runs.
    		if (cursor.moveToFirst()) {
    			do {
    				Ocupante v_ocupante = new Ocupante();
    				v_ocupante.setOcupId(cursor.getInt(cursor.getColumnIndex("ocup_id")));
    				v_ocupante.setSalaId(cursor.getString(cursor.getColumnIndex("sala_id")));
    				v_ocupante.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));

    				ocupantesList.add(v_ocupante);
    			} while (cursor.moveToNext());
    		}


    	} finally {
    		// The cursor is closed before the database. Both are null-checked because
    		// getReadableDatabase or rawQuery may have thrown before they were assigned.
    		if (cursor!=null) cursor.close();
    		if (db!=null) db.close();
    	};
    }
        
        return ocupantesList;

    }
    
    
    /**
     * Same mapping as getOcupantesSala but over every row with no filter. logMensajes uses it to
     * dump the table.
     */
    public List<Ocupante> getOcupantes() {

    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	List<Ocupante> ocupantesList = new ArrayList<Ocupante>();

    	synchronized (MyLock){
    		try {


    			String selectQuery = "SELECT* FROM ocupantes";  		

    			db = this.getReadableDatabase();

    			// looping through all rows and adding to list
    			cursor = db.rawQuery(selectQuery, null);
    			if (cursor.moveToFirst()) {
    				do {
    					Ocupante v_ocupante = new Ocupante();
    					v_ocupante.setOcupId(cursor.getInt(cursor.getColumnIndex("ocup_id")));
    					v_ocupante.setSalaId(cursor.getString(cursor.getColumnIndex("sala_id")));
    					v_ocupante.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));

    					ocupantesList.add(v_ocupante);
    				} while (cursor.moveToNext());
    			}


    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		};
    }
        
        return ocupantesList;

    }

    /**
     * Inserts one row per call without checking for an existing sala/contact pair. ocup_id comes
     * from AUTOINCREMENT, so any id set on the object is ignored. insert signals failure by
     * returning -1, and that value is not checked here.
     */
    public void addOcupante(Ocupante v_ocupante) {
    	SQLiteDatabase db=null;
    	synchronized (MyLock){
    		try {

    			// Insertar los datos en la tabla OCUPANTES
    			db = this.getWritableDatabase();

    			ContentValues values = new ContentValues();
    			values.put("sala_id", v_ocupante.getSalaId());
    			values.put("contact_id", v_ocupante.getContactId());

    			db.insert("ocupantes", null, values);


    		} finally {
    			if (db!=null) db.close();
    		};
    	}
        
        
    }
    
    
    

    /**
     * Reads only the first row of users, so any further rows are ignored. An empty table returns
     * null.
     */
    public Usuario getUser() {
    	
    	SQLiteDatabase db=null;
    	Usuario v_user= null;
    	Cursor cursor=null;

    	synchronized (MyLock){
    		try {

    			String selectQuery = "SELECT * FROM users";
    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, null);
    			if(cursor.moveToFirst()) {

    				v_user = new Usuario();

    				v_user.setUsrId(cursor.getString(cursor.getColumnIndex("usr_id")));
    				v_user.setUsrLogin(cursor.getString(cursor.getColumnIndex("usr_login")));
    				v_user.setUsrPass(cursor.getString(cursor.getColumnIndex("usr_pass")));
    				v_user.setUsrTlf(cursor.getString(cursor.getColumnIndex("usr_tlf")));
    				v_user.setTlfPref(cursor.getString(cursor.getColumnIndex("tlf_pref")));
    				v_user.setUsrMail(cursor.getString(cursor.getColumnIndex("usr_mail")));
    				v_user.setPushId(cursor.getString(cursor.getColumnIndex("push_id")));
    				v_user.setDevPrivMod(cursor.getString(cursor.getColumnIndex("priv_mod")));
    				v_user.setDevPrivExp(cursor.getString(cursor.getColumnIndex("priv_exp")));
    				v_user.setDevPrivD(cursor.getString(cursor.getColumnIndex("priv_d")));
    				v_user.setDevPrivKey(cursor.getString(cursor.getColumnIndex("priv_key")));
    				v_user.setUsrPin(cursor.getString(cursor.getColumnIndex("usr_pin")));
    				v_user.setUsrFoto(cursor.getBlob(cursor.getColumnIndex("usr_foto")));
    				v_user.setUsrMiestado(cursor.getString(cursor.getColumnIndex("usr_miestado")));
    				// usr_private was added by onUpgrade without a default, so rows from before
    				// version 51 hold NULL here, which getInt on an SQLite cursor reads as 0.
    				v_user.setUsrPrivate(cursor.getInt(cursor.getColumnIndex("usr_private")));


    			}



    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		};
    	}
        return v_user;
    	
    }

    /**
     * A null whereClause removes every row of users. The empty params array binds nothing.
     */
    public int deleteUsers() {
    	
    	SQLiteDatabase db=null;
    	int v_borrados = 0;
    	synchronized (MyLock){
    		
    		try {
    			db = this.getWritableDatabase();

    			final String[] params =  {};

    			v_borrados = db.delete("users", null, params);


    		} finally {
    			if (db!=null) db.close();
    		}
    	}   	
    	
        return v_borrados;
    }    

    /**
     * usr_id is the PRIMARY KEY, so inserting a user whose id is already stored fails inside
     * insert. That call returns -1 instead of throwing, and the stored row stays as it was;
     * updateUser is the path for changing a stored user. pub_mod and pub_exp are never written
     * here.
     */
    public void addUser(Usuario user) {
    	SQLiteDatabase db=null;
    	synchronized (MyLock){
    		try {

    			// Insertar los datos en la tabla Users        	
    			db = this.getWritableDatabase();
    			
    			ContentValues values = new ContentValues();
    			values.put("usr_id", user.getUsrId());
    			values.put("usr_login", user.getUsrLogin());
    			values.put("usr_pass", user.getUsrPass());
    			values.put("usr_tlf", user.getUsrTlf());
    			values.put("tlf_pref", user.getTlfPref());
    			values.put("usr_mail", user.getUsrMail());
    			values.put("push_id", user.getPushId());
    			values.put("priv_mod", user.getDevPrivMod());
    			values.put("priv_exp", user.getDevPrivExp());
    			values.put("priv_d", user.getDevPrivD());
    			values.put("priv_key", user.getDevPrivKey());
    			values.put("usr_pin", user.getUsrPin());
    			values.put("usr_foto", user.getUsrFoto());
    			values.put("usr_miestado", user.getUsrMiestado());
    			values.put("usr_private", user.getUsrPrivate());
    			
    			db.insert("users", null, values);


    		} finally {
    			if (db!=null) db.close();
    		};
    	}
        
    }
    
    
    /**
     * Overwrites every column except usr_id, pub_mod and pub_exp on the row whose usr_id matches.
     * If no row matches, nothing is written and no row is created.
     */
    public void updateUser(Usuario user) {
    	SQLiteDatabase db=null;
    	synchronized (MyLock){
    		try {
    			
    			db = this.getWritableDatabase();

    			final String[] params =  {user.getUsrId()};

    			ContentValues values = new ContentValues();
    			values.put("usr_login", user.getUsrLogin());
    			values.put("usr_pass", user.getUsrPass());
    			values.put("usr_tlf", user.getUsrTlf());
    			values.put("tlf_pref", user.getTlfPref());
    			values.put("usr_mail", user.getUsrMail());
    			values.put("push_id", user.getPushId());
    			values.put("priv_mod", user.getDevPrivMod());
    			values.put("priv_exp", user.getDevPrivExp());
    			values.put("priv_d", user.getDevPrivD());
    			values.put("priv_key", user.getDevPrivKey());
    			values.put("usr_pin", user.getUsrPin());
    			values.put("usr_foto", user.getUsrFoto());
    			values.put("usr_miestado", user.getUsrMiestado());
    			values.put("usr_private", user.getUsrPrivate());

    			db.update("users", values, "usr_id = ?" ,  params);   			


    		} finally {
    			if (db!=null) db.close();
    		};
    	}
        

        
    }    
   
    
    /**
     * Maps the cursor's current row without moving the cursor. The cursor must expose all nineteen
     * mensajes column names, because getColumnIndex returns -1 for a missing name and the
     * following getter then fails.
     */
    private Mensaje creaMensajeDesdeCursor(Cursor cursor) {
    	
        Mensaje mensaje = new Mensaje();
        
        mensaje.setMsjNum(cursor.getInt(cursor.getColumnIndex("msj_num")));
        mensaje.setMsjId(cursor.getString(cursor.getColumnIndex("msj_id")));
        mensaje.setDestId(cursor.getString(cursor.getColumnIndex("dest_id")));
        mensaje.setMsjType(cursor.getInt(cursor.getColumnIndex("msj_type")));
        mensaje.setMsjStatus(cursor.getInt(cursor.getColumnIndex("msj_status")));
        mensaje.setAnexoStatus(cursor.getInt(cursor.getColumnIndex("anexo_status")));
        mensaje.setAnexoFileid(cursor.getString(cursor.getColumnIndex("anexo_fileid")));
        mensaje.setAnexoName(cursor.getString(cursor.getColumnIndex("anexo_name")));
        mensaje.setAnexoPath(cursor.getString(cursor.getColumnIndex("anexo_path")));
        mensaje.setAnexoSize(cursor.getString(cursor.getColumnIndex("anexo_size")));
        mensaje.setMsjTex(cursor.getString(cursor.getColumnIndex("msj_text")));
        // In queries that format the date with strftime this is a 'YYYY-MM-DD HH:MM:SS' string.
        // With SELECT * it is whatever text was stored.
        mensaje.setMsjFecha(cursor.getString(cursor.getColumnIndex("msj_fecha")));
        mensaje.setMsjMode(cursor.getInt(cursor.getColumnIndex("msj_mode")));
        mensaje.setMsjNotificar(cursor.getInt(cursor.getColumnIndex("msj_notificar")));
        mensaje.setMsjIntentos(cursor.getInt(cursor.getColumnIndex("msj_intentos")));
        mensaje.setMsjFechaServidor(cursor.getString(cursor.getColumnIndex("msj_fechaservidor")));
        mensaje.setMsjSender(cursor.getString(cursor.getColumnIndex("msj_sender")));
        mensaje.setMsjProtegido(cursor.getInt(cursor.getColumnIndex("msj_protegido")));
        mensaje.setMsjToken(cursor.getString(cursor.getColumnIndex("msj_token")));
        
        return mensaje;     

    }
    
    /**
     * Returns only the one row with the earliest msj_fecha among those matching both mode and
     * status, or null when none match, so callers get one message per call. Both arguments go
     * through toString, so neither may be null.
     */
    public Mensaje getMensajesModoEstado(Integer modo, Integer estado) {

    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Mensaje v_mensaje=null;

    	synchronized (MyLock){

    		try {

    			// The two dates are formatted with strftime and aliased back to msj_fecha and
    			// msj_fechaservidor, so creaMensajeDesdeCursor finds them under the usual names.
    			String selectQuery = "SELECT msj_num, msj_id, dest_id, msj_type, msj_status, anexo_status, anexo_fileid, anexo_name, anexo_path, anexo_size, msj_text, msj_sender, msj_protegido, msj_token, strftime('%Y-%m-%d %H:%M:%S',msj_fecha) as msj_fecha, msj_mode, msj_notificar, msj_intentos, strftime('%Y-%m-%d %H:%M:%S',msj_fechaservidor) as msj_fechaservidor " +
    					"FROM mensajes where msj_mode = ? and msj_status = ? order by msj_fecha limit 1"; 

    			final String[] params =  {modo.toString(), estado.toString()};		

    			db = this.getReadableDatabase();

    			// solo el mensaje más antiguo
    			cursor = db.rawQuery(selectQuery, params);
    			if (cursor.moveToFirst()) {
    				v_mensaje = creaMensajeDesdeCursor(cursor);
    			} 

    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	};

    	return v_mensaje;
    	
    }
    
    
    
    
    /**
     * Returns true when at least one row has this msj_id. The result is moveToFirst itself, which
     * is false on an empty cursor.
     */
    public Boolean existeMensaje(String p_idMensaje) {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Boolean v_existe = false;

    	synchronized (MyLock){

    		try {

    			String selectQuery = "select msj_id FROM mensajes where msj_id = ? "; 

    			final String[] params =  {p_idMensaje};		

    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, params);

    			v_existe = cursor.moveToFirst(); 

    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	}
        return v_existe;
    	
    }
    
    
    /**
     * Counts rows with msj_mode 1 and msj_status 2. A null or empty contact id counts them across
     * all conversations; otherwise the dest_id filter limits the count to one conversation. For
     * example, three such rows for contact A and two for B give 5 for null and 3 for A.
     * getChatlist calls this once per listed contact.
     */
    public Integer getNumeroMensajesPendientesLeer(String p_contact_id) {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Integer v_pendientes = 0;
    	
    	synchronized (MyLock){
    		try {

    			String selectQuery ="select count(*) as pendientes from mensajes where msj_mode = 1 and msj_status = 2 ";
    			String[] params = null;

    			if (p_contact_id != null && p_contact_id.length() > 0) {
    				selectQuery = "select count(*) as pendientes from mensajes where  msj_mode = 1 and msj_status = 2 and dest_id = ?" ;
    				params =  new String[]{p_contact_id};
    			}



    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, params);

    			if (cursor.moveToFirst()) {
    				v_pendientes = cursor.getInt(0);
    			}		





    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	};


        return v_pendientes;
    	
    }
    
    /**
     * Counts every row of the given msj_type, whatever its mode or status. String.valueOf turns a
     * null p_tipo into the text "null", which equals no stored integer, so the count is 0.
     */
    public Integer getNumeroMensajesPendientesTipo(Integer p_tipo) {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Integer v_pendientes = 0;
    	
    	synchronized (MyLock){
    		try {

    			String selectQuery ="select count(*) as pendientes from mensajes where msj_type = ? "; 
    			String[] params = {String.valueOf(p_tipo)};


    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, params);

    			if (cursor.moveToFirst()) {
    				v_pendientes = cursor.getInt(0);
    			}		





    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	}
        return v_pendientes;
    	
    }    
    
    /**
     * Counts contacts whose ct_device_type is not 9. The literal '9' is text, but comparing it
     * with an INTEGER-affinity column applies numeric affinity, so it acts as 9. Rows with NULL
     * ct_device_type are not counted, because <> against NULL is never true.
     */
    public Integer getNumeroContactosHH() {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Integer v_total_contactos = 0;
    	
    	synchronized (MyLock){
    		try {

    			String selectQuery ="select count(*) as numero from contactos where ct_device_type <> '9' "; 


    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, null);

    			if (cursor.moveToFirst()) {
    				v_total_contactos = cursor.getInt(0);
    			}		


    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	};

        return v_total_contactos;
    	
    }  
    
    /**
     * Counts rows with msj_mode 0 and msj_status exactly -1. getNumeroMensajesSendingOPendientes
     * widens this to statuses of 0 and below.
     */
    public Integer getNumeroMensajesSending() {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Integer v_pendientes = 0;
    	
    	synchronized (MyLock){
    		try {

    			String selectQuery ="select count(*) as pendientes from mensajes where msj_mode = 0 and msj_status = -1";
    			String[] params = null;

    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, params);
    			if (cursor.moveToFirst()) {
    				v_pendientes = cursor.getInt(0);
    			}		
    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	}
        return v_pendientes;
    	
    }

    
    /**
     * Counts msj_mode 0 rows with msj_status -1, 0 or lower. For example, three mode-0 rows with
     * statuses -1, 0 and 1 give 2 here and 1 from getNumeroMensajesSending.
     */
    public Integer getNumeroMensajesSendingOPendientes() {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Integer v_pendientes = 0;

    	synchronized (MyLock){
    		try {

    			String selectQuery ="select count(*) as pendientes from mensajes where msj_mode = 0 and msj_status <= 0"; 
    			String[] params = null;

    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, params);
    			if (cursor.moveToFirst()) {
    				v_pendientes = cursor.getInt(0);
    			}		
    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}   		
    	}
        return v_pendientes;
    	
    }
    
    
    
/**
 * Returns the messages of the contact in PrireRa.v_usuariochat, oldest first. When all is true
 * it returns every one of them; otherwise only the newest Chat.LIMITEMENSAJES.
 */
public ArrayList<Mensaje> getMensajesPintar(Boolean all) {


    	// The list is created before the lock, so every early exit still returns a non-null list.
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	ArrayList<Mensaje> mensajesList = new ArrayList<Mensaje>();
    	
    synchronized (MyLock) { 
    	try{
	//sin usuario de chat activo no hay mensajes que pintar
	if (PrireRa.v_usuariochat == null) return mensajesList;
	
    	// The WHERE keeps rows with msj_mode 0, rows with msj_mode 1 whose status is not 0, and
    	// drops rows without text. Ordering uses the server date when present and falls back to
    	// the local date. The string must end with this ORDER BY expression, because the limited
    	// variant below appends ' desc limit N' directly to it.
    	String selectQuery = "SELECT msj_num, msj_id, dest_id, msj_type, msj_status, anexo_status, anexo_fileid, anexo_name, " +
    			"anexo_path, anexo_size, msj_sender, msj_protegido, msj_token, msj_text, " +
    			"strftime('%Y-%m-%d %H:%M:%S',msj_fecha) as msj_fecha, msj_mode,  " +
    			"msj_notificar, msj_intentos, strftime('%Y-%m-%d %H:%M:%S',msj_fechaservidor) as  " +
    			"msj_fechaservidor FROM mensajes WHERE dest_id = ? AND (msj_mode = 0 or (msj_mode = 1 AND msj_status != 0) ) AND msj_text is not null  " +
    			"ORDER BY coalesce(msj_fechaservidor, msj_fecha)";
    	
    	
        
       if (!all) {
        	
        	// The inner select sorts newest first and keeps Chat.LIMITEMENSAJES rows; the outer
        	// select sorts those rows oldest first again. For example, with 120 matching rows and
        	// a limit of 50, the inner select keeps the 50 newest. The returned list then runs
        	// from the oldest of those 50 to the newest.
        	selectQuery = "select * from  ( " + selectQuery + " desc limit " +  Chat.LIMITEMENSAJES + " ) order by coalesce(msj_fechaservidor, msj_fecha)";
        } 
       
       
       // The open chat's contact id is the only bound parameter; the limit is concatenated into
       // the SQL text as a number.
       final String[] params =  {PrireRa.v_usuariochat.getContactId()};		
       db = this.getReadableDatabase();
      
       cursor = db.rawQuery(selectQuery, params);
       if (cursor.moveToFirst()) {
           do {
               Mensaje mensaje = creaMensajeDesdeCursor(cursor);
           
       
               // Adding mensaje to list
               mensajesList.add(mensaje);

           } while (cursor.moveToNext());

       }
       
       
        
    } finally {
		if (cursor!=null) cursor.close();
		if (db!=null) db.close();
	}	

    }
    return mensajesList;

}    
    
    
/**
 * Dispatches on type. TIPO_TEXTO goes to addMensajePropio, which inserts with no duplicate check.
 * Every other type goes to addMensaje, which skips or rewrites an already stored msj_id. intValue
 * is called on getMsjType, so a message whose type is null throws NullPointerException.
 */
public void addMensajePorTipo(Mensaje mensaje) {
	
     if (Mensaje.TIPO_TEXTO == mensaje.getMsjType().intValue()) { //si es de nuestro tipo propio 
    	 addMensajePropio(mensaje);
     } else {
    	 addMensaje(mensaje);
     };
    
	
}

    /**
     * Returns true only when a new row was inserted. When msj_id is already stored, the row is
     * kept as it is. The exception is an outgoing (MODO_SALIDA) message of a type other than
     * TIPO_TEXTO, which is rewritten in full, text included, through updateMensaje. That call
     * re-enters MyLock, which the reentrant monitor allows.
     */
    public Boolean addMensaje(Mensaje mensaje) {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Boolean insertado = false;

    	synchronized (MyLock){

    		try {
    			// guarda el mensaje en la base de dato
    			db = this.getWritableDatabase();
    			//compruebo que existe el mensaje por si lo hemos insertado antes
    			final String selectQuery = "SELECT msj_id FROM mensajes where msj_id = ?"; 
    			
    			
    			final String[] params =  {mensaje.getMsjId()};		

    			cursor = db.rawQuery(selectQuery, params);
    			
    			// getCount forces the query to run. Zero means no row with this msj_id exists yet.
    			if (cursor.getCount() == 0) {
    				
    				MyLog.i("En ADDDDDDDDDDDDDDDDDDDD mensaje si lo añade", "ok" + mensaje.getMsjFechaString() + " texto->" + mensaje.getMsjTex() + "Tipo " + mensaje.getMsjType() + "Estado " + mensaje.getMsjStatus());
    				
    				ContentValues values = new ContentValues();
    				values.put("msj_id", mensaje.getMsjId());
    				values.put("dest_id", mensaje.getDestId());
    				values.put("msj_type", mensaje.getMsjType());
    				values.put("msj_status", mensaje.getMsjStatus());
    				values.put("anexo_status", mensaje.getAnexoStatus());
    				values.put("anexo_fileid", mensaje.getAnexoFileid());
    				values.put("anexo_name", mensaje.getAnexoName());
    				values.put("anexo_path", mensaje.getAnexoPath());
    				values.put("anexo_size", mensaje.getAnexoSize());
    				values.put("msj_text", mensaje.getMsjTex());
    				values.put("msj_fecha", mensaje.getMsjFechaString());
    				values.put("msj_mode", mensaje.getMsjMode());
    				values.put("msj_notificar", mensaje.getMsjNotificar());
    				values.put("msj_intentos", mensaje.getMsjIntentos());
    				values.put("msj_fechaservidor", mensaje.getMsjFechaServidorString());
    				values.put("msj_sender", mensaje.getMsjSender());
    				values.put("msj_protegido", mensaje.getMsjProtegido());
    				values.put("msj_token", mensaje.getMsjToken());

    				db.insert("mensajes", null, values);
    				
    				insertado = true;
    			} else {
    				
    				if (mensaje.getMsjMode().intValue() == Mensaje.MODO_SALIDA && Mensaje.TIPO_TEXTO != mensaje.getMsjType().intValue()) {
    					
    					// ya existe: se actualiza incluido el texto
    					updateMensaje(mensaje, true);
    					
    				}
    					
    			}			    	

    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
       } 
        return insertado;
    
    }
    
    /**
     * Inserts unconditionally, so two calls with the same msj_id store two rows. Unlike addMensaje
     * it never puts msj_fechaservidor, which stays NULL, so getMensajesPintar and getChatlist
     * order these rows by msj_fecha.
     */
    private void addMensajePropio (Mensaje mensaje) {
    	SQLiteDatabase db=null;
    	synchronized (MyLock){
    		try {

    			// Insertar los datos en la tabla MENSAJES
    			db = this.getWritableDatabase();

    			ContentValues values = new ContentValues();
    			values.put("msj_id", mensaje.getMsjId());
    			values.put("dest_id", mensaje.getDestId());
    			values.put("msj_type", mensaje.getMsjType());
    			values.put("msj_status", mensaje.getMsjStatus());
    			values.put("anexo_status", mensaje.getAnexoStatus());
    			values.put("anexo_fileid", mensaje.getAnexoFileid());
    			values.put("anexo_name", mensaje.getAnexoName());
    			values.put("anexo_path", mensaje.getAnexoPath());
    			values.put("anexo_size", mensaje.getAnexoSize());
    			values.put("msj_text", mensaje.getMsjTex());
    			values.put("msj_fecha", mensaje.getMsjFechaString());
    			values.put("msj_mode", mensaje.getMsjMode());
    			values.put("msj_notificar", mensaje.getMsjNotificar());
    			values.put("msj_intentos", mensaje.getMsjIntentos());
    			values.put("msj_sender", mensaje.getMsjSender());
    			values.put("msj_protegido", mensaje.getMsjProtegido());
    			values.put("msj_token", mensaje.getMsjToken());

    			db.insert("mensajes", null, values);


    		} finally {
    			if (db!=null) db.close();
    		}
    	};

    }
    
    
    
    
    
    /**
     * Deletes every row with this msj_id, then the file that HHFileUtil.getFicheroSecure maps the
     * id to, if that file exists. Exceptions from either step are logged and not rethrown. The
     * return value is the row count from delete: it is already set when a later file step fails,
     * and stays 0 when the delete itself fails.
     */
    public int borraMensaje(String mensajeid){

    	SQLiteDatabase db=null;
    	int borrados = 0;
    	
    	synchronized (MyLock){
    	try {
    		db = this.getWritableDatabase();

    		final String[] params =  {mensajeid};

    		borrados = db.delete("mensajes", "msj_id = ?", params);
    		
    		File v_fichero_enc = HHFileUtil.getFicheroSecure(mensajeid);
    		if (v_fichero_enc.exists()) v_fichero_enc.delete();
    		    		
    	} catch (Exception e) {
    		MyLog.printStackTrace(e);
    		
    	} finally {
    		if (db!=null) db.close();
    	};
    	}

    	return borrados;		
    }
    
    
 // devuelve cuantos mensajes protegidos hay
    public Integer numeroProtegidos(String a_contactid){
    	SQLiteDatabase db=null;
    	Cursor cursor=null;
    	Integer protegidos = 0;

    	synchronized (MyLock){

    		try {
    			// Only msj_protegido = 1 is counted; other non-zero values are not. On any
    			// exception the count stays at 0 after logging.
    			final String selectQuery = "SELECT count(*) as numero FROM mensajes where dest_id = ? and msj_protegido = 1"; 

    			final String[] params =  {a_contactid};		

    			db = this.getWritableDatabase();

    			cursor = db.rawQuery(selectQuery, params);
    			if (cursor.moveToFirst()) {
    				protegidos = cursor.getInt(cursor.getColumnIndex("numero"));
    			}


    		} catch (Exception e) {
    			MyLog.printStackTrace(e);

    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	};
        
        return protegidos;
    }
    
    
    

    /**
     * Removes a conversation's unprotected messages. It reads their ids first and keeps those with
     * anexo_status 2, then deletes every unprotected row for the dest_id. It then hands the kept
     * ids to a DeleteFicheros task, so the files are removed in that task's doInBackground rather
     * than here. Protected rows and their files remain, and exceptions are only logged.
     */
    public void deleteChat(String a_contactid){
    	SQLiteDatabase db=null;
    	Cursor cursor=null;

    	synchronized (MyLock){

    		try {
    			String selectQuery = "SELECT msj_id, anexo_status FROM mensajes where dest_id = ? and msj_protegido = 0"; 

    			final String[] params =  {a_contactid};		

    			db = this.getWritableDatabase();

    			cursor = db.rawQuery(selectQuery, params);

    			List<String> listaBorrar = new ArrayList<String>();

    			MyLog.i("borro mensajes", a_contactid + cursor.getCount());
    			// The delete and the file task happen only inside this branch. When the contact
    			// has no unprotected messages there is nothing to delete, and no task is started.
    			if (cursor.moveToFirst()) {
    				do {
    					String v_id = cursor.getString(cursor.getColumnIndex("msj_id"));
    					//solo se borran los ficheros con anexo_status 2
    					Integer v_anexo_status = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("anexo_status")));
    					// Rows whose anexo_status is not 2, including NULL read as 0, are deleted
    					// from the table but not queued for file deletion.
    					if (2 == v_anexo_status.intValue()) listaBorrar.add(v_id);

    				} while (cursor.moveToNext());
    				// The cursor is closed once every id is read, before the delete runs. The
    				// finally block closes it again, which has no further effect on a closed
    				// cursor.
    				cursor.close();
    				db.delete("mensajes", "dest_id = ? and msj_protegido = 0", params);   
    				//borra ficheros en background
    				ConcurrentAsyncTask.execute(new DeleteFicheros(), new List[]{listaBorrar});

    			}


    		} catch (Exception e) {
    			MyLog.printStackTrace(e);
    			
    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		};
    	}
        
    }    

    
    
    /**
     * Writes msj_status and msj_notificar to the row with this msj_id and returns how many rows
     * changed. A null status skips the database entirely and returns 0.
     */
    public Integer updateMensajeStatusNotificacion(Mensaje mensaje){
    	SQLiteDatabase db=null;
    	Integer actualizados = 0;

    	synchronized (MyLock){
    		
    		try {
    			
    			if (mensaje.getMsjStatus() != null) {
    				// guarda el mensaje en la base de dato
    				db = this.getWritableDatabase();

    				final String[] params =  {mensaje.getMsjId()};

    				ContentValues values = new ContentValues();
    				values.put("msj_status", mensaje.getMsjStatus());
    				values.put("msj_notificar", mensaje.getMsjNotificar());

    				// For these two statuses the stored value can only rise. ESTADO_ENVIADO is
    				// written only over rows whose status is below 1, and ESTADO_RECIBIDO only
    				// over rows below 2. For example, a row already at 2 gets 0 rows updated for
    				// ESTADO_ENVIADO, and its msj_notificar stays as it was too. Any other status
    				// is written whatever the stored value.
    				if (mensaje.getMsjStatus() == Mensaje.ESTADO_ENVIADO) { //solo actualizo si el status es menor que 1
    					
    					actualizados = db.update("mensajes", values, "msj_status < 1 and msj_id = ?" ,  params);
    					
    				} else if (mensaje.getMsjStatus() == Mensaje.ESTADO_RECIBIDO) { //solo actualizo si el status es menor que 2
    					
    					actualizados = db.update("mensajes", values, "msj_status < 2 and msj_id = ?" ,  params);
    					
    				} else {
    					actualizados = db.update("mensajes", values, "msj_id = ?" ,  params);
    				}
    				
    				
    				
    			}
    			

    		} finally {
    			if (db!=null) db.close();
    		}
    	}
        return actualizados;
    }    
    
    /**
     * Sets msj_status from -1 to 0 on msj_mode 0 rows whose msj_fecha is earlier than fechaPasada,
     * and returns how many changed. The stored dates are text, so the comparison is between
     * strings, and fechaPasada must use the same layout as the stored dates for string order to
     * follow time order.
     */
    public int updateSendigAPendiente(String fechaPasada) {

    	SQLiteDatabase db=null;
    	int v_actualizados = 0;

    	synchronized (MyLock){
    		
    		try {
    			db = this.getWritableDatabase();

    			// -1 is bound as the text '-1'. msj_status has INTEGER affinity, so the bound
    			// value is compared numerically.
    			final String[] params =  {String.valueOf(-1),fechaPasada};

    			ContentValues values = new ContentValues();
    			values.put("msj_status", 0);

    			v_actualizados = db.update("mensajes", values, "msj_mode = 0 and msj_status = ? and msj_fecha < ?" ,  params);

    		} finally {
    			if (db!=null) db.close();
    		}
    	};
    	
       return v_actualizados;
    }
    
    
    /**
     * Rewrites every column except msj_num of the rows with this msj_id, and msj_text only when
     * p_updateTexto is true. It binds by position on a compiled statement, so the bind calls below
     * must follow the exact order of the SET list. With text there are eighteen placeholders,
     * otherwise seventeen, and the last is always msj_id in the WHERE clause.
     */
    public void updateMensaje(Mensaje mensaje, boolean p_updateTexto) {
    	SQLiteDatabase db=null;
    	synchronized (MyLock){
    		try {
    			db = this.getWritableDatabase();
    			
    			String sqlUpdate = "UPDATE mensajes set ";
    			
    			if (p_updateTexto) {
    				sqlUpdate = sqlUpdate + "msj_text = ?, ";
    			}
    			
    			sqlUpdate = sqlUpdate + "dest_id = ?, msj_type = ?, msj_status = ?, " +
    					"anexo_status = ?, anexo_fileid = ?, anexo_name = ?, " +
    					"anexo_path = ?, anexo_size = ?, msj_fecha = ?, " +
    					"msj_mode = ?, msj_notificar = ?, msj_intentos = ?, " +
    					"msj_fechaservidor = ?, msj_sender = ?, msj_protegido = ?, " +
    					"msj_token = ? " +	
    					"where msj_id = ? ";
    			
    			
			
				SQLiteStatement statement = db.compileStatement(sqlUpdate);
				
				
				// j is the next 1-based bind index. Because the optional msj_text placeholder
				// comes first, including it shifts every later index by one through j alone.
				int j=1;
				if (p_updateTexto) {
					// Each field is tested for null and bound with bindNull, because bindString
					// and bindLong do not accept null.
					if (mensaje.getMsjTex() == null) {
						statement.bindNull(j++);
					} else {
						statement.bindString(j++, mensaje.getMsjTex());
					}
				}
				
				if (mensaje.getDestId() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getDestId());
				}

				if (mensaje.getMsjType() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindLong(j++, mensaje.getMsjType());
				}
				if (mensaje.getMsjStatus() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindLong(j++, mensaje.getMsjStatus());
				}
				if (mensaje.getAnexoStatus() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindLong(j++, mensaje.getAnexoStatus());
				}				
				if (mensaje.getAnexoFileid() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getAnexoFileid());
				}
				if (mensaje.getAnexoName() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getAnexoName());
				}
				if (mensaje.getAnexoPath() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getAnexoPath());
				}
				if (mensaje.getAnexoSize() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getAnexoSize());
				}
				
				if (mensaje.getMsjFechaString() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getMsjFechaString());
				} 
				if (mensaje.getMsjMode() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindLong(j++, mensaje.getMsjMode());
				}
				if (mensaje.getMsjNotificar() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindLong(j++, mensaje.getMsjNotificar());
				}				
				if (mensaje.getMsjIntentos() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindLong(j++, mensaje.getMsjIntentos());
				}
								
				if (mensaje.getMsjFechaServidorString() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getMsjFechaServidorString());
				} 
				if (mensaje.getMsjSender() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getMsjSender());
				}
				if (mensaje.getMsjProtegido() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindLong(j++, mensaje.getMsjProtegido());
				}				
				if (mensaje.getMsjToken() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getMsjToken());
				}
				if (mensaje.getMsjId() == null) {
					statement.bindNull(j++);
				} else {
					statement.bindString(j++, mensaje.getMsjId());
				}
				
				// execute runs the UPDATE without returning a changed-row count, so this method
				// cannot report whether any row matched.
				statement.execute();




    		} finally {
    			if (db!=null) db.close();
    		}
    	}
        
        
    } 


    
    /**
     * Writes the same columns as updateMensaje through ContentValues and db.update. A null getter
     * result is stored as NULL. msj_text is put only when p_updateTexto is true, otherwise the
     * stored text is kept.
     */
    public void updateMensaje1(Mensaje mensaje, boolean p_updateTexto) {
    	SQLiteDatabase db=null;
    	synchronized (MyLock){
    		try {

    			db = this.getWritableDatabase();

    			final String[] params =  {mensaje.getMsjId()};

    			ContentValues values = new ContentValues();
    			
    			values.put("dest_id", mensaje.getDestId());
    			values.put("msj_type", mensaje.getMsjType());
    			values.put("msj_status", mensaje.getMsjStatus());
    			values.put("anexo_status", mensaje.getAnexoStatus());
    			values.put("anexo_fileid", mensaje.getAnexoFileid());
    			values.put("anexo_name", mensaje.getAnexoName());
    			values.put("anexo_path", mensaje.getAnexoPath());
    			values.put("anexo_size", mensaje.getAnexoSize());
    			if (p_updateTexto) values.put("msj_text", mensaje.getMsjTex());
    			values.put("msj_fecha", mensaje.getMsjFechaString());
    			values.put("msj_mode", mensaje.getMsjMode());
    			values.put("msj_notificar", mensaje.getMsjNotificar());
    			values.put("msj_intentos", mensaje.getMsjIntentos());
    			values.put("msj_fechaservidor", mensaje.getMsjFechaServidorString());
    			values.put("msj_sender", mensaje.getMsjSender());
    			values.put("msj_protegido", mensaje.getMsjProtegido());
    			values.put("msj_token", mensaje.getMsjToken());
    			
    			
    			db.update("mensajes", values, "msj_id = ?" ,  params);


    		} finally {
    			if (db!=null) db.close();
    		}
    	}
        
        
    } 
    
    
    
    
    
    /**
     * Replaces the text of the message with msjid by ubica and sets msj_type to 40 when
     * v_chat_privado is true, 1 otherwise. It also resets msj_status to 0, sets anexo_status to 1
     * and stamps msj_fecha with the current time. msj_fechaservidor is left as it was, so a row
     * that has one is still ordered by the server date. A null v_chat_privado throws on unboxing.
     */
    public int updateMensajePosicion(String msjid, String ubica, Boolean v_chat_privado) {
    	int v_actualizados = 0;
    	SQLiteDatabase db=null;
    	synchronized (MyLock){
    		try {

    			final String[] params =  {msjid};
    			// The format matches the 'YYYY-MM-DD HH:MM:SS' layout that the queries produce
    			// with strftime. It formats in the device's default time zone.
    			SimpleDateFormat v_formato_fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

    			db = this.getWritableDatabase();

    			ContentValues values = new ContentValues();
    			values.put("msj_text", ubica);
    			values.put("msj_type", v_chat_privado?40:1);
    			values.put("msj_status", 0);
    			values.put("anexo_status", 1);
    			values.put("msj_fecha", v_formato_fecha.format(new Date()));

    			v_actualizados = db.update("mensajes", values, "msj_id = ?" ,  params);


    		} finally {
    			if (db!=null) db.close();
    		}
    	};
        
        return v_actualizados;
    }    

    
    /**
     * Fills every message of msj_type 45 with the given location by calling updateMensajePosicion
     * for each row, which re-enters MyLock. The return value is the number of type-45 rows the
     * query found, not a count of rows the updates changed.
     */
    public int updateMensajesPosicionPendiente(String ubicacion, Boolean v_chat_privado) {
    	int v_actualizados = 0;
    	SQLiteDatabase db=null;
    	Cursor cursor=null;
    	
    	synchronized (MyLock){
    		
    		try {
    			String selectQuery = "SELECT * FROM mensajes where msj_type = ?"; 
    			
    			// 45 is bound as text. msj_type has INTEGER affinity, so the comparison is
    			// numeric.
    			final String[] params =  {String.valueOf(45)};
   
    			SimpleDateFormat v_formato_fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, params);

    			if (cursor.moveToFirst()) {
    				do {
    					
    					String v_id = cursor.getString(cursor.getColumnIndex("msj_id"));
    					
    					updateMensajePosicion(v_id,ubicacion, v_chat_privado);
    					
    					// Only when Chat.refrescador is set and the open chat's contact is this
    					// row's dest_id: a Mensaje is put into Chat.nuevos under its msj_id, and
    					// the refresher is run on the calling thread while MyLock is still held.
    					if (Chat.refrescador != null) {
    						String v_dest_id = cursor.getString(cursor.getColumnIndex("dest_id"));
    						if (PrireRa.v_usuariochat != null) {
    							if (PrireRa.v_usuariochat.getContactId().equals(v_dest_id)) {

    								// Built from the row as read before the update, so only type,
    								// text and date are overridden to match what
    								// updateMensajePosicion wrote. Status and anexo_status still
    								// hold the values from before the update.
    								Mensaje mensaje = creaMensajeDesdeCursor(cursor); //un mensaje cualquiera para meter en la lista del chat para que lo refresque
    								mensaje.setMsjType(v_chat_privado?40:1);
    								mensaje.setMsjTex(ubicacion);
    								mensaje.setMsjFecha(v_formato_fecha.format(new Date()));
    								Chat.nuevos.put(v_id, mensaje);
    								Chat.refrescador.run();
    							};
    						};
    					}
    					
    					
    				} while(cursor.moveToNext());	
    			}
    			v_actualizados = cursor.getCount();
    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	}

        return v_actualizados;
    }
    
    
 
    
    /**
     * Returns the syncContacts rows that have a contact_id, keyed by id; rows with a NULL
     * contact_id are left out. id is the primary key, so no map entry overwrites another.
     */
    public Map<Integer,SyncContact> getSyncContactsListConHH() {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Map<Integer,SyncContact> v_syncContactList = new HashMap<Integer,SyncContact>();

    	synchronized (MyLock){

    		try {

    			String selectQuery = "SELECT * FROM syncContacts where contact_id is not null";

    			db = this.getReadableDatabase();

    			// looping through all rows and adding to list
    			cursor = db.rawQuery(selectQuery, null);
    			if (cursor.moveToFirst()) {
    				do {
    					SyncContact v_syncContact = new SyncContact();
    					v_syncContact.setId(cursor.getInt(cursor.getColumnIndex("id")));
    					v_syncContact.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
    					v_syncContact.setVersion(cursor.getInt(cursor.getColumnIndex("version")));

    					v_syncContactList.put(v_syncContact.getId(),v_syncContact);
    				} while (cursor.moveToNext());
    			}


    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	};

        
       return v_syncContactList;
    }   
    
    /**
     * Returns every syncContacts row keyed by id, including rows whose contact_id is NULL.
     */
    public Map<Integer,SyncContact> getSyncContactsList() {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Map<Integer,SyncContact> v_syncContactList = new HashMap<Integer,SyncContact>();

    	synchronized (MyLock){
    		
    		try {

    			String selectQuery = "SELECT * FROM syncContacts";

    			db = this.getReadableDatabase();

    			// looping through all rows and adding to list
    			cursor = db.rawQuery(selectQuery, null);
    			if (cursor.moveToFirst()) {
    				do {
    					SyncContact v_syncContact = new SyncContact();
    					v_syncContact.setId(cursor.getInt(cursor.getColumnIndex("id")));
    					v_syncContact.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
    					v_syncContact.setVersion(cursor.getInt(cursor.getColumnIndex("version")));

    					v_syncContactList.put(v_syncContact.getId(),v_syncContact);
    				} while (cursor.moveToNext());
    			}

    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	}
        return v_syncContactList;
    }
    
    /**
     * Upserts by id: an existing row gets the new contact_id and version, otherwise a row is
     * inserted. id is in the values for both branches, so the update rewrites it with the same
     * value.
     */
    public void addSyncContact(SyncContact synccontact) {
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	synchronized (MyLock){
    		try {
    			// insertar o actualizar
    			final String[] params =  {String.valueOf(synccontact.getId())};
    			String selectQuery = "SELECT * FROM syncContacts where id = ?";
    			db = this.getWritableDatabase();
    			cursor = db.rawQuery(selectQuery, params);

    			ContentValues values = new ContentValues();
    			values.put("id", synccontact.getId());
    			values.put("contact_id", synccontact.getContactId());
    			values.put("version", synccontact.getVersion());
    			if (cursor.moveToFirst()){
    				db.update("syncContacts", values, "id = ?" ,  params);
    			} else {
    				db.insert("syncContacts", null, values);
    			}

    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		}
    	}

    	

   }
    
    
    

    /**
     * Returns true when at least one contactos row has this contact_id. It tests getCount where
     * other lookups use moveToFirst, with the same outcome.
     */
    public Boolean existeContacto(String contactID) {
        	
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Boolean existe = false;

    	synchronized (MyLock){
    		try {

    			String selectQuery = "SELECT contact_id FROM contactos where contact_id = ?";

    			final String[] params =  {contactID};

    			db = this.getReadableDatabase();

    			cursor = db.rawQuery(selectQuery, params);
    			if (cursor.getCount()>0) {
    				existe = true;
    			}


    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		};
    	}
        
        return existe;
    }
    
    /**
     * Overwrites the listed columns, ct_status included, on every row with this contact_id.
     * ct_num, contact_id and ct_statustext are not written. Unlike insertaContacto, no row is
     * created when none matches.
     */
    public void updateContacto(Contacto contacto) {
    	SQLiteDatabase db=null;
    	synchronized (MyLock){

    		try {

    			db = this.getWritableDatabase();

    			final String[] params =  {contacto.getContactId()};

    			ContentValues values = new ContentValues();
    			values.put("ct_nombre", contacto.getCtNombre());
    			values.put("ct_mail", contacto.getCtMail());
    			values.put("ct_tlf", contacto.getCtTlf());
    			values.put("ct_status", contacto.getCtStatus());
    			values.put("ct_device_type", contacto.getCtdevicetype());
    			values.put("ct_device_id", contacto.getCtdeviceid());
    			values.put("ct_device_pkmod", contacto.getCtdevicepkMod());
    			values.put("ct_device_pkexp", contacto.getCtdevicepkExp());
    			values.put("priv_d", contacto.getDevPrivD());
    			values.put("ct_private", contacto.getCtPrivate());
    			values.put("ct_device_presence", contacto.getCtdevicePresence());
    			values.put("ct_device_status", contacto.getCtdeviceStatus());
    			values.put("ct_image", contacto.getCtImage());
    			values.put("ct_miestado", contacto.getCtMiestado());
    			values.put("ct_lock", contacto.getCtLock());
    			
    			values.put("ct_parental", contacto.getCtParental());
    			values.put("ct_notif_recepcion", contacto.getCtNotifRecepcion());
    			values.put("ct_notif_lectura", contacto.getCtNotifLectura());
    			values.put("ct_favorito", contacto.getCtFavorito());
    			values.put("ct_pin", contacto.getcPin());
    			
    			

    			db.update("contactos", values, "contact_id = ? " ,  params);


    		} finally {
    			if (db!=null) db.close();
    		}
    	}
        
    }    
    
/**
 * Writes only ct_private for the rows with this contact_id; every other column keeps its stored
 * value.
 */
public void updateContactoprivate(Contacto contacto) {
        
        SQLiteDatabase db=null;
        synchronized (MyLock){
        	
        try {
            
            db = this.getWritableDatabase();

            final String[] params =  {contacto.getContactId()};

            ContentValues values = new ContentValues();
            values.put("ct_private", contacto.getCtPrivate());

            
            
            db.update("contactos", values, "contact_id = ? " ,  params);


        } finally {
        	if (db!=null) db.close();
        }
        }
        
    }    

/**
 * Writes only ct_favorito for the rows with this contact_id. getFavoritos selects rows where this
 * value is 1.
 */
public void updateContactoFavorito(Contacto contacto) {
    
    SQLiteDatabase db=null;
    synchronized (MyLock){
    	
    try {
        
        db = this.getWritableDatabase();

        final String[] params =  {contacto.getContactId()};

        ContentValues values = new ContentValues();
        values.put("ct_favorito", contacto.getCtFavorito());

        
        
        db.update("contactos", values, "contact_id = ? " ,  params);


    } finally {
    	if (db!=null) db.close();
    }
    }
    
} 

    
    //devuelve la lista de contactos pendientes de sincronizar que no son grupos
    // no tiene en cuenta que sean privados
public List<Contacto> getContactsSync() {
    	
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	List<Contacto> contactList = new ArrayList<Contacto>();
    	
    synchronized (MyLock){
    	try {

    		// The return is inside the lock and the try, so the finally block still runs, with
    		// cursor and db both still null.
    		if (PrireRa.getUsuario(mContext) == null) {
                return contactList;
            }

    		// The constants are concatenated into the SQL rather than bound. A row qualifies when
    		// ct_device_type is below DEVICE_TYPE_GROUPCHAT and ct_status equals
    		// CONTACT_SYNC_PENDING. That is the status insertaContacto gives every newly inserted
    		// contact that is not a group chat.
    		String selectQuery = "SELECT * FROM contactos WHERE ct_device_type < "+ Contacto.DEVICE_TYPE_GROUPCHAT  + " and ct_status = " + Contacto.CONTACT_SYNC_PENDING; //buscamos los que se pueden sincronizar directamente tipos pendientes solo 

            
            // Obtener el puntero de los registros devuelto
            db = this.getReadableDatabase();

            // looping through all rows and adding to list
            cursor = db.rawQuery(selectQuery, null);


            if (cursor.moveToFirst()) {
                do {
                    Contacto contact = new Contacto();

                    contact.setCtNum(cursor.getInt(cursor.getColumnIndex("ct_num")));
                    contact.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
                    contact.setCtNombre(cursor.getString(cursor.getColumnIndex("ct_nombre")));
                    contact.setCtMail(cursor.getString(cursor.getColumnIndex("ct_mail")));
                    contact.setCtTlf(cursor.getString(cursor.getColumnIndex("ct_tlf")));
                    contact.setCtStatus(cursor.getInt(cursor.getColumnIndex("ct_status")));
                    contact.setCtdevicetype(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("ct_device_type"))));
                    contact.setCtStatustext(cursor.getString(cursor.getColumnIndex("ct_statustext")));
                    contact.setCtdeviceid(cursor.getString(cursor.getColumnIndex("ct_device_id")));
                    contact.setCtdevicepkMod(cursor.getString(cursor.getColumnIndex("ct_device_pkmod")));
                    contact.setCtdevicepkExp(cursor.getString(cursor.getColumnIndex("ct_device_pkexp")));
                    contact.setDevPrivD(cursor.getString(cursor.getColumnIndex("priv_d")));
                    contact.setCtPrivate(cursor.getInt(cursor.getColumnIndex("ct_private")));
                    contact.setCtdevicePresence(cursor.getString(cursor.getColumnIndex("ct_device_presence")));
                    contact.setCtdeviceStatus(cursor.getString(cursor.getColumnIndex("ct_device_status")));
                    contact.setCtImage(cursor.getBlob(cursor.getColumnIndex("ct_image")));
                    contact.setCtMiestado(cursor.getString(cursor.getColumnIndex("ct_miestado")));
                    
                    contact.setCtLock(cursor.getInt(cursor.getColumnIndex("ct_lock")));
                    contact.setCtParental(cursor.getInt(cursor.getColumnIndex("ct_parental")));
                    contact.setCtNotifRecepcion(cursor.getInt(cursor.getColumnIndex("ct_notif_recepcion")));
                    contact.setCtNotifLectura(cursor.getInt(cursor.getColumnIndex("ct_notif_lectura")));
                    contact.setCtFavorito(cursor.getInt(cursor.getColumnIndex("ct_favorito")));
                    contact.setcPin(cursor.getString(cursor.getColumnIndex("ct_pin")));

                    contactList.add(contact);
                    
                    MyLog.i("Contacto para sync", "es " + contact.getCtNombre());
                  
                    
                } while (cursor.moveToNext());

            }

    	} finally {
    		if (cursor!=null) cursor.close();
    		if (db!=null) db.close();
    	}
    };
        
        return contactList;
    } 
    
    /**
     * Builds the WHERE clause from three flags. v_chatprivados false adds ct_private = 0.
     * v_incluirchats true adds no device-type filter, and v_grupos is then ignored. Otherwise
     * v_grupos chooses group chats only (= DEVICE_TYPE_GROUPCHAT) or every type below it. Sorting
     * on upper(ct_nombre) makes the order ignore letter case.
     */
    public List<Contacto> getContactos(Boolean v_chatprivados, Boolean v_incluirchats, Boolean v_grupos) {
    	
    	SQLiteDatabase db=null;
    	Cursor cursor=null;
    	List<Contacto> contactList = new ArrayList<Contacto>();

    	synchronized (MyLock){
    		try {
             
                String selectQuery = "SELECT * FROM contactos";
               
                
                if (!v_chatprivados) selectQuery = selectQuery + " WHERE contactos.ct_private = 0 ";
                
                // The device filter is joined with 'and' when the private filter already opened
                // the WHERE, and opens it otherwise. For example, flags (false, false, true) give
                // '... WHERE contactos.ct_private = 0  and ct_device_type = <group type> ORDER BY
                // upper(ct_nombre)', while (true, true, anything) selects every contact.
                if (!v_incluirchats) {
					if (!v_chatprivados) {
						if (!v_grupos) {
							selectQuery = selectQuery + " and ct_device_type < " +  Contacto.DEVICE_TYPE_GROUPCHAT; //ignoro los de tipo chat de grupo
						} else {
							selectQuery = selectQuery + " and ct_device_type = " +  Contacto.DEVICE_TYPE_GROUPCHAT; //solo los de tipo chat de grupo
						}					
					} else {
						if (!v_grupos) {
							selectQuery = selectQuery + " WHERE ct_device_type < " +  Contacto.DEVICE_TYPE_GROUPCHAT; //ignoro los de tipo chat de grupo
						} else {
							selectQuery = selectQuery + " WHERE ct_device_type = " +  Contacto.DEVICE_TYPE_GROUPCHAT; //solo los de tipo chat de grupo
						}
					}
                };

               
                selectQuery = selectQuery + " ORDER BY  upper(ct_nombre)";
                

                
                db = this.getReadableDatabase();

                cursor = db.rawQuery(selectQuery, null);

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        Contacto contact = new Contacto();

                        contact.setCtNum(cursor.getInt(cursor.getColumnIndex("ct_num")));
                        contact.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
                        contact.setCtNombre(cursor.getString(cursor.getColumnIndex("ct_nombre")));
                        contact.setCtMail(cursor.getString(cursor.getColumnIndex("ct_mail")));
                        contact.setCtTlf(cursor.getString(cursor.getColumnIndex("ct_tlf")));
                        contact.setCtStatus(cursor.getInt(cursor.getColumnIndex("ct_status")));
                        contact.setCtdevicetype(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("ct_device_type"))));
                        contact.setCtStatustext(cursor.getString(cursor.getColumnIndex("ct_statustext")));
                        contact.setCtdeviceid(cursor.getString(cursor.getColumnIndex("ct_device_id")));
                        contact.setCtdevicepkMod(cursor.getString(cursor.getColumnIndex("ct_device_pkmod")));
                        contact.setCtdevicepkExp(cursor.getString(cursor.getColumnIndex("ct_device_pkexp")));
                        contact.setDevPrivD(cursor.getString(cursor.getColumnIndex("priv_d")));
                        contact.setCtPrivate(cursor.getInt(cursor.getColumnIndex("ct_private")));
                        contact.setCtdevicePresence(cursor.getString(cursor.getColumnIndex("ct_device_presence")));
                        contact.setCtdeviceStatus(cursor.getString(cursor.getColumnIndex("ct_device_status")));
                        contact.setCtImage(cursor.getBlob(cursor.getColumnIndex("ct_image")));
                        contact.setCtMiestado(cursor.getString(cursor.getColumnIndex("ct_miestado")));
                        
                        contact.setCtLock(cursor.getInt(cursor.getColumnIndex("ct_lock")));
                        
                        contact.setCtParental(cursor.getInt(cursor.getColumnIndex("ct_parental")));
                        contact.setCtNotifRecepcion(cursor.getInt(cursor.getColumnIndex("ct_notif_recepcion")));
                        contact.setCtNotifLectura(cursor.getInt(cursor.getColumnIndex("ct_notif_lectura")));
                        contact.setCtFavorito(cursor.getInt(cursor.getColumnIndex("ct_favorito")));
                        contact.setcPin(cursor.getString(cursor.getColumnIndex("ct_pin")));


                        contactList.add(contact);	

                    } while (cursor.moveToNext());

                }
                

                
                
                // An empty result leaves PrireRa.numContactos at its previous value.
                if (contactList.size() != 0) {
                    PrireRa.numContactos = contactList.size();
                }
                

    		} catch (Exception e) {
    			// Exceptions are logged and the contacts collected so far are still returned.
    			MyLog.printStackTrace(e);
    		} finally {
    			if (cursor!=null) cursor.close();
    			if (db!=null) db.close();
    		};
    };
        return contactList;
    } 

    /**
     * Returns contacts with ct_favorito = 1, limited to non-private ones unless v_chatprivados is
     * true, sorted by name ignoring case. Exceptions are logged and the partial list is returned.
     */
    public List<Contacto> getFavoritos(Boolean v_chatprivados) {
    	
    	SQLiteDatabase db=null;
    	Cursor cursor=null;
    	List<Contacto> contactList = new ArrayList<Contacto>();
    	
    synchronized (MyLock){
    	try {
             
                String selectQuery = "SELECT * FROM contactos WHERE ct_favorito = 1";
                
                if (!v_chatprivados) selectQuery = selectQuery + " AND ct_private = 0 ";

               
                selectQuery = selectQuery + " ORDER BY upper(ct_nombre)";
                

                
                db = this.getReadableDatabase();
                

                cursor = db.rawQuery(selectQuery, null);
                

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        Contacto contact = new Contacto();

                        contact.setCtNum(cursor.getInt(cursor.getColumnIndex("ct_num")));
                        contact.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
                        contact.setCtNombre(cursor.getString(cursor.getColumnIndex("ct_nombre")));
                        contact.setCtMail(cursor.getString(cursor.getColumnIndex("ct_mail")));
                        contact.setCtTlf(cursor.getString(cursor.getColumnIndex("ct_tlf")));
                        contact.setCtStatus(cursor.getInt(cursor.getColumnIndex("ct_status")));
                        contact.setCtdevicetype(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("ct_device_type"))));
                        contact.setCtStatustext(cursor.getString(cursor.getColumnIndex("ct_statustext")));
                        contact.setCtdeviceid(cursor.getString(cursor.getColumnIndex("ct_device_id")));
                        contact.setCtdevicepkMod(cursor.getString(cursor.getColumnIndex("ct_device_pkmod")));
                        contact.setCtdevicepkExp(cursor.getString(cursor.getColumnIndex("ct_device_pkexp")));
                        contact.setDevPrivD(cursor.getString(cursor.getColumnIndex("priv_d")));
                        contact.setCtPrivate(cursor.getInt(cursor.getColumnIndex("ct_private")));
                        contact.setCtdevicePresence(cursor.getString(cursor.getColumnIndex("ct_device_presence")));
                        contact.setCtdeviceStatus(cursor.getString(cursor.getColumnIndex("ct_device_status")));
                        contact.setCtImage(cursor.getBlob(cursor.getColumnIndex("ct_image")));
                        contact.setCtMiestado(cursor.getString(cursor.getColumnIndex("ct_miestado")));
                        
                        contact.setCtLock(cursor.getInt(cursor.getColumnIndex("ct_lock")));
                        contact.setCtParental(cursor.getInt(cursor.getColumnIndex("ct_parental")));
                        contact.setCtNotifRecepcion(cursor.getInt(cursor.getColumnIndex("ct_notif_recepcion")));
                        contact.setCtNotifLectura(cursor.getInt(cursor.getColumnIndex("ct_notif_lectura")));
                        contact.setCtFavorito(cursor.getInt(cursor.getColumnIndex("ct_favorito")));
                        contact.setcPin(cursor.getString(cursor.getColumnIndex("ct_pin")));


                        contactList.add(contact);

                    } while (cursor.moveToNext());

                }
        
    	} catch (Exception e) {
    		MyLog.printStackTrace(e);
    	} finally {
    		if (cursor!=null) cursor.close();
    		if (db!=null) db.close();
    	};
    }
        return contactList;
    } 

    
/**
 * Matches ct_tlf either against tlf as given or against tlf with the stored user's tlf_pref in
 * front, so a number saved with or without the prefix is found. For example, tlf '600' with prefix
 * '+34' matches ct_tlf '600' or '+34600'. Only the first matching row is returned, and null when
 * none match.
 */
public Contacto getContactoporTelefono(String tlf) {
    	
    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Contacto contact=null;
    	
    synchronized (MyLock){
    	
    	try {

    		String selectQuery = "SELECT * FROM contactos where ct_tlf = ? or ct_tlf = ?"; 
    		final String[] params =  {tlf, PrireRa.getUsuario(mContext).getTlfPref() + tlf};


    		db = this.getReadableDatabase();

    		cursor = db.rawQuery(selectQuery, params);
    		if (cursor.moveToFirst()) {
    			contact = new Contacto();

    			contact.setCtNum(cursor.getInt(cursor.getColumnIndex("ct_num")));
    			contact.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
    			contact.setCtNombre(cursor.getString(cursor.getColumnIndex("ct_nombre")));
    			contact.setCtMail(cursor.getString(cursor.getColumnIndex("ct_mail")));
    			contact.setCtTlf(cursor.getString(cursor.getColumnIndex("ct_tlf")));
    			contact.setCtStatus(cursor.getInt(cursor.getColumnIndex("ct_status")));
    			contact.setCtdevicetype(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("ct_device_type"))));
    			contact.setCtStatustext(cursor.getString(cursor.getColumnIndex("ct_statustext")));
    			contact.setCtdeviceid(cursor.getString(cursor.getColumnIndex("ct_device_id")));
    			contact.setCtdevicepkMod(cursor.getString(cursor.getColumnIndex("ct_device_pkmod")));
    			contact.setCtdevicepkExp(cursor.getString(cursor.getColumnIndex("ct_device_pkexp")));
    			contact.setDevPrivD(cursor.getString(cursor.getColumnIndex("priv_d")));
    			contact.setCtPrivate(cursor.getInt(cursor.getColumnIndex("ct_private")));
    			contact.setCtdevicePresence(cursor.getString(cursor.getColumnIndex("ct_device_presence")));
    			contact.setCtdeviceStatus(cursor.getString(cursor.getColumnIndex("ct_device_status")));
    			contact.setCtImage(cursor.getBlob(cursor.getColumnIndex("ct_image")));
    			contact.setCtMiestado(cursor.getString(cursor.getColumnIndex("ct_miestado")));
                
    			contact.setCtLock(cursor.getInt(cursor.getColumnIndex("ct_lock")));
    			contact.setCtParental(cursor.getInt(cursor.getColumnIndex("ct_parental")));
    			contact.setCtNotifRecepcion(cursor.getInt(cursor.getColumnIndex("ct_notif_recepcion")));
    			contact.setCtNotifLectura(cursor.getInt(cursor.getColumnIndex("ct_notif_lectura")));
    			contact.setCtFavorito(cursor.getInt(cursor.getColumnIndex("ct_favorito")));
    			contact.setcPin(cursor.getString(cursor.getColumnIndex("ct_pin")));


    		}


    	} finally {
    		if (cursor!=null) cursor.close();
    		if (db!=null) db.close();
    	}
    };
        
        return contact;
    }      

    /**
     * Returns the first row with this contact_id, or null. contact_id is not unique in the schema,
     * so with duplicates SQLite decides which row comes first.
     */
    public Contacto getContacto (String p_id) {


    	Cursor cursor=null;
    	SQLiteDatabase db=null;
    	Contacto contact=null;
    	
    synchronized (MyLock){    	
    	try {

    		String selectQuery = "SELECT * FROM contactos where contact_id = ?"; 
    		final String[] params =  {p_id};
    		

    		db = this.getReadableDatabase();

    		cursor = db.rawQuery(selectQuery, params);
    		if (cursor.moveToFirst()) {
    			contact = new Contacto();

    			contact.setCtNum(cursor.getInt(cursor.getColumnIndex("ct_num")));
    			contact.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
    			contact.setCtNombre(cursor.getString(cursor.getColumnIndex("ct_nombre")));
    			contact.setCtMail(cursor.getString(cursor.getColumnIndex("ct_mail")));
    			contact.setCtTlf(cursor.getString(cursor.getColumnIndex("ct_tlf")));
    			contact.setCtStatus(cursor.getInt(cursor.getColumnIndex("ct_status")));
    			contact.setCtdevicetype(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("ct_device_type"))));
    			contact.setCtStatustext(cursor.getString(cursor.getColumnIndex("ct_statustext")));
    			contact.setCtdeviceid(cursor.getString(cursor.getColumnIndex("ct_device_id")));
    			contact.setCtdevicepkMod(cursor.getString(cursor.getColumnIndex("ct_device_pkmod")));
    			contact.setCtdevicepkExp(cursor.getString(cursor.getColumnIndex("ct_device_pkexp")));
    			contact.setDevPrivD(cursor.getString(cursor.getColumnIndex("priv_d")));
    			contact.setCtPrivate(cursor.getInt(cursor.getColumnIndex("ct_private")));
    			contact.setCtdevicePresence(cursor.getString(cursor.getColumnIndex("ct_device_presence")));
    			contact.setCtdeviceStatus(cursor.getString(cursor.getColumnIndex("ct_device_status")));
    			contact.setCtImage(cursor.getBlob(cursor.getColumnIndex("ct_image")));
    			contact.setCtMiestado(cursor.getString(cursor.getColumnIndex("ct_miestado")));
                
    			contact.setCtLock(cursor.getInt(cursor.getColumnIndex("ct_lock")));
    			contact.setCtParental(cursor.getInt(cursor.getColumnIndex("ct_parental")));
    			contact.setCtNotifRecepcion(cursor.getInt(cursor.getColumnIndex("ct_notif_recepcion")));
    			contact.setCtNotifLectura(cursor.getInt(cursor.getColumnIndex("ct_notif_lectura")));
    			contact.setCtFavorito(cursor.getInt(cursor.getColumnIndex("ct_favorito")));
    			contact.setcPin(cursor.getString(cursor.getColumnIndex("ct_pin")));


    		}


    	} finally {
    		if (cursor!=null) cursor.close();
    		if (db!=null) db.close();
    	};
    }
    	return contact;
    }      
    
  //añade el contacto
    public Boolean addContacto(Contacto contacto, Context context, Boolean meterEnAgenda, Boolean p_expansion) {
    	// What is stored below is the contact returned by verificaContacto, not the contacto
    	// argument.
    	SyncContacts v_sync =  new SyncContacts();
    	
    	//verifica el contacto antes de guardarlo
    	Contacto v_contacto_actualizado = v_sync.verificaContacto(contacto, meterEnAgenda,context);
    	//en expansión solo se guarda si el contacto tiene ct_num
    	if (p_expansion) {
    		
    		// In expansion mode a contact whose ct_num is null or 0 is not stored, and the method
    		// returns false. Outside expansion the contact is always passed on. The method returns
    		// true whenever insertaContacto was called, even if that call returned early without
    		// writing.
    		if (v_contacto_actualizado.getCtNum() != null && v_contacto_actualizado.getCtNum() != 0) {
				this.insertaContacto(v_contacto_actualizado);
    		} else {
    			return false;
    		}
    		
    		
    	} else {
    		//posiciona el contacto en la base de datos
    		this.insertaContacto(v_contacto_actualizado);
    	}
   
    	return true;
    }

    
    /**
     * Upserts one contact by contact_id. With no stored user or a null contact it returns without
     * writing. A null contact_id skips the lookup and always inserts; otherwise the lookup decides
     * between insert and update.
     */
    private void insertaContacto(Contacto contacto) {
        
        SQLiteDatabase db=null;
        Cursor cursor=null;
        
        synchronized (MyLock){
        
        try{
            
            // An early return here still passes through finally, where db and cursor are null.
            if (PrireRa.getUsuario(mContext) == null) return;
            
            if (contacto == null) return;

            db = this.getWritableDatabase();
            
            final String selectQuery = "SELECT ct_num FROM contactos where contact_id = ?"; 
            
            final String[] params =  {contacto.getContactId()};

            // The lookup runs only when an id exists, because a null selection argument is
            // rejected when it is bound.
            if(contacto.getContactId()!=null) {
            	
                cursor = db.rawQuery(selectQuery, params);
                
            }

            ContentValues values = new ContentValues();
            values.put("ct_num", contacto.getCtNum());
            values.put("contact_id", contacto.getContactId());
            values.put("ct_nombre", contacto.getCtNombre());
            values.put("ct_mail", contacto.getCtMail());
            values.put("ct_tlf", contacto.getCtTlf());
            
            values.put("ct_device_type", contacto.getCtdevicetype());
            values.put("ct_device_id", contacto.getCtdeviceid());
            values.put("ct_device_pkmod", contacto.getCtdevicepkMod());
            values.put("ct_device_pkexp", contacto.getCtdevicepkExp());
            values.put("priv_d", contacto.getDevPrivD());
            values.put("ct_private", contacto.getCtPrivate());
            values.put("ct_device_presence", contacto.getCtdevicePresence());
            values.put("ct_device_status", contacto.getCtdeviceStatus());
            values.put("ct_image", contacto.getCtImage());
            values.put("ct_miestado", contacto.getCtMiestado());

            values.put("ct_lock", contacto.getCtLock());
            
            values.put("ct_parental", contacto.getCtParental());
            values.put("ct_notif_recepcion", contacto.getCtNotifRecepcion());
            values.put("ct_notif_lectura", contacto.getCtNotifLectura());
            values.put("ct_favorito", contacto.getCtFavorito());
            values.put("ct_pin", contacto.getcPin());
            
            // contact_id == null is tested first, so the cursor, which is still null in that case,
            // is never read. Only the insert branch sets ct_status: group chats keep the status
            // they came with, and every other new contact starts at CONTACT_SYNC_PENDING. The
            // update branch leaves the stored ct_status unchanged.
            if (contacto.getContactId()==null || cursor.getCount()==0) {
                
                if(Contacto.DEVICE_TYPE_GROUPCHAT.equals(contacto.getCtdevicetype())) { //los chats de grupo conservan su status
                	
                	values.put("ct_status", contacto.getCtStatus());
                	
                	
                } else {
                	values.put("ct_status", Contacto.CONTACT_SYNC_PENDING);
                	MyLog.i("deja el contacto a pendiente", "es " + contacto.getCtNombre());
                }
                
                db.insert("contactos", null, values);

                MyLog.i("CONTACTO anaDIDOOOOOO", "ES " + contacto.getCtNombre() + " y " + contacto.getContactId() + " y " + contacto.getCtStatus() + " y " + contacto.getCtdevicepkExp());
     
                
            } else {
        
                // Updates every row with this contact_id, ct_num included, since the values hold
                // every column except ct_status and ct_statustext.
                db.update("contactos", values, " contact_id = ?" ,  params); 
                
                MyLog.i("CONTACTO MODIFICADO", "ES " + contacto.getCtNombre() + " y " + contacto.getContactId() + " y " + contacto.getCtStatus() + " y " + contacto.getCtdevicepkExp());
                
            }
                       
        } finally {
        	if (cursor!=null) cursor.close();
        	if (db!=null) db.close();
        	};
        };
        

    }
    
    /**
     * Removes the contact from contactos and its rows from syncContacts; the returned count covers
     * contactos only. Messages and ocupantes rows for the contact are not touched.
     */
    public int deleteContacto(String p_contact_id) {
    	
    	SQLiteDatabase db=null;
    	int borrados = 0;
    	
    	synchronized (MyLock){
    		
    		try {
    			db = this.getWritableDatabase();

    			final String[] params =  {p_contact_id};

    			borrados = db.delete("contactos", "contact_id = ?", params);
    			db.delete("syncContacts", "contact_id = ?", params); //borro también de la vista de sincronización

    		}finally {
    			if (db!=null) db.close();
    		}
    	}
    	

    	return borrados;     
    }
    
    
    /**
     * Builds one entry per conversation, newest first. Each contact with messages appears with its
     * latest message, and contacts of ct_device_type 9 with no messages appear too. Without a
     * stored user it returns an empty list.
     */
    public List<Contacto> getChatlist(Boolean v_chatprivados) {
    	
    	SQLiteDatabase db=null;
    	Cursor cursor=null;
    	List<Contacto> chatlist = new ArrayList<Contacto>();
    	
    synchronized (MyLock){
    try{
        
    	if (PrireRa.getUsuario(mContext) == null) {return chatlist;};

          db = this.getReadableDatabase();
 
          String selectQuery = "Select * from ";
          
          // The inner join finds, for each dest_id, the greatest coalesce(msj_fechaservidor,
          // msj_fecha) and keeps the message rows carrying that value, joined to their contact.
          // When two messages of one contact share that latest date, the GROUP BY m.dest_id added
          // below collapses them into one row chosen by SQLite. v_fecha is that message's local
          // date, formatted.
          selectQuery = selectQuery + "(SELECT strftime('%Y-%m-%d %H:%M:%S',msj_fecha) as v_fecha, m.*, c.* FROM mensajes m INNER JOIN contactos c " +
                  " ON m.dest_id = c.contact_id " +
                  " INNER JOIN (SELECT m1.dest_id,  max(coalesce(m1.msj_fechaservidor, m1.msj_fecha)) as max_fecha " +
                  " FROM mensajes m1 " +
                  " group by  m1.dest_id " +
                  ") d " +
                  " ON m.dest_id = d.dest_id and coalesce(m.msj_fechaservidor, m.msj_fecha) = d.max_fecha"
                  ;
          
          // This WHERE comes after the join's ON clause, so it filters only the message half of
          // the union; the second half gets its own private filter below.
          if (!v_chatprivados) selectQuery= selectQuery + " WHERE c.ct_private = 0 "; //cogemos solo contactos que no son privados NO se cogen los chatrooms sin mensajes
          
          selectQuery = selectQuery + " GROUP BY m.dest_id";
          
          // The second SELECT must yield as many columns as v_fecha, m.* and c.*. Its twenty
          // padding values stand for v_fecha and the nineteen mensajes columns, with the 0 landing
          // in msj_num, and c1.* then lines up with c.*. A column added to mensajes needs one more
          // padding value here, or SQLite rejects the UNION.
          selectQuery = selectQuery + " union select  null,0,null,null,null,null,null,null,null,null,null,null,null, null,null,null,null,null,null,null, c1.* from contactos c1 where c1.ct_device_type = 9 and not exists (select 1 from mensajes m3 where m3.dest_id = c1.contact_id )";
          //sacamos los chatrooms sin datos para que aparezcan en el chatlist
          if (!v_chatprivados) selectQuery = selectQuery + " and c1.ct_private = 0"; //cogemos solo chat rooms que no son privados
          
          // The closing parenthesis ends the derived table, so the ORDER BY below sorts the
          // combined rows of both halves.
          selectQuery = selectQuery + ")"; //cierro los parentesis de la sub select de mensajes y contactos


			// Contacts without messages have a NULL sort key. SQLite orders NULL before every
			// other value, so with DESC these rows come after all conversations that have
			// messages.
			selectQuery = selectQuery + " ORDER BY coalesce(msj_fechaservidor, msj_fecha) DESC"; //ordeno por fecha los mensajes y los grupos sin mensajes

			MyLog.i("la query es ", "xxx: " + selectQuery);



          cursor = db.rawQuery(selectQuery, null);

          // looping through all rows and adding to list
          if (cursor.moveToFirst()) {
              do {
            	  Contacto c = new Contacto();
                  
                  c.setCtNum(cursor.getInt(cursor.getColumnIndex("ct_num")));
                  c.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
                  c.setCtNombre(cursor.getString(cursor.getColumnIndex("ct_nombre")));
                  // For padded rows without messages, v_fecha, msj_text and anexo_name are NULL,
                  // and msj_type, msj_status and msj_mode come back as 0 through getInt.
                  c.setcLastMsg(cursor.getString(cursor.getColumnIndex("v_fecha")));
                  c.setcMsgText(cursor.getString(cursor.getColumnIndex("msj_text")));
                  c.setcMsgtype(cursor.getInt(cursor.getColumnIndex("msj_type")));
                  c.setcAnexoName(cursor.getString(cursor.getColumnIndex("anexo_name")));
                  c.setCtMail(cursor.getString(cursor.getColumnIndex("ct_mail")));
                  c.setCtTlf(cursor.getString(cursor.getColumnIndex("ct_tlf")));
                  c.setCtStatus(cursor.getInt(cursor.getColumnIndex("ct_status")));
                  // ct_device_type is read as a string here, while the other contact queries read
                  // it with getInt.
                  c.setCtdevicetype(cursor.getString(cursor.getColumnIndex("ct_device_type")));
                  c.setMsjStatus(cursor.getInt(cursor.getColumnIndex("msj_status")));
                  c.setMsjMode(cursor.getInt(cursor.getColumnIndex("msj_mode")));
                  c.setCtdeviceid(cursor.getString(cursor.getColumnIndex("ct_device_id")));
                  c.setCtdevicepkMod(cursor.getString(cursor.getColumnIndex("ct_device_pkmod")));
                  c.setCtdevicepkExp(cursor.getString(cursor.getColumnIndex("ct_device_pkexp")));
                  c.setDevPrivD(cursor.getString(cursor.getColumnIndex("priv_d")));
                  c.setCtPrivate(cursor.getInt(cursor.getColumnIndex("ct_private")));
                  c.setCtdevicePresence(cursor.getString(cursor.getColumnIndex("ct_device_presence")));
                  c.setCtdeviceStatus(cursor.getString(cursor.getColumnIndex("ct_device_status")));
                  c.setCtImage(cursor.getBlob(cursor.getColumnIndex("ct_image")));
                  c.setCtMiestado(cursor.getString(cursor.getColumnIndex("ct_miestado")));
                  
                  c.setCtLock(cursor.getInt(cursor.getColumnIndex("ct_lock")));
                  c.setCtParental(cursor.getInt(cursor.getColumnIndex("ct_parental")));
                  c.setCtNotifRecepcion(cursor.getInt(cursor.getColumnIndex("ct_notif_recepcion")));
                  c.setCtNotifLectura(cursor.getInt(cursor.getColumnIndex("ct_notif_lectura")));
                  c.setCtFavorito(cursor.getInt(cursor.getColumnIndex("ct_favorito")));
                  c.setcPin(cursor.getString(cursor.getColumnIndex("ct_pin")));
                  
                  // Runs one extra count query per listed contact while this cursor is still open.
                  // The lock is reentrant, so the nested call proceeds.
                  Integer v_pendientes = getNumeroMensajesPendientesLeer(cursor.getString(cursor.getColumnIndex("contact_id")));

                  // A count of 0 becomes an empty string and any other count its decimal text; for
                  // example 3 becomes "3".
                  if (v_pendientes == 0) {c.setcMsgpending("");} else {c.setcMsgpending(v_pendientes.toString());};

                  
                  chatlist.add(c);
                  
              } while (cursor.moveToNext());

          }
          
    	} catch (Exception e) {
    		// Exceptions are logged and the entries built so far are returned.
    		MyLog.printStackTrace(e);
    	}finally {
    		if (cursor!=null) cursor.close();
    		if (db!=null) db.close();
    	}
    	
    }

    	return chatlist;       
       
   }
    
    /**
     * Writes the contents of contactos, ocupantes and mensajes to MyLog, one line per row shaped
     * like an SQL insert. getContactos(true, true, true) applies no filter, so every contact is
     * listed; ct_image is left out of the contact lines. The contact and ocupante lists come from
     * their own locked methods before this method takes MyLock for the messages.
     */
    private void logMensajes() {
        List<Contacto> contactos = this.getContactos(true, true, true);

        for (Iterator iterator = contactos.iterator(); iterator.hasNext();) {
            Contacto cc = (Contacto) iterator.next();
            MyLog.i("insert into contactos","(ct_num, contact_id, ct_nombre, ct_mail, ct_tlf, ct_status, ct_device_type, ct_statustext, ct_device_id, ct_device_pkmod, ct_device_pkexp, ct_private, ct_device_presence, ct_device_status, priv_d, ct_lock, ct_parental, ct_notif_recepcion, ct_notif_lectura, ct_favorito, ct_miestado, ct_pin ) values ( " +
                  cc.getCtNum() + ", '" +
                  cc.getContactId() + "', '" +
                  cc.getCtNombre() + "', '" +
                  cc.getCtMail() + "', '" +
                  cc.getCtTlf() + "', " +
                  cc.getCtStatus() + ", " +
                  cc.getCtdevicetype() + ", '" + 
                  cc.getCtStatustext() + "', '" +
                  cc.getCtdeviceid() + "', '" +
                  cc.getCtdevicepkMod() + "', '" +
                  cc.getCtdevicepkExp() + "', "  +
                  cc.getCtPrivate() + ", '" +
                  cc.getCtdevicePresence() + "', '" +
                  cc.getCtdeviceStatus() + "', '" +
                  cc.getDevPrivD() + "', " +
                  cc.getCtLock() + ", " +
                  cc.getCtParental() + ", " +
                  cc.getCtNotifRecepcion() + ", " +
                  cc.getCtNotifLectura() + ", " +
                  cc.getCtFavorito() + ", '" +
                  cc.getCtMiestado() + "', '" +
                  cc.getcPin() + "');");
            
        }
        
        List<Ocupante> ocupantes = this.getOcupantes();
        for (Iterator iterator = ocupantes.iterator(); iterator.hasNext();) {
            Ocupante cc = (Ocupante) iterator.next();
            MyLog.i("insert into ocupantes", "(ocup_id, contact_id , sala_id) values ( " +
                  cc.getOcupId() + ", '" +
                  cc.getContactId() + "', '" +
                  cc.getSalaId() + "');");
        }

        

        SQLiteDatabase db=null;
        Cursor cursor=null;

    synchronized (MyLock){
    	try {


    		// Rows come out in msj_fecha order, and SELECT * exposes every column name that
    		// creaMensajeDesdeCursor reads.
    		String selectQuery = "SELECT * FROM mensajes  ORDER BY msj_fecha"; 

    		db = this.getReadableDatabase();

    		// looping through all rows and adding to list
    		cursor = db.rawQuery(selectQuery, null);
    		if (cursor.moveToFirst()) {
    			do {
    				Mensaje cc = creaMensajeDesdeCursor(cursor);


    				MyLog.i("insert into mensajes", "(msj_num, msj_id, dest_id, msj_type, msj_status, anexo_status, anexo_fileid, anexo_name, anexo_path, anexo_size, msj_text, msj_fecha, msj_mode, msj_notificar, msj_intentos, msj_fechaservidor, msj_sender, msj_protegido, msj_token) values ( " +
    						cc.getMsjNum() + ", '" + cc.getMsjId() + "', '" + cc.getDestId() + "', " +
    						cc.getMsjType() + ", " + cc.getMsjStatus() + ", " + cc.getAnexoStatus() + ", '" +
    						cc.getAnexoFileid() + "', '" + cc.getAnexoName() + "', '" + cc.getAnexoPath() + "', '" +
    						cc.getAnexoSize() + "', '" + cc.getMsjTex() + "', '" + cc.getMsjFecha() + "', " +
    						cc.getMsjMode() + ", " + cc.getMsjNotificar() + ", " +
    						cc.getMsjIntentos() + ", '" + cc.getMsjFechaServidor() + "', '" + cc.getMsjSender() + "', "
    						+ cc.getMsjProtegido() + ", '" + cc.getMsjToken() + "');");

    			} while (cursor.moveToNext());
    		}


    	} finally {
    		if (cursor!=null) cursor.close();
    		if (db!=null) db.close();
    	}
    };
    
    }    
    
    
    /**
     * Background task that takes a list of message ids, deletes the file
     * HHFileUtil.getFicheroSecure maps each id to when that file exists, and returns how many
     * deletions succeeded. Only the first list passed to execute is used.
     */
    private class DeleteFicheros extends AsyncTask<List<String>, Integer, Integer> {
        @Override
        protected Integer doInBackground(List<String>... obj) {
        	Integer borrados = 0;
        	try {
        		
        		// An exception ends the loop. The number of files deleted so far is still returned
        		// and then logged in onPostExecute.
        		List<String> listaBorrar = obj[0];
        		
        		for (String fichero: listaBorrar) {
        			
        			File v_fichero_enc = HHFileUtil.getFicheroSecure(fichero);
        			if (v_fichero_enc.exists()) {
        				// The logged count is the value before this file's deletion is attempted.
        				MyLog.i("HHSQLiteHelper", "DeleteFicheros " + fichero + " -> " + borrados);
     					if (v_fichero_enc.delete()) borrados++;
     					
     					
     				}
        		}
        	} catch (Exception e) {
        		MyLog.printStackTrace(e);
        	}

            return borrados;
        
        }

        /**
         * AsyncTask calls this on the main thread after doInBackground returns; it only logs the
         * count.
         */
        @Override
        protected void onPostExecute(Integer result) {
        	MyLog.i("DeleteMensaje", "Asinc TASK " + result);
        	
        }
    }
    


}
