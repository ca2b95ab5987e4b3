/*
 * Plain holder for a user's account data: login, password, phone, mail, push id, key parts as
 * strings, photo bytes, PIN and a private flag. It has only accessors and a toString that returns
 * the login.
 */
package com.prirera.android.datos;

public class Usuario {

    String usrId;
    String usrLogin;
    /**
     * Stored exactly as set. Nothing in this class transforms the value.
     */
    String usrPass;
    String usrTlf;
    String usrMail;
    String tlfPref;
    String pushId;
    /**
     * The key parts are kept as strings. Any conversion to numbers or key objects happens outside
     * this class.
     */
    String devPrivMod;
    String devPrivExp;
    String devPrivD;
    String devPrivKey;
    String usrMiestado;
    byte[] usrFoto;
    String usrPin;
    /**
     * There is no default, so this flag reads as null until it is set.
     */
    Integer usrPrivate;

    public Integer getUsrPrivate() {
        return usrPrivate;
    }

    public void setUsrPrivate(Integer usrPrivate) {
        this.usrPrivate = usrPrivate;
    }

    public String getUsrPin() {
        return usrPin;
    }

    public void setUsrPin(String usrPin) {
        this.usrPin = usrPin;
    }

    public String getUsrMiestado() {
        return usrMiestado;
    }

    public void setUsrMiestado(String usrMiestado) {
        this.usrMiestado = usrMiestado;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getUsrFoto() {
        return usrFoto;
    }

    public void setUsrFoto(byte[] usrFoto) {
        this.usrFoto = usrFoto;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getUsrLogin() {
        return usrLogin;
    }

    public void setUsrLogin(String usrLogin) {
        this.usrLogin = usrLogin;
    }

    /**
     * Makes a user print as its login, for example in string concatenation. It returns null when
     * no login is set.
     */
    public String toString() {
        return usrLogin;
    }

    public String getUsrPass() {
        return usrPass;
    }

    public void setUsrPass(String usrPass) {
        this.usrPass = usrPass;
    }

    public String getUsrTlf() {
        return usrTlf;
    }

    public void setUsrTlf(String usrTlf) {
        this.usrTlf = usrTlf;
    }

    public String getUsrMail() {
        return usrMail;
    }

    public void setUsrMail(String usrMail) {
        this.usrMail = usrMail;
    }

    public String getTlfPref() {
        return tlfPref;
    }

    public void setTlfPref(String tlfPref) {
        this.tlfPref = tlfPref;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getDevPrivMod() {
        return devPrivMod;
    }

    public void setDevPrivMod(String devPrivMod) {
        this.devPrivMod = devPrivMod;
    }

    public String getDevPrivExp() {
        return devPrivExp;
    }

    public void setDevPrivExp(String devPrivExp) {
        this.devPrivExp = devPrivExp;
    }

    public String getDevPrivD() {
        return devPrivD;
    }

    public void setDevPrivD(String devPrivD) {
        this.devPrivD = devPrivD;
    }

    public String getDevPrivKey() {
        return devPrivKey;
    }

    public void setDevPrivKey(String devPrivKey) {
        this.devPrivKey = devPrivKey;
    }
}
