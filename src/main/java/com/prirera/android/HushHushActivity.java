package com.prirera.android;

import android.content.Context;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.holoeverywhere.app.Activity;

/**
 * Actividad base de las pantallas con fragmentos intercambiables y teclado en pantalla.
 */
public class HushHushActivity extends Activity {

	/**
	 * Pone el fragmento en el contenedor; se llama tambien desde tareas diferidas, por eso una
	 * pantalla ya cerrada no pone ninguno.
	 */
	public void replaceFragment(Fragment fragment, int containerId) {
		if (isFinishing()) return;
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
	}

	public void hideKeyBoard(EditText editText) {
		hideKeyBoard(editText.getWindowToken());
	}

	public void hideKeyBoard(IBinder windowToken) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
	}

	public void showKeyBoard(EditText editText) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
