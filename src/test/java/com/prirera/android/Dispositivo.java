package com.prirera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device for the tests and the start: it runs the activities and services that the app starts,
 * as Android would, and lets time pass on the main thread while the background work goes on.
 */
public class Dispositivo {

	public static final String LOG_SERVICIO = System.getenv().getOrDefault("PRIRERA_RUN", "/tmp/prirera-stubs") + "/service.log";

	private static Map<Field, Object> inicial;
	/** What PrireRa.onCreate sets, before each test. */
	private static final List<String> APLICACION = List.of("instance", "v_sqllite", "android_id", "isDebuggable");

	/**
	 * A new process for each test, as after Android kills the app: the static fields of the app's
	 * classes get back the values they had before the first test, emptied where they are
	 * collections; the XMPP connection and the timers of the last test are closed.
	 */
	public static void reinicia() throws Exception {
		if (PrireRa.connection != null) {
			PrireRa.connection.disconnect();
		}
		// The permissions of the manifest are granted at install, as for an app that targets API 22.
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		// The device's networks carry their type's name, as on a phone.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo red : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(red, "mTypeName", red.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		pantallas.clear();
		detenidas.clear();
		// Framework drawables named by class are loaded through the system class loader, which under
		// Robolectric isn't the one of the framework classes: the spinner of progress bars is given
		// the framework's own class, as on a phone.
		String escala = "com.android.internal.graphics.drawable.AnimationScaleListDrawable";
		ReflectionHelpers.<Map<String, Object>>getStaticField(Class.forName("android.graphics.drawable.DrawableInflater"), "CONSTRUCTOR_MAP")
				.put(escala, Class.forName(escala).getConstructor());
		Agenda.contactos.clear();
		Robolectric.setupContentProvider(Agenda.class, "com.android.contacts");
		Robolectric.setupContentProvider(Medios.class, "media");
		if (inicial == null) {
			inicial = new HashMap<>();
			Path raiz = Paths.get("target/classes");
			try (Stream<Path> clases = Files.walk(raiz.resolve("com/prirera/android"))) {
				for (Path c : (Iterable<Path>) clases::iterator) {
					String nombre = raiz.relativize(c).toString();
					if (nombre.endsWith(".class") && !nombre.contains("$") && !nombre.contains("/R.class")) {
						for (Field f : Class.forName(nombre.replace('/', '.').replace(".class", "")).getDeclaredFields()) {
							if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
									&& !(f.getDeclaringClass() == PrireRa.class && APLICACION.contains(f.getName()))) {
								f.setAccessible(true);
								inicial.put(f, f.get(null));
							}
						}
					}
				}
			}
		}
		for (Map.Entry<Field, Object> e : inicial.entrySet()) {
			Object actual = e.getKey().get(null);
			if (actual instanceof Timer) {
				((Timer) actual).cancel();
			}
			if (e.getValue() instanceof Map) {
				((Map<?, ?>) e.getValue()).clear();
			} else if (e.getValue() instanceof Collection) {
				((Collection<?>) e.getValue()).clear();
			}
			e.getKey().set(null, e.getValue());
		}
	}

	/**
	 * The activities of the task, the one in front last: espera draws their frames; the one below
	 * a new activity is stopped, and started again when those above it finish and are destroyed.
	 */
	private static final List<ActivityController<? extends Activity>> pantallas = new java.util.ArrayList<>();
	private static final java.util.Set<ActivityController<? extends Activity>> detenidas = new java.util.HashSet<>();
	/** The activities started and not yet followed, when espera last looked. */
	private static int iniciadas;

	private static int iniciadas() {
		Object instrumentacion = org.robolectric.shadow.api.Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
		return ReflectionHelpers.<List<?>>getField(instrumentacion, "startedActivities").size();
	}

	/** Runs the main thread for that many milliseconds of clock, letting background threads work. */
	public static void espera(long ms) {
		long fin = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fin) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			arrancaServicios();
			for (ActivityController<? extends Activity> c : new java.util.ArrayList<>(pantallas)) {
				if (c.get().isFinishing()) {
					boolean delante = c == pantallas.get(pantallas.size() - 1);
					destruye(c);
					ActivityController<? extends Activity> debajo = pantallas.isEmpty() ? null : pantallas.get(pantallas.size() - 1);
					// One that started another on its way out leaves that one in front.
					if (delante && debajo != null && iniciadas() <= iniciadas && detenidas.remove(debajo)) {
						debajo.restart().resume();
					}
				}
			}
			iniciadas = iniciadas();
			for (ActivityController<? extends Activity> c : pantallas) {
				Activity a = c.get();
				// A frame, as the screen draws it: views that animate while drawn (the drawer) move on.
				View decor = a.getWindow().getDecorView();
				if (decor.getWidth() > 0) {
					decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
							android.graphics.Bitmap.Config.ARGB_8888)));
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the main thread until the condition holds, failing after the timeout. */
	public static void hasta(String que, BooleanSupplier condicion, long timeoutMs) {
		long fin = System.currentTimeMillis() + timeoutMs;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("timeout waiting for " + que);
			}
			espera(100);
		}
	}

	/** Creates and starts the services that the app started. */
	public static void arrancaServicios() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			try {
				Class<? extends Service> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(clase, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts an activity of the app from its intent and brings it to the front. */
	public static Activity lanza(Intent intent) {
		ComponentName componente = intent.getComponent() != null ? intent.getComponent()
				: intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		try {
			Class<? extends Activity> clase = Class.forName(componente.getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = pantallas.size() - 1; i >= 0; i--) {
					ActivityController<? extends Activity> c = pantallas.get(i);
					if (c.get().getClass() == clase && !c.get().isFinishing()) {
						// Those above it go; a single-top one gets the intent, else it is created again.
						while (pantallas.size() > i + 1) {
							destruye(pantallas.get(pantallas.size() - 1));
						}
						if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
							destruye(c);
							break;
						}
						if (detenidas.remove(c)) {
							c.restart();
						}
						c.newIntent(intent).resume();
						espera(100);
						return c.get();
					}
				}
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				// The task is emptied: every screen in it goes.
				while (!pantallas.isEmpty()) {
					destruye(pantallas.get(pantallas.size() - 1));
				}
			}
			ActivityController<? extends Activity> delante = pantallas.isEmpty() ? null : pantallas.get(pantallas.size() - 1);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && delante != null && delante.get().getClass() == clase
					&& !delante.get().isFinishing() && RuntimeEnvironment.getApplication().getPackageManager()
					.getActivityInfo(componente, 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
				// An intent that joins the app's task goes to a single-top screen in front of it.
				delante.pause().newIntent(intent).resume();
				espera(100);
				return delante.get();
			}
			if (delante != null && !delante.get().isFinishing() && detenidas.add(delante)) {
				delante.pause().stop();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(clase, intent).setup();
			pantallas.add(c);
			espera(100);
			return c.get();
		} catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Takes the activity out of the task and destroys it, stopping it first if it runs. */
	private static void destruye(ActivityController<? extends Activity> c) {
		pantallas.remove(c);
		(detenidas.remove(c) ? c : c.pause().stop()).destroy();
	}

	/** The activity in front, or null when the app shows none. */
	public static Activity delante() {
		return pantallas.isEmpty() ? null : pantallas.get(pantallas.size() - 1).get();
	}

	/** The user leaves the app from the screen in front and comes back to it after that many milliseconds. */
	public static void saleYVuelve(long ms) {
		ActivityController<? extends Activity> delante = pantallas.get(pantallas.size() - 1);
		delante.pause().stop();
		detenidas.add(delante);
		espera(ms);
		// One that finished meanwhile is gone; the one below it shows.
		if (detenidas.remove(delante)) {
			delante.restart().resume();
		}
		espera(100);
	}

	/** The activity that this one started last, running, or null. */
	public static Activity siguiente(Activity desde) {
		Intent intent = shadowOf(desde).getNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : lanza(intent);
	}

	/** The activity of that class that this one started last, running; the ones started before it are passed by. */
	public static <T extends Activity> T abierta(Activity desde, Class<T> clase) {
		espera(300);
		for (Intent i = shadowOf(desde).getNextStartedActivity(); i != null; i = shadowOf(desde).getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) {
				return clase.cast(lanza(i));
			}
		}
		throw new AssertionError(clase.getSimpleName() + " was not started");
	}

	/** The intent with this action that the activity started next; the ones started before it are passed by. */
	public static Intent iniciado(Activity desde, String accion) {
		espera(300);
		for (Intent i = shadowOf(desde).getNextStartedActivity(); i != null; i = shadowOf(desde).getNextStartedActivity()) {
			if (accion.equals(i.getAction())) {
				return i;
			}
		}
		throw new AssertionError(accion + " was not started");
	}

	/** Follows the activities started from this one until one starts no other. */
	public static Activity sigue(Activity desde) {
		Activity actual = desde;
		for (Activity otra = siguiente(actual); otra != null; otra = siguiente(actual)) {
			actual = otra;
		}
		return actual;
	}

	public static void pulsa(Activity a, int id) {
		View v = a.findViewById(id);
		if (!v.isEnabled() || !v.isShown()) {
			throw new AssertionError(a.getResources().getResourceEntryName(id) + " can't be pressed");
		}
		if (!v.performClick()) {
			throw new AssertionError("nothing listens on " + a.getResources().getResourceEntryName(id));
		}
		espera(100);
	}

	public static void escribe(Activity a, int id, String texto) {
		((TextView) a.findViewById(id)).setText(texto);
		espera(50);
	}

	/** The text that the user sees in the view tree, a line per view. */
	public static String textoVisible(View v) {
		StringBuilder sb = new StringBuilder();
		textoVisible(v, sb);
		return sb.toString();
	}

	private static void textoVisible(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE || (v.getParent() instanceof android.widget.ViewFlipper
				&& ((android.widget.ViewFlipper) v.getParent()).getCurrentView() != v)) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				textoVisible(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	public static String logServicio() {
		try {
			return new String(Files.readAllBytes(Paths.get(LOG_SERVICIO)));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last verification code that the JSON service logged for this user. */
	public static String codigoDe(String usuarioId) throws Exception {
		List<String> lineas = Files.readAllLines(Paths.get(LOG_SERVICIO));
		Pattern p = Pattern.compile("CODIGO " + usuarioId + " \\S+ HushHush_Activation_Code:(\\d+)");
		String codigo = null;
		for (String l : lineas) {
			Matcher m = p.matcher(l);
			if (m.find()) {
				codigo = m.group(1);
			}
		}
		return codigo;
	}

	/**
	 * The phone's media store, as far as the app reaches it: Android hands a camera's file:// output
	 * to its scanner, whose address for it is the file itself here.
	 */
	public static class Medios extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String metodo, String arg, android.os.Bundle extras) {
			android.os.Bundle salida = new android.os.Bundle();
			salida.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
			return salida;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
