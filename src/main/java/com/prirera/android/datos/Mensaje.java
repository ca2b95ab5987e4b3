/*
 * Holds one chat message with its attachment data and moves it between Android components through
 * a Parcel. Both dates are kept as Date objects. In the parcel they travel as "yyyy-MM-dd
 * HH:mm:ss" strings, and the String setters parse them back, turning unparseable text into null.
 * The decrypted text is cached after the first getTextoDescifrado call and travels in the parcel
 * too, so a receiving component does not have to decrypt again. The Parcel constructor must read
 * the fields in exactly the order writeToParcel writes them.
 */
package com.prirera.android.datos;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.utils.MyLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;

public class Mensaje implements Parcelable {
    public static final int ESTADO_SENDING = -1;

    public static final int ESTADO_PENDIENTE = 0;
    public static final int ESTADO_ENVIADO = 1;
    public static final int ESTADO_RECIBIDO = 2;
    public static final int ESTADO_LEIDO = 3;
    public static final int ESTADO_FALLO = 4;

    public static final int TIPO_TEXTO = 1;
    public static final int TIPO_IMAGEN = 10;
    public static final int TIPO_SONIDO = 20;
    public static final int TIPO_CONTACTO = 30;
    public static final int TIPO_POSICION = 40;
    public static final int TIPO_POSICION_PENDIENTE = 45;
    public static final int TIPO_FICHERO = 50;
    public static final int TIPO_VIDEO = 60;
    public static final int TIPO_CAMBIOSUBJECT = 70;
    public static final int TIPO_NUEVOCONTACTO = 80;
    public static final int TIPO_SOLICITUD_POSICION = 90;

    public static final int MODO_SALIDA = 0;
    public static final int MODO_ENTRADA = 1;

    public static final int PROTEGIDO_NO = 0;
    public static final int PROTEGIDO_SI = 1;

    public static final int NOTIFICAR_NO = 0;
    public static final int NOTIFICAR_SI = 1;

    public static final String UPDATE_MENSAJE = "1";
    public static final String UPDATE_NOTIFICACION = "2";
    public static final String UPDATE_LEIDO = "3";

    Integer msjNum;
    String msjId;
    String destId;
    Integer msjType;
    Integer msjStatus;
    String msjTex;
    Date msjFecha;
    Integer msjMode;
    Integer msjProtegido;
    Integer msjIntentos;
    /**
     * Starts at 0, which equals NOTIFICAR_NO. It is not written to the parcel, so a copy rebuilt
     * from a Parcel always comes back with 0.
     */
    Integer msjNotificar = 0;
    Date msjFechaServidor;
    Integer anexoStatus;
    String anexoFileid;
    String anexoName;
    String anexoSize;
    String anexoPath;
    String msjSender;
    String msjToken;
    /**
     * Unlike msjNotificar, this progress value is written to the parcel, so it survives the trip.
     */
    Integer actualProgress = 0;

    /**
     * Cache for the plaintext. It stays null until a decryption succeeds and is copied through the
     * parcel as is.
     */
    private String textoDescifrado = null;

    /**
     * Each Mensaje owns its own formatters because SimpleDateFormat keeps mutable state. Even so,
     * one message should not be formatted from two threads at once. This pattern is the wire
     * format for both dates.
     */
    private SimpleDateFormat sdfFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat sdfHora = new SimpleDateFormat("HH:mm");
    /**
     * The "MMM" month abbreviation follows the device's default locale.
     */
    private SimpleDateFormat sdfFechaMen = new SimpleDateFormat("dd MMM HH:mm");

    /*
    ** CONSTRUCTORES
     */
    public Mensaje() {
        //Vacio
    }

    public Integer getActualProgress() {
        return actualProgress;
    }

    public void setActualProgress(Integer actualProgress) {
        this.actualProgress = actualProgress;
    }

    /**
     * Reads fields in the same order as writeToParcel. Note that anexoStatus comes right after
     * msjStatus, not next to the other attachment fields. Any change on one side needs the same
     * change on the other.
     */
    public Mensaje(Parcel in){
        this.setMsjNum(in.readInt());
        this.setMsjId(in.readString());
        this.setDestId(in.readString());
        this.setMsjType(in.readInt());
        this.setMsjStatus(in.readInt());
        this.setAnexoStatus(in.readInt());
        this.setMsjTex(in.readString());
        // The date arrives as text and goes through setMsjFecha(String). A value that fails to
        // parse leaves msjFecha null.
        this.setMsjFecha(in.readString());
        this.setMsjMode(in.readInt());
        this.setMsjProtegido(in.readInt());
        this.setMsjIntentos(in.readInt());
        // A missing server date is written as null and comes back as null.
        this.setMsjFechaServidor(in.readString());
        this.setAnexoFileid(in.readString());
        this.setAnexoName(in.readString());
        this.setAnexoSize(in.readString());
        this.setAnexoPath(in.readString());
        this.setMsjSender(in.readString());
        this.setMsjToken(in.readString());

        // Restores the plaintext cache. It is null if the sender never decrypted the text.
        this.textoDescifrado = in.readString();
        this.setActualProgress(in.readInt());
    }

    /**
     * Returns true for the image, sound, file, video and position-request types, and false for
     * text, plain position and the others. The comparison unboxes msjType, so msjType must be set
     * first.
     */
    public Boolean tieneAdjunto()
    {
        return (TIPO_IMAGEN == msjType || TIPO_SONIDO == msjType || TIPO_FICHERO == msjType || TIPO_VIDEO == msjType || TIPO_SOLICITUD_POSICION == msjType);
    }

    /*
    ** GETTER & SETTERS
     */
    public String getMsjSender() {
        return msjSender;
    }

    public void setMsjSender(String msjSender) {
        this.msjSender = msjSender;
    }

    public String getAnexoPath() {
        return anexoPath;
    }

    public void setAnexoPath(String anexoPath) {
        this.anexoPath = anexoPath;
    }

    public String getAnexoName() {
        return anexoName;
    }

    public void setAnexoName(String anexoName) {
        this.anexoName = anexoName;
    }

    public String getAnexoSize() {
        return anexoSize;
    }

    /**
     * Returns null when no size is set, and a non-numeric size throws NumberFormatException.
     * Examples: 2621440 gives "2.5 Mb". Exactly 1048576 is not greater than the limit, so it gives
     * "1024 Kb". 1536 truncates to "1 Kb". 1024 stays "1024 b".
     */
    public String getAnexoSizeCorto(){
        String ret = null;
        if (anexoSize != null)
        {
            Integer nsize = Integer.parseInt(anexoSize);
            if (nsize > 1048576) {
                // Multiplying by 100 as a long keeps two decimals and avoids int overflow. For
                // example, 2621440*100/1048576 is 250, and 250/100F is 2.5.
                ret = ((nsize * 100L / 1048576) / 100F) + " Mb";
            }
            else
            if (nsize > 1024)
            {
                ret = (nsize / 1024) + " Kb";
            }
            else
            {
                ret = this.anexoSize + " b";
            }

        }

        return ret;
    }

    public void setAnexoSize(String anexoSize) {
        this.anexoSize = anexoSize;
    }

    public String getAnexoFileid() {
        return anexoFileid;
    }

    public void setAnexoFileid(String anexoFileid) {
        this.anexoFileid = anexoFileid;
    }

    public Integer getMsjProtegido() {
        // A null field reads as 0 (PROTEGIDO_NO). writeToParcel reads the field directly, though,
        // not this getter.
        return (null == msjProtegido) ? 0 : msjProtegido;
    }

    public void setMsjProtegido(Integer msjProtegido) {
        this.msjProtegido = msjProtegido;
    }

    public Integer getMsjNum() {
        return msjNum;
    }

    public void setMsjNum(Integer msjNum) {
        this.msjNum = msjNum;
    }

    public Integer getMsjIntentos() {
        return msjIntentos;
    }

    public void setMsjIntentos(Integer msjIntentos) {
        this.msjIntentos = msjIntentos;
    }

    public String getMsjId() {
        return msjId;
    }

    public void setMsjId(String msjId) {
        this.msjId = msjId;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public Integer getMsjType() {
        return msjType;
    }

    public void setMsjType(Integer msjType) {
        this.msjType = msjType;
    }

    public Integer getMsjStatus() {
        return msjStatus;
    }

    public void setMsjStatus(Integer msjStatus) {
        this.msjStatus = msjStatus;
    }

    public Integer getAnexoStatus() {
        return anexoStatus;
    }

    public void setAnexoStatus(Integer anexoStatus) {
        this.anexoStatus = anexoStatus;
    }

    /**
     * Decrypts msjTex with the given cipher only on the first successful call. Later calls return
     * the cached text and ignore the cipher. If decryption throws, the error is logged, "" is
     * returned and the cache stays null, so the next call tries again. If descifraMensaje returns
     * null, null is returned.
     */
    public String getTextoDescifrado(Cipher descifrador) {
        String ret = "";
        try {
            if (textoDescifrado == null) {
                textoDescifrado = HHCifrador.descifraMensaje(descifrador, getMsjTex());
            }
            ret = textoDescifrado;

        } catch (Exception e) {
            MyLog.printStackTrace(e);
        }

        return ret;
    }

    public String getMsjTex() {
        return msjTex;
    }

    public void setMsjTex(String msjTex) {
        this.msjTex = msjTex;
    }

    public Date getMsjFecha() {
        return msjFecha;
    }

    /**
     * msjFecha must be set, because formatting a null Date throws.
     */
    public String getMsjFechaString() {
        return sdfFecha.format(msjFecha);
    }

    /**
     * Prefers the server timestamp and falls back to the local date. It shows only hours and
     * minutes.
     */
    public String getMsjHora() {
        if (null != msjFechaServidor) {
            return sdfHora.format(msjFechaServidor);
        } else {
            return sdfHora.format(this.msjFecha);
        }
    }

    public void setMsjFecha(Date msjFecha) {
        this.msjFecha = msjFecha;
    }

    /**
     * Parses with the "yyyy-MM-dd HH:mm:ss" pattern. Both null and unparseable text leave msjFecha
     * null, and a parse error is logged.
     */
    public void setMsjFecha(String msjFecha) {
        if (msjFecha == null)
        {
            this.msjFecha=null;
        }
        else
        {
            try {
                this.msjFecha = sdfFecha.parse(msjFecha);
            } catch (ParseException e) {
                this.msjFecha=null;
                MyLog.printStackTrace(e);
            }
        }
    }

    public Integer getMsjMode() {
        return msjMode;
    }

    public void setMsjMode(Integer msjMode) {
        this.msjMode = msjMode;
    }

    public Integer getMsjNotificar() {
        return msjNotificar;
    }

    public void setMsjNotificar(Integer msjNotificar) {
        this.msjNotificar = msjNotificar;
    }

    public Date getMsjFechaServidor() {
        return msjFechaServidor;
    }

    /**
     * Without a server date this falls back to the local date string, so the result is never null
     * for a message whose msjFecha is set.
     */
    public String getMsjFechaServidorString() {
        if (null == msjFechaServidor) {
            return this.getMsjFechaString();
        } else {
            return sdfFecha.format(msjFechaServidor);
        }
    }

    /**
     * A server-stamped message shows day, month and time. Without a server date, only the local
     * HH:mm is shown.
     */
    public String getMsjFechaServidorMensaje(){
        if (null == msjFechaServidor) {
            return this.getMsjHora();
        } else {
            return sdfFechaMen.format(msjFechaServidor);
        }
    }

    public void setMsjFechaServidor(Date msjFechaServidor) {
        this.msjFechaServidor = msjFechaServidor;
    }

    /**
     * Same parsing rules as setMsjFecha(String): null or unparseable text leaves the server date
     * null.
     */
    public void setMsjFechaServidor(String msjFecha) {
        if (msjFecha == null) {
            this.msjFechaServidor = null;
        } else
        {
            try {
                this.msjFechaServidor = sdfFecha.parse(msjFecha);
            } catch (ParseException e) {
                this.msjFechaServidor = null;
                MyLog.printStackTrace(e);
            }
        }
    }

    public String getMsjToken() {
        return msjToken;
    }

    public void setMsjToken(String msjToken) {
        this.msjToken = msjToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.msjNum);
        out.writeString(this.msjId);
        out.writeString(this.destId);
        out.writeInt(this.msjType);
        out.writeInt(this.msjStatus);
        out.writeInt(this.anexoStatus);
        out.writeString(this.msjTex);
        // Written as text with whole-second precision, so milliseconds are lost in the copy.
        out.writeString(this.getMsjFechaString());
        out.writeInt(this.msjMode);
        out.writeInt(this.msjProtegido);
        out.writeInt(this.msjIntentos);
        // The explicit null check matters because getMsjFechaServidorString would substitute the
        // local date. Without it, a missing server date would come back as a copy of msjFecha.
        out.writeString((this.msjFechaServidor == null) ? null : this.getMsjFechaServidorString());
        out.writeString(this.anexoFileid);
        out.writeString(this.anexoName);
        out.writeString(this.anexoSize);
        out.writeString(this.anexoPath);
        out.writeString(this.msjSender);
        out.writeString(this.msjToken);
        // The decrypted plaintext travels in the parcel alongside the encrypted msjTex.
        out.writeString(textoDescifrado);
        out.writeInt(this.actualProgress);
    }

    /**
     * The Parcelable framework looks up this CREATOR to rebuild a Mensaje through the Parcel
     * constructor and to allocate typed arrays.
     */
    public static final Parcelable.Creator<Mensaje> CREATOR = new Parcelable.Creator<Mensaje>() {
        public Mensaje createFromParcel(Parcel in) {
            return new Mensaje(in);
        }

        public Mensaje[] newArray(int size) {
            return new Mensaje[size];
        }
    };
}
