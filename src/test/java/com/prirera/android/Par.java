package com.prirera.android;

import android.content.Context;

import com.prirera.android.datos.RegisterResponse;
import com.prirera.android.service.JsonServiceAccessor;

import org.robolectric.RuntimeEnvironment;

/**
 * Another user of the service for the tests, registered by phone and verified with the logged
 * code through the app's own JsonServiceAccessor.
 */
public class Par {

	final String nombre;
	final String telefono;
	final String id;
	final String pin;
	final RegisterResponse claves;

	Par(String nombre) throws Exception {
		this.nombre = nombre;
		Context ctx = RuntimeEnvironment.getApplication();
		telefono = "+34" + PrimerUsoTest.telefonoNuevo();
		id = JsonServiceAccessor.doRegisterSecure(nombre, "1111", telefono, "", "+34", "es", 0, ctx).getUsrId();
		claves = JsonServiceAccessor.doVerifySercure(id, Dispositivo.codigoDe(id), telefono, "", ctx);
		pin = claves.getHid();
	}
}
