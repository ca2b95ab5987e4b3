/*
 * Tests every attachment path of the chat screen against a live peer named Bea. The peer's
 * received messages, their type property and their downloaded bytes are compared with the file,
 * photo, recording, card or position that the test fed in. opcion opens the attachment menu and
 * taps an entry. pedido and responde then find and answer the picker or camera request that the
 * chat screen recorded. fichero, azar, foto and video build the inputs in the app's external cache
 * directory, and ConPares resets the device before each test.
 */
package com.prirera.android;

import static com.prirera.android.ChatTest.chatCon;
import static com.prirera.android.ChatTest.par;
import static com.prirera.android.Dispositivo.espera;
import static com.prirera.android.Dispositivo.hasta;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Attachments between the app's user and a peer: each kind sent, uploaded in parts and
 * downloaded by the peer, and one received, downloaded, opened, shared and saved. The pickers and
 * viewers that the app calls are answered with files that the test makes.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AnexosTest extends ConPares {

	/** Taps an entry of the attachment menu. */
	static void opcion(Chat chat, int texto) {
		// Tapping the emoji button opens the option grid, and the 200 ms of main-thread time lets
		// it lay out before its children are read.
		chat.findViewById(R.id.iEmoji).performClick();
		espera(200);
		ViewGroup rejilla = (ViewGroup) chat.findViewById(R.id.gridOptions);
		// Entries are matched by their shown label against the string resource, so the first child
		// whose text equals it is the one tapped.
		for (int i = 0; i < rejilla.getChildCount(); i++) {
			View o = rejilla.getChildAt(i);
			if (((TextView) o.findViewById(R.id.tOptions)).getText().toString().equals(chat.getString(texto))) {
				o.performClick();
				espera(200);
				return;
			}
		}
		// Reached when no label matches, for instance when the grid did not open.
		throw new AssertionError("no option " + chat.getString(texto));
	}

	/** The next activity that the screen asked a result of; those started without one are passed by. */
	static Intent pedido(Activity a) {
		// Gives the click's handlers time to run so that the request is recorded before the queue
		// is read.
		espera(200);
		org.robolectric.shadows.ShadowActivity.IntentForResult p;
		// Each call removes one recorded start, so those skipped here are gone for later calls
		// too.
		while ((p = shadowOf(a).getNextStartedActivityForResult()) != null) {
			// A negative request code marks a start that asked for no result, as Android's
			// startActivity does.
			if (p.requestCode >= 0) {
				return p.intent;
			}
		}
		throw new AssertionError("no activity for a result");
	}

	/** Answers the activity that the screen asked a result of, as the picker or camera would. */
	static Intent responde(Activity a, Intent resultado) {
		// The result is delivered with the request's own intent, so the screen's onActivityResult
		// gets its original request code; the intent is returned so callers can check which
		// component was asked.
		Intent pedido = pedido(a);
		shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, resultado);
		return pedido;
	}

	static File fichero(String nombre, byte[] datos) throws Exception {
		// Any existing file of that name is overwritten by Files.write.
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalCacheDir(), nombre);
		Files.write(f.toPath(), datos);
		return f;
	}

	static byte[] azar(int n) {
		byte[] datos = new byte[n];
		// An unseeded Random gives different bytes each run; tests compare against this same
		// array.
		new Random().nextBytes(datos);
		return datos;
	}

	static int tipo(Message m) {
		// A message without the property makes the unboxing throw NullPointerException rather than
		// fail an assertion.
		return (Integer) JivePropertiesManager.getProperty(m, "type");
	}

	@Test
	public void fileThroughThePickerReachesThePeerWithTheSameBytes() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		opcion(chat, R.string.Archivo);
		// 27,000,001 zero bytes exceed 25 MB both as 25,000,000 and as 26,214,400 bytes, so the
		// size check refuses it.
		responde(chat, new Intent().setData(Uri.fromFile(fichero("copia.zip", new byte[27000001]))));
		// The expected toast text is a literal, so this check depends on the Spanish strings being
		// the ones shown.
		hasta("aviso", () -> "El fichero supera el tamaño máximo (25 MB)".equals(PrimerUsoTest.textoToast()), 5000);

		byte[] datos = azar(123456);
		File f = fichero("informe.pdf", datos);
		opcion(chat, R.string.Archivo);
		Intent pedido = responde(chat, new Intent().setData(Uri.fromFile(f)));
		// The request must have gone to the file picker's activity class, not to some other
		// chooser.
		assertEquals(com.nononsenseapps.filepicker.FilePickerActivity.class.getName(), pedido.getComponent().getClassName());
		hasta("entrega", () -> bea.chats().size() == 1, 20000);
		Message m = bea.chats().get(0);
		assertEquals(50, tipo(m));
		assertEquals("informe.pdf", JivePropertiesManager.getProperty(m, "fileName"));
		// The peer's downloaded copy must match every byte and the length of the random 123,456
		// bytes.
		assertArrayEquals(datos, bea.descarga(m));
	}

	/** The last message row of the chat with an attachment, or null. */
	static View ultimo(Chat chat) {
		// Rows are scanned from the bottom up, and the first one holding an attachment image view
		// is the newest attachment row.
		ViewGroup cuerpo = (ViewGroup) chat.findViewById(R.id.lcontenedor);
		for (int i = cuerpo.getChildCount() - 1; i >= 0; i--) {
			if (cuerpo.getChildAt(i).findViewById(R.id.trimage) != null) {
				return cuerpo.getChildAt(i);
			}
		}
		return null;
	}

	static byte[] contenido(Uri uri) throws Exception {
		// Reads the URI's path as a local file, so it only works for file: URIs.
		return Files.readAllBytes(new File(uri.getPath()).toPath());
	}

	@Test
	public void receivedFileIsDownloadedOpenedSharedAndSaved() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		byte[] datos = azar(54321);
		// The peer sends a message with type 50, a file name and 54,321 random bytes, and the app
		// must receive it as an attachment row.
		bea.envia("RklMRQ==", 50, "nota.txt", datos);
		hasta("recepcion", () -> ultimo(chat) != null, 10000);
		View fila = ultimo(chat);
		assertTrue(fila.findViewById(R.id.descargaPendiente).isShown());
		fila.findViewById(R.id.trimage).performClick();
		// isShown is also false when an ancestor is hidden, so the wait ends once the progress
		// layout is out of sight by any route.
		hasta("descarga", () -> !fila.findViewById(R.id.ldownloading).isShown(), 20000);
		assertTrue(!fila.findViewById(R.id.descargaPendiente).isShown());

		// A second tap, now that the file is local, opens it; pedido finds it only because the
		// viewer is started for a result.
		fila.findViewById(R.id.trimage).performClick();
		espera(1000);
		Intent visor = pedido(chat);
		assertEquals(Intent.ACTION_VIEW, visor.getAction());
		assertArrayEquals(datos, contenido(visor.getData()));

		fila.findViewById(R.id.trimage).performLongClick();
		// The long press shares through a chooser; the wrapped intent in EXTRA_INTENT carries the
		// file as its stream.
		Intent compartir = Dispositivo.iniciado(chat, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(datos, contenido(compartir.getParcelableExtra(Intent.EXTRA_STREAM)));

		File guardado = com.prirera.android.service.HHFileUtil.getFicheroFiles("nota.txt");
		// Removing any earlier copy means the length check below can only pass from a new save.
		guardado.delete();
		ContactosTest.menu(fila.findViewById(R.id.chatline), R.id.oGuardarDocumento);
		// Waiting for the full length keeps the content comparison from reading a half-written
		// file.
		hasta("guardado", () -> guardado.length() == datos.length, 10000);
		assertArrayEquals(datos, Files.readAllBytes(guardado.toPath()));
	}

	/** A photo as a camera saves it: a JPEG of that size, in two colours. */
	static byte[] foto(int ancho, int alto) {
		// Fills the whole bitmap with one colour; the default Paint then draws the top-left
		// quarter in opaque black, e.g. 0 to 1000 by 0 to 750 for a 2000 by 1500 photo.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(ancho, alto, android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		new android.graphics.Canvas(b).drawRect(0, 0, ancho / 2f, alto / 2f, new android.graphics.Paint());
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static int lado(byte[] imagen) {
		// The longest side of the decoded image; bytes that fail to decode give a null bitmap and
		// a NullPointerException.
		android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(imagen, 0, imagen.length);
		return Math.max(b.getWidth(), b.getHeight());
	}

	/** The attachment as the sender keeps it, decrypted with its device key. */
	static byte[] guardado(String msjId) throws Exception {
		// The sender's stored copy, kept under the message id, is run through the app's cipher
		// with its decrypting AES object into a temporary file.
		File claro = File.createTempFile("guardado", ".bin");
		com.prirera.android.cifer.HHCifrador.cifraFichero(PrireRa.v_descifradorAES,
				com.prirera.android.service.HHFileUtil.getFicheroSecure(msjId), claro);
		return Files.readAllBytes(claro.toPath());
	}

	@Test
	public void photoFromGalleryOrCameraIsScaledWithAThumbnailAndUploaded() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		File galeria = fichero("paisaje.jpg", foto(2000, 1500));
		opcion(chat, R.string.Foto);
		Dispositivo.pulsa(chat, R.id.lPhotoGaleria);
		responde(chat, new Intent().setData(Uri.fromFile(galeria)));
		hasta("entrega", () -> bea.chats().size() == 1, 20000);
		Message m = bea.chats().get(0);
		assertEquals(10, tipo(m));
		// The message body is a Base64 thumbnail whose longest side is at most 256 pixels.
		assertTrue(lado(com.prirera.android.cifer.CodificadorBase64.decode(bea.lee(m))) <= 256);
		byte[] recibida = bea.descarga(m);
		// A 2000 by 1500 photo arrives with its longest side at 1024, and it equals the sender's
		// stored copy, so the scaled image is the one uploaded.
		assertEquals(1024, lado(recibida));
		assertArrayEquals(guardado(m.getPacketID()), recibida);

		opcion(chat, R.string.Foto);
		Dispositivo.pulsa(chat, R.id.lPhotoCamara);
		Intent camara = pedido(chat);
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
		// The test writes the photo where EXTRA_OUTPUT points, then answers OK with no data, as a
		// camera that saved to the given URI does.
		Files.write(new File(((Uri) camara.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), foto(800, 600));
		shadowOf(chat).receiveResult(camara, Activity.RESULT_OK, null);
		hasta("entrega", () -> bea.chats().size() == 2, 20000);
		// At 800 pixels the camera photo is under 1024 and arrives at its own size.
		assertEquals(800, lado(bea.descarga(bea.chats().get(1))));
	}

	@Test
	public void voiceNoteIsSentBySlidingLeftAndDroppedBySlidingRight() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		byte[] voz = azar(20000);
		// A long press on send shows the gesture bar; sliding right 200 pixels drops the recording
		// and the footer shows again.
		chat.findViewById(R.id.bsend).performLongClick();
		assertTrue(chat.findViewById(R.id.lgesto).isShown());
		desliza(chat, 200);
		assertTrue(chat.findViewById(R.id.lpie).isShown());

		chat.findViewById(R.id.bsend).performLongClick();
		// What the microphone recorded.
		Files.write(com.prirera.android.service.HHFileUtil.getFicheroTemp("chat_audio.m4a").toPath(), voz);
		desliza(chat, -200);
		hasta("entrega", () -> bea.chats().size() == 1, 20000);
		assertEquals(20, tipo(bea.chats().get(0)));
		assertArrayEquals(voz, bea.descarga(bea.chats().get(0)));
		// After an extra second, still one message: the sent note produced no second delivery.
		espera(1000);
		assertEquals(1, bea.chats().size());
	}

	/** A finger sliding over the recording bar, to the right (positive) or to the left. */
	static void desliza(Chat chat, int dx) {
		View barra = chat.findViewById(R.id.lgesto);
		// Down at x 200, a move halfway and up at 200 + dx, 100 ms apart; with dx -200 the finger
		// goes 200, 100, 0.
		long t = android.os.SystemClock.uptimeMillis();
		barra.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 200, 20, 0));
		barra.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 200 + dx / 2, 20, 0));
		barra.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 200 + dx, 20, 0));
		espera(300);
	}

	@Test
	public void contactCardIsSentAndAReceivedOneCanBeAdded() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		int eva = Agenda.anade("Eva Luna", "600 555 444");
		opcion(chat, R.string.Contacto);
		// The contact is picked by a content URI built from the id that the test address book gave
		// it.
		responde(chat, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + eva)));
		hasta("entrega", () -> bea.chats().size() == 1, 20000);
		assertEquals(30, tipo(bea.chats().get(0)));
		String tarjeta = bea.lee(bea.chats().get(0));
		// The card text is the failure message, so a mismatch shows what was sent.
		assertTrue(tarjeta, tarjeta.contains("FN:Eva Luna") && tarjeta.contains("600 555 444"));

		bea.envia("BEGIN:VCARD\nVERSION:2.1\nFN:Fran Gil\nTEL;CELL:611222333\nEND:VCARD", 30);
		// Waits for an attachment row that also has a sender view, which marks the peer's incoming
		// card.
		hasta("recepcion", () -> ultimo(chat) != null && ultimo(chat).findViewById(R.id.tsender) != null, 10000);
		ultimo(chat).findViewById(R.id.trimage).performClick();
		android.app.Dialog alta = PrimerUsoTest.dialogoCon(R.id.badd);
		// The add dialog shows the name taken from the received card's FN line.
		assertEquals("Fran Gil", ((TextView) alta.findViewById(R.id.tname)).getText().toString());
		alta.findViewById(R.id.badd).performClick();
		// Adding opens the card file for the contacts app, typed as a vCard.
		Intent vcard = Dispositivo.iniciado(chat, Intent.ACTION_VIEW);
		assertEquals("text/x-vcard", vcard.getType());
		assertTrue(new String(contenido(vcard.getData())).contains("FN:Fran Gil"));
	}

	/**
	 * A video as a camera records it: an MP4 with one video track of that many samples (a tenth
	 * of a second each, a key frame every second) of that size.
	 */
	static File video(String nombre, int muestras, int tamano) throws Exception {
		// Every sample wraps this one buffer, so the file holds muestras × tamano bytes of
		// samples: 30 × 20,000 is 600,000, while 300 × 100,000 is 30,000,000, over 25 MB.
		byte[] datos = azar(tamano);
		com.googlecode.mp4parser.authoring.AbstractTrack pista = new com.googlecode.mp4parser.authoring.AbstractTrack("video") {
			final com.googlecode.mp4parser.authoring.TrackMetaData meta = new com.googlecode.mp4parser.authoring.TrackMetaData();
			final com.coremedia.iso.boxes.SampleDescriptionBox descripcion = new com.coremedia.iso.boxes.SampleDescriptionBox();
			{
				com.coremedia.iso.boxes.sampleentry.VisualSampleEntry avc = new com.coremedia.iso.boxes.sampleentry.VisualSampleEntry("avc1");
				avc.setWidth(320);
				avc.setHeight(240);
				avc.setDataReferenceIndex(1);
				avc.setDepth(24);
				avc.setFrameCount(1);
				avc.setHorizresolution(72);
				avc.setVertresolution(72);
				descripcion.addBox(avc);
				// With 1000 ticks per second, each sample duration of 100 is a tenth of a second.
				meta.setTimescale(1000);
				meta.setWidth(320);
				meta.setHeight(240);
			}

			public com.coremedia.iso.boxes.SampleDescriptionBox getSampleDescriptionBox() {
				return descripcion;
			}

			public long[] getSampleDurations() {
				long[] d = new long[muestras];
				java.util.Arrays.fill(d, 100);
				return d;
			}

			@Override
			public long[] getSyncSamples() {
				// (muestras + 9) / 10 rounds up, and sample numbers start at 1: 30 samples give
				// key frames 1, 11 and 21.
				long[] s = new long[(muestras + 9) / 10];
				for (int i = 0; i < s.length; i++) {
					s[i] = i * 10 + 1;
				}
				return s;
			}

			public com.googlecode.mp4parser.authoring.TrackMetaData getTrackMetaData() {
				return meta;
			}

			public String getHandler() {
				return "vide";
			}

			public java.util.List<com.googlecode.mp4parser.authoring.Sample> getSamples() {
				java.util.List<com.googlecode.mp4parser.authoring.Sample> lista = new java.util.ArrayList<>();
				for (int i = 0; i < muestras; i++) {
					// Each wrap gives its own buffer position over the shared bytes, so writing
					// one sample does not exhaust another.
					lista.add(new com.googlecode.mp4parser.authoring.SampleImpl(java.nio.ByteBuffer.wrap(datos)));
				}
				return lista;
			}

			public void close() {
			}
		};
		com.googlecode.mp4parser.authoring.Movie pelicula = new com.googlecode.mp4parser.authoring.Movie();
		pelicula.addTrack(pista);
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalCacheDir(), nombre);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			// Builds the MP4 container and writes it through the file's channel; the try block
			// closes the stream.
			new com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder().build(pelicula).writeContainer(out.getChannel());
		}
		// What the phone's media framework reads of it.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(),
				android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(muestras * 100));
		return f;
	}

	@Test
	public void videoFromCameraIsSentAndOneOver25MBIsTrimmedFirst() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		opcion(chat, R.string.Video);
		Dispositivo.pulsa(chat, R.id.lVideoCamara);
		Intent camara = pedido(chat);
		File grabado = video("grabado.mp4", 30, 20000);
		// The recording is copied to the camera's output path, replacing whatever the app may have
		// created there.
		Files.copy(grabado.toPath(), new File(((Uri) camara.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(chat).receiveResult(camara, Activity.RESULT_OK, null);
		hasta("entrega", () -> bea.chats().size() == 1, 20000);
		assertEquals(60, tipo(bea.chats().get(0)));
		// At 600,000 bytes of samples the recording is under the limit and arrives exactly as
		// recorded.
		assertArrayEquals(Files.readAllBytes(grabado.toPath()), bea.descarga(bea.chats().get(0)));

		File largo = video("largo.mp4", 300, 100000);
		opcion(chat, R.string.Video);
		Dispositivo.pulsa(chat, R.id.lVideoGaleria);
		responde(chat, new Intent().setData(Uri.fromFile(largo)));
		// A picked video over the limit makes the chat screen request the edit screen instead of
		// sending.
		Intent edicion = pedido(chat);
		VideoEditActivity editor = (VideoEditActivity) Dispositivo.lanza(edicion);
		ViewGroup barra = (ViewGroup) editor.findViewById(R.id.video_edit_linearLayoutRangeSeekbar);
		// The last child of the seek bar layout is taken as the range control.
		View rango = barra.getChildAt(barra.getChildCount() - 1);
		long t = android.os.SystemClock.uptimeMillis();
		rango.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 0, 10, 0));
		// Drags the range end from x 0 to 40% of the bar's width.
		rango.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, rango.getWidth() * 0.4f, 10, 0));
		Dispositivo.pulsa(editor, R.id.video_edit_buttonSend);
		hasta("recorte", editor::isFinishing, 60000);
		// The editor's result is handed back to the chat screen here, since lanza does not deliver
		// activity results.
		shadowOf(chat).receiveResult(edicion, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		hasta("entrega", () -> bea.chats().size() == 2, 60000);
		byte[] recortado = bea.descarga(bea.chats().get(1));
		// Under half of the 30,000,000-byte source, so the cut removed most of it.
		assertTrue(recortado.length < largo.length() / 2);
		assertArrayEquals(guardado(bea.chats().get(1).getPacketID()), recortado);

		// The end moved to the video's end keeps the last second, after the last key frame.
		opcion(chat, R.string.Video);
		Dispositivo.pulsa(chat, R.id.lVideoGaleria);
		responde(chat, new Intent().setData(Uri.fromFile(largo)));
		Intent edicionHastaElFinal = pedido(chat);
		VideoEditActivity hastaElFinal = (VideoEditActivity) Dispositivo.lanza(edicionHastaElFinal);
		barra = (ViewGroup) hastaElFinal.findViewById(R.id.video_edit_linearLayoutRangeSeekbar);
		rango = barra.getChildAt(barra.getChildCount() - 1);
		t = android.os.SystemClock.uptimeMillis();
		// Pressed one pixel from the right edge and released at it, so the end stays at the
		// video's end.
		rango.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, rango.getWidth() - 1, 10, 0));
		rango.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, rango.getWidth(), 10, 0));
		Dispositivo.pulsa(hastaElFinal, R.id.video_edit_buttonSend);
		hasta("recorte", hastaElFinal::isFinishing, 60000);
		shadowOf(chat).receiveResult(edicionHastaElFinal, shadowOf(hastaElFinal).getResultCode(), shadowOf(hastaElFinal).getResultIntent());
		hasta("entrega", () -> bea.chats().size() == 3, 60000);
		File ultimo = fichero("final.mp4", bea.descarga(bea.chats().get(2)));
		// More than 240 of the 300 samples means over 24 of the 30 seconds remain, up to and past
		// the last key frame at sample 291.
		assertTrue(com.googlecode.mp4parser.authoring.container.mp4.MovieCreator.build(ultimo.getAbsolutePath()).getTracks().get(0).getSamples().size() > 240);
	}

	/** The phone's GPS gives this fix. */
	static void gps(double latitud, double longitud) {
		android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		// GPS is enabled, then a fix with 5 m accuracy and the current wall and elapsed clocks is
		// given, so it reads as fresh.
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		android.location.Location fijo = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fijo.setLatitude(latitud);
		fijo.setLongitude(longitud);
		fijo.setAccuracy(5);
		fijo.setTime(System.currentTimeMillis());
		fijo.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fijo);
	}

	@Test
	public void myPositionGoesWithTheServiceMapAndOpensAsGeo() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		gps(40.5, -3.25);
		opcion(chat, R.string.Miposicion);
		Intent pedido = pedido(chat);
		Mapafr mapa = (Mapafr) Dispositivo.lanza(pedido);
		// The user looks at another app and comes back to the map.
		Dispositivo.saleYVuelve(300);
		gps(40.5, -3.25);
		espera(500);
		Dispositivo.pulsa(mapa, R.id.benviar);
		// The map's result is handed to the chat screen by hand, as with the video editor.
		shadowOf(chat).receiveResult(pedido, shadowOf(mapa).getResultCode(), shadowOf(mapa).getResultIntent());
		hasta("entrega", () -> bea.chats().size() == 1, 20000);
		assertEquals(40, tipo(bea.chats().get(0)));
		// The body starts with a bar, so the split gives an empty first field before LAT; the
		// seventh field is a Base64 image.
		String[] posicion = bea.lee(bea.chats().get(0)).split("\\|");
		assertEquals(List.of("", "LAT", "40.5", "LNG", "-3.25", "IMAGE"), List.of(posicion).subList(0, 6));
		assertTrue(lado(com.prirera.android.cifer.CodificadorBase64.decode(posicion[6])) > 0);

		ultimo(chat).findViewById(R.id.trimage).performClick();
		// Tapping the position opens a geo URI whose query carries the coordinates and the
		// localized place label.
		assertEquals("geo:0,0?q=40.5,-3.25 (" + chat.getString(R.string.Ubicacion) + ")", Dispositivo.iniciado(chat, Intent.ACTION_VIEW).getDataString());
	}

	@Test
	public void askedPositionIsAnsweredOnlyWhereTheContactMayLocate() throws Exception {
		Par bea = par("Bea");
		Chat chat = chatCon(bea);
		opcion(chat, R.string.Pedirposicion);
		hasta("peticion", () -> bea.chats().size() == 1, 20000);
		assertEquals(90, tipo(bea.chats().get(0)));
		// The peer answers with the request text itself, type 90, as a position request of its
		// own.
		bea.envia(chat.getString(R.string.SolicitudPosicion), 90);
		espera(2000);
		gps(41.25, 2.5);
		espera(3000);
		// Without the contact's permission no reply goes out even with a fix, so the count stays
		// at one.
		assertEquals(1, bea.chats().size());

		chat.getSupportActionBar().getCustomView().findViewById(R.id.layoutCabecera).performClick();
		ContactProfile perfil = Dispositivo.abierta(chat, ContactProfile.class);
		// Toggling the permission and finishing the profile brings the chat back once the wait
		// runs.
		Dispositivo.pulsa(perfil, R.id.lAllowLoc);
		perfil.finish();
		espera(500);
		bea.envia(chat.getString(R.string.SolicitudPosicion), 90);
		espera(2000);
		gps(41.25, 2.5);
		// Now the request is answered with a type 40 position built from the new fix.
		hasta("respuesta", () -> bea.chats().size() == 2, 30000);
		assertEquals(40, tipo(bea.chats().get(1)));
		assertTrue(bea.lee(bea.chats().get(1)).startsWith("|LAT|41.25|LNG|2.5|IMAGE|"));
	}

	@Test
	public void fileSharedFromAnotherAppGoesToTheChosenChat() throws Exception {
		Par bea = par("Bea");
		ContactosTest.conAgenda("Ana", bea);
		File foto = fichero("compartida.jpg", foto(640, 480));
		// The list screen is launched as the target of an image share from another app.
		Chatlist lista = (Chatlist) Dispositivo.lanza(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(foto)));
		Dispositivo.pulsa(lista, R.id.chatlist_contacts_clickable_view);
		ContactosTest.fila(ContactosTest.pagina(lista, com.prirera.android.fragment.FragmentContactos.class), "Bea").performClick();
		bea.conecta();
		Dispositivo.abierta(lista, Chat.class);
		hasta("entrega", () -> bea.chats().size() == 1, 20000);
		assertEquals(10, tipo(bea.chats().get(0)));
		// At 640 pixels the shared photo is under 1024 and arrives unscaled.
		assertEquals(640, lado(bea.descarga(bea.chats().get(0))));
	}
}
