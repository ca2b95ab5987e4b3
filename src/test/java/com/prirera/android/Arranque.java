package com.prirera.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app as Android runs it, from the launcher's intent, following the
 * activities it starts; prints the screen it reaches and saves it to target/arranque.png. It is
 * run by name, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arranca() throws Exception {
		Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity pantalla = Dispositivo.sigue(Dispositivo.lanza(lanzador));
		Dispositivo.espera(4000);
		View decor = pantalla.getWindow().getDecorView();
		System.out.println("== " + pantalla.getClass().getSimpleName() + "\n" + Dispositivo.textoVisible(decor));
		Bitmap imagen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(imagen));
		try (FileOutputStream out = new FileOutputStream("target/arranque.png")) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
