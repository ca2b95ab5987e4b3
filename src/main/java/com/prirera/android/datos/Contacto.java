/*
 * Holds one contact or group chat, with its profile fields, last message, device key material and
 * per-contact notification settings, and passes it between Android components as a Parcelable.
 * Identity rests only on contactId, through equals and hashCode. getDescifradorRsa builds and
 * caches an RSA decrypting Cipher from the stored exponent, modulus and private value, and
 * getTextoDescifrado uses a Cipher to decrypt cMsgText once and cache the result. writeToParcel
 * and the Parcel constructor must keep the same field order, and CREATOR links them for the
 * framework.
 */
package com.prirera.android.datos;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirera.android.Background;
import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.utils.MyLog;

import java.security.KeyPair;

import javax.crypto.Cipher;

public class Contacto implements Parcelable
{

	/**
	 * These are the values for ctNotifRecepcion and ctNotifLectura. NOTIFICAR_DEFECTO or null
	 * defers to the global preference in Background, NOTIFICAR_SI turns the notice on, and any
	 * other value, NOTIFICAR_NO included, turns it off.
	 */
	public static final Integer		NOTIFICAR_SI			= 1;
	public static final Integer		NOTIFICAR_NO			= 2;
	public static final Integer		NOTIFICAR_DEFECTO		= 0;

	/**
	 * These are the codes kept in ctdevicetype; the String setter falls back to
	 * DEVICE_TYPE_UNDEFINED when its input does not parse.
	 */
	public static final Integer		DEVICE_TYPE_UNDEFINED			= 0;
	public static final Integer		DEVICE_TYPE_WEB					= 1;
	public static final Integer		DEVICE_TYPE_IPHONE				= 2;
	public static final Integer		DEVICE_TYPE_ANDROID				= 3;
	public static final Integer		DEVICE_TYPE_RIM					= 4;
	public static final Integer		DEVICE_TYPE_WINDOWSP			= 5;
	public static final Integer		DEVICE_TYPE_GROUPCHAT			= 9;

	public static final Integer		GROUPCHAT_STATUS_PENDIENTE_CERTIFICADO	= 1;
	public static final Integer		GROUPCHAT_STATUS_CON_CERTIFICADO		= 2;
	public static final Integer		GROUPCHAT_STATUS_PENDIENTE_XMPP			= 3;
	public static final Integer		GROUPCHAT_STATUS_OPERATIVO				= 4;

	public static final Integer		CONTACT_SYNC_OK				= 10;
	public static final Integer		CONTACT_SYNC_PENDING		= 1;

	public static final Integer		CONTACT_TYPE_CONTACT		= 0;
	public static final Integer		CONTACT_TYPE_GROUPCHATLIST	= 1;
	public static final Integer		CONTACT_TYPE_GROUPCHAT		= 2;

	private Integer					ctNum;
	private String					contactId;
	private String					ctNombre;
	private String					ctMail;
	private String					ctTlf;
	private Integer					ctStatus;
	private String					ctStatustext;
	private Integer					ctPrivate;
	private String					ctdevicePresence;
	private String					ctdeviceStatus;
	private byte[]					ctImage;
	private Integer					ctLock;
	private Integer					ctParental;
	private Integer					ctNotifRecepcion;
	private Integer					ctNotifLectura;
	/**
	 * This field has a default because writeToParcel unboxes it with writeInt. seleccionado and
	 * cExtraInfo have defaults for the same reason, seleccionado through toString.
	 */
	private Integer					ctFavorito	= 0;
	private Integer					msjStatus;
	private Integer					msjMode;
	private Integer					version;
	private Boolean					seleccionado= false;

	private String					cLastMsg;
	private String					cMsgText;
	private String					cMsgpending;
	private Integer					cMsgtype;
	private String					cAnexoName;
	private String					cPin;
	private Integer					cExtraInfo			= 0;
	
	
	/**
	 * These caches are filled lazily by getTextoDescifrado and getDescifradorRsa. They are not
	 * written to the Parcel, so a copy made through CREATOR rebuilds them on first use.
	 */
	private String					textoDescifrado		= null;
	private Cipher					descifradorRsa		= null;
	private KeyPair					keyPairUsuario		= null;

	private String					devPrivD;
	private String					ctdevicepkMod;
	private String					ctdevicepkExp;
	private String					ctdeviceid;
	private Integer					ctdevicetype;
	

	public Contacto()
	{

	}

	@Override
	public String toString()
	{
		// ctNombre must be set before this is called; the result is the lower-cased name.
		return ctNombre.toLowerCase();
	}

	/**
	 * Builds the decrypting Cipher once. The key pair comes from HHCifrador.makeKeys with the
	 * stored exponent, modulus and devPrivD, and only its private half is used. If makeKeys or
	 * getInstance throws, the error is logged, the field stays null, null is returned and the next
	 * call tries again; a key pair that was already built is reused.
	 */
	public Cipher getDescifradorRsa()
	{
		if (descifradorRsa == null)
		{
			try
			{


				if(keyPairUsuario == null)
					keyPairUsuario = HHCifrador.makeKeys(getCtdevicepkExp(), getCtdevicepkMod(), getDevPrivD());

				descifradorRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				descifradorRsa.init(Cipher.DECRYPT_MODE, keyPairUsuario.getPrivate());
			}
			catch (Exception e)
			{
				MyLog.printStackTrace(e);
			}
		}
		return descifradorRsa;

	}

	/**
	 * Decrypts cMsgText with the given Cipher on the first successful call and returns the cached
	 * text after that, even if a different Cipher is passed later. On failure it logs and returns
	 * an empty string without caching, so a later call tries again.
	 */
	public String getTextoDescifrado(Cipher descifrador)
	{
		try
		{
			if (textoDescifrado == null)
			{
				textoDescifrado = HHCifrador.descifraMensaje(descifrador, getcMsgText());
			}
			return textoDescifrado;
		}
		catch (Exception e)
		{
			MyLog.printStackTrace(e);
			return "";
		}
	}

	@Override
	public boolean equals(Object otro)
	{
		// Contacts compare only by contactId. When either id is null the result is false, so a
		// contact without an id matches no contact.
		if (otro != null && otro instanceof Contacto)
		{
			String otroContactId = ((Contacto) otro).getContactId();
			String contactID = getContactId();
			if (otroContactId != null && contactID != null)
				return contactID.equals(otroContactId);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// This agrees with equals: equal non-null ids give equal hashes, and a null id hashes to
		// 0.
		return (getContactId() != null) ? getContactId().hashCode() : 0;
	}

	public String getCtMiestado()
	{
		// A stored literal "null" string is reported as null; for example, setCtMiestado("null")
		// makes this return null.
		return  "null".equals(ctMiestado) ? null : ctMiestado;
	}

	public void setCtMiestado(String ctMiestado)
	{
		this.ctMiestado = ctMiestado;
	}

	/**
	 * This field is not written to the Parcel, so it is lost when a Contacto is copied through
	 * CREATOR.
	 */
	private String ctMiestado;

	public Boolean getSeleccionado()
	{
		return seleccionado;
	}

	public void setSeleccionado(Boolean seleccionado)
	{
		this.seleccionado = seleccionado;
	}

	public Integer getCtFavorito()
	{
		return ctFavorito;
	}

	public void setCtFavorito(Integer ctFavorito)
	{
		this.ctFavorito = ctFavorito;
	}

	public Integer getVersion()
	{
		return version;
	}

	public void setVersion(Integer version)
	{
		this.version = version;
	}

	public Integer getMsjMode()
	{
		return msjMode;
	}

	public void setMsjMode(Integer msjMode)
	{
		this.msjMode = msjMode;
	}

	public Integer getMsjStatus()
	{
		return msjStatus;
	}

	public void setMsjStatus(Integer msjStatus)
	{
		this.msjStatus = msjStatus;
	}

	public Integer getCtLock()
	{
		return ctLock;
	}

	public void setCtLock(Integer ctLock)
	{
		this.ctLock = ctLock;
	}

	public Integer getCtParental()
	{
		return ctParental;
	}

	public void setCtParental(Integer ctParental)
	{
		this.ctParental = ctParental;
	}


	/**
	 * For example, a ctNotifRecepcion of 1 gives true and 2 gives false, while null or 0 returns
	 * Background.v_pref_NotifRecepcion.
	 */
	public Boolean notificarRecepcion()
	{
		if(ctNotifRecepcion==null || NOTIFICAR_DEFECTO.equals(ctNotifRecepcion))
			return Background.v_pref_NotifRecepcion;
		return NOTIFICAR_SI.equals(ctNotifRecepcion);
	}


	public Integer getCtNotifRecepcion()
	{
		return ctNotifRecepcion;
	}

	public void setCtNotifRecepcion(Integer ctNotifRecepcion)
	{
		this.ctNotifRecepcion = ctNotifRecepcion;
	}


	/**
	 * Follows the same rule as notificarRecepcion, falling back to Background.v_pref_NotifLectura.
	 */
	public Boolean notificarLectura()
	{
		if(ctNotifLectura==null || NOTIFICAR_DEFECTO.equals(ctNotifLectura))
			return Background.v_pref_NotifLectura;
		return NOTIFICAR_SI.equals(ctNotifLectura);
	}

	public Integer getCtNotifLectura()
	{
		return ctNotifLectura;
	}

	public void setCtNotifLectura(Integer ctNotifLectura)
	{
		this.ctNotifLectura = ctNotifLectura;
	}

	public byte[] getCtImage()
	{
		return ctImage;
	}

	public void setCtImage(byte[] ctImage)
	{
		this.ctImage = ctImage;
	}

	public String getCtdevicePresence()
	{
		return ctdevicePresence;
	}

	public void setCtdevicePresence(String ctdevicePresence)
	{
		// A null presence is stored as an empty string, so after this setter the field is not
		// null.
		this.ctdevicePresence = ctdevicePresence == null ? "" : ctdevicePresence;
	}

	public String getCtdeviceStatus()
	{
		return ctdeviceStatus;
	}

	public void setCtdeviceStatus(String ctdeviceStatus)
	{
		this.ctdeviceStatus = ctdeviceStatus;
	}

	public Integer getcMsgtype()
	{
		return cMsgtype;
	}

	public void setcAnexoName(String cAnexoName)
	{
		this.cAnexoName = cAnexoName;
	}

	public String getcAnexoName()
	{
		return cAnexoName;
	}

	public void setcPin(String cPin)
	{
		this.cPin = cPin;
	}

	public String getcPin()
	{
		return cPin;
	}

	public void setcMsgtype(Integer cMsgtype)
	{
		this.cMsgtype = cMsgtype;
	}

	public String getDevPrivD()
	{
		return devPrivD;
	}

	public void setDevPrivD(String devPrivD)
	{
		this.devPrivD = devPrivD;
	}

	public Integer getCtPrivate()
	{
		return ctPrivate;
	}

	public void setCtPrivate(Integer ctPrivate)
	{
		this.ctPrivate = ctPrivate;
	}

	public String getCtdevicepkMod()
	{
		return ctdevicepkMod;
	}

	public void setCtdevicepkMod(String ctdevicepkMod)
	{
		this.ctdevicepkMod = ctdevicepkMod;
	}

	public String getCtdevicepkExp()
	{
		return ctdevicepkExp;
	}

	public void setCtdevicepkExp(String ctdevicepkExp)
	{
		this.ctdevicepkExp = ctdevicepkExp;
	}

	public String getCtdeviceid()
	{
		return ctdeviceid;
	}

	public void setCtdeviceid(String ctdeviceid)
	{
		this.ctdeviceid = ctdeviceid;
	}

	public String getCtStatustext()
	{
		return ctStatustext;
	}

	public void setCtStatustext(String ctStatustext)
	{
		this.ctStatustext = ctStatustext;
	}

	public String getcMsgpending()
	{
		return cMsgpending;
	}

	public void setcMsgpending(String cMsgpending)
	{
		this.cMsgpending = cMsgpending;
	}

	public Integer getCtNum()
	{
		return ctNum;
	}

	public void setCtNum(Integer ctNum)
	{
		this.ctNum = ctNum;
	}

	public String getContactId()
	{
		return contactId;
	}

	public void setContactId(String contactId)
	{
		this.contactId = contactId;
	}

	public String getCtNombre()
	{
		return ctNombre;
	}

	public void setCtNombre(String ctNombre)
	{
		this.ctNombre = ctNombre;
	}

	public String getCtMail()
	{
		return ctMail;
	}

	public void setCtMail(String ctMail)
	{
		this.ctMail = ctMail;
	}

	public String getCtTlf()
	{
		// Removes every space and stores the result back in the field; for example, "600 11 22"
		// becomes "6001122". writeToParcel reads the field directly, so the spaces stay in it
		// until this getter has run.
		if (ctTlf != null)
			ctTlf = ctTlf.replaceAll(" ", "");
		return ctTlf;
	}

	public void setCtTlf(String ctTlf)
	{
		this.ctTlf = ctTlf;
	}

	public Integer getCtStatus()
	{
		return ctStatus;
	}

	public void setCtStatus(Integer ctStatus)
	{
		this.ctStatus = ctStatus;
	}

	public Integer getCtdevicetype()
	{
		return ctdevicetype;
	}

	public void setCtdevicetype(Integer ctdevicetype)
	{
		this.ctdevicetype = ctdevicetype;
	}

	/**
	 * Parses a numeric string, so "3" gives DEVICE_TYPE_ANDROID. For null, or text such as "abc",
	 * Integer.valueOf throws and DEVICE_TYPE_UNDEFINED is stored instead.
	 */
	public void setCtdevicetype(String ctdevicetype)
	{
		try
		{
			this.ctdevicetype = Integer.valueOf(ctdevicetype);
		}
		catch (Exception e)
		{
			this.ctdevicetype = DEVICE_TYPE_UNDEFINED;
		}
	}

	public String getcLastMsg()
	{
		return cLastMsg;
	}

	public void setcLastMsg(String cLastMsg)
	{
		this.cLastMsg = cLastMsg;
	}

	public String getcMsgText()
	{
		return cMsgText;
	}

	public void setcMsgText(String cMsgText)
	{
		this.cMsgText = cMsgText;
	}

	
	
	public String getTlfOrMail()
	{
		// Uses the phone unless it is null or empty after space removal, and otherwise the mail.
		// For example, a phone of " " becomes "" and the mail is returned.
		return (getCtTlf() == null || getCtTlf().length() == 0) ? getCtMail() : getCtTlf();
	}
	
	
	

	public Integer getcExtraInfo()
	{
		return cExtraInfo;
	}

	public void setcExtraInfo(Integer cExtraInfo)
	{
		this.cExtraInfo = cExtraInfo;
	}

	


	

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * The write order must match Contacto(Parcel) field for field. writeInt unboxes its argument,
	 * so every Integer written here except version and the notification settings must be non-null,
	 * or parcelling throws.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(ctNum);
		out.writeString(contactId);
		out.writeString(ctNombre);
		out.writeString(ctMail);
		out.writeString(ctTlf);
		out.writeInt(ctStatus);
		out.writeString(ctStatustext);
		out.writeInt(ctPrivate);
		out.writeString(ctdevicePresence);
		out.writeString(ctdeviceStatus);
		out.writeByteArray(ctImage);
		out.writeInt(ctLock);
		out.writeInt(ctParental);
		// A null notification setting is written as NOTIFICAR_DEFECTO, which means the same.
		out.writeInt((ctNotifRecepcion == null) ? NOTIFICAR_DEFECTO : ctNotifRecepcion);
		out.writeInt((ctNotifLectura == null) ? NOTIFICAR_DEFECTO : ctNotifLectura);
		out.writeInt(ctFavorito);
		out.writeInt(msjStatus);
		out.writeInt(msjMode);
		out.writeInt((version == null) ? 0 : version);
		// Written as "true" or "false" and read back with Boolean.valueOf; seleccionado must be
		// non-null at this point.
		out.writeString(seleccionado.toString());
		out.writeString(ctdevicepkMod);
		out.writeString(ctdevicepkExp);
		out.writeString(devPrivD);

		out.writeString(cLastMsg);
		out.writeString(cMsgText);
		out.writeString(cMsgpending);
		out.writeInt(ctdevicetype);
		out.writeString(ctdeviceid);
		out.writeInt(cMsgtype);
		out.writeString(cAnexoName);
		out.writeString(cPin);
		out.writeInt(cExtraInfo);
	}

	/**
	 * Reads in the exact order that writeToParcel writes. Every readInt yields a non-null Integer,
	 * so a null version comes back as 0 and null notification settings come back as
	 * NOTIFICAR_DEFECTO. setCtdevicePresence turns a null presence into an empty string.
	 */
	public Contacto(Parcel in)
	{
		setCtNum(in.readInt());
		setContactId(in.readString());
		setCtNombre(in.readString());
		setCtMail(in.readString());
		setCtTlf(in.readString());
		setCtStatus(in.readInt());
		setCtStatustext(in.readString());
		setCtPrivate(in.readInt());
		setCtdevicePresence(in.readString());
		setCtdeviceStatus(in.readString());
		setCtImage(in.createByteArray());
		setCtLock(in.readInt());
		setCtParental(in.readInt());
		setCtNotifRecepcion(in.readInt());
		setCtNotifLectura(in.readInt());
		setCtFavorito(in.readInt());
		setMsjStatus(in.readInt());
		setMsjMode(in.readInt());
		setVersion(in.readInt());
		// Boolean.valueOf gives true only for "true", ignoring case, so any other text comes back
		// false.
		setSeleccionado(Boolean.valueOf(in.readString()));
		setCtdevicepkMod(in.readString());
		setCtdevicepkExp(in.readString());
		setDevPrivD(in.readString());

		setcLastMsg(in.readString());
		setcMsgText(in.readString());
		setcMsgpending(in.readString());
		// Wrapping the value in Integer selects the Integer overload of setCtdevicetype instead of
		// the String parser.
		setCtdevicetype(Integer.valueOf(in.readInt()));
		setCtdeviceid(in.readString());
		setcMsgtype(in.readInt());
		setcAnexoName(in.readString());
		setcPin(in.readString());
		setcExtraInfo(in.readInt());
	}

	
	
	
	
	/**
	 * Android looks up this static field by the name CREATOR to rebuild a Contacto through the
	 * Parcel constructor, and to size arrays with newArray.
	 */
	public static final Parcelable.Creator<Contacto>	CREATOR	= new Parcelable.Creator<Contacto>()
																{
																	@Override
																	public Contacto createFromParcel(Parcel in)
																	{
																		return new Contacto(in);
																	}

																	@Override
																	public Contacto[] newArray(int size)
																	{
																		return new Contacto[size];
																	}
																};
}
