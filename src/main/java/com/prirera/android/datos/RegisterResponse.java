/*
 * Plain holder for a registration reply: user, device and hid ids, a result code, a state text,
 * image bytes and an RSAKeyValue. It contains no logic of its own.
 */
package com.prirera.android.datos;

public class RegisterResponse {

    /**
     * result is a String, so compare it with these constants using equals, not ==.
     */
    public static final String RESULT_OK = "0";
    public static final String RESULT_lOGIN_EXISTE = "1";

    String usrId;
    String result;
    String deviceId;
    String hid;
    String estado;
    byte [] imagen;
    RSAKeyValue rsaKey;

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes show up here.
     */
    public byte[] getImagen() {
        return imagen;
    }

    public void setImagen(byte[] imagen) {
        this.imagen = imagen;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public RSAKeyValue getRsaKey() {
        return rsaKey;
    }

    public void setRsaKey(RSAKeyValue rsaKey) {
        this.rsaKey = rsaKey;
    }
}
