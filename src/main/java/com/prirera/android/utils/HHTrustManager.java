package com.prirera.android.utils;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Confianza de la conexion XMPP: los certificados que acepta el sistema y el certificado propio
 * del servidor de mensajeria (messenger.example), que va firmado por si mismo.
 */
public class HHTrustManager implements X509TrustManager {

	private static final String SERVIDOR = "CN=messenger.example";

	private X509TrustManager sistema;

	public HHTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					sistema = (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		sistema.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			sistema.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			X509Certificate propio = chain[0];
			if (chain.length != 1 || !SERVIDOR.equals(propio.getSubjectX500Principal().getName())) {
				throw e;
			}
			propio.checkValidity();
			try {
				propio.verify(propio.getPublicKey());
			} catch (Exception firma) {
				throw new CertificateException(firma);
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return sistema.getAcceptedIssuers();
	}
}
