/*
 * Keeps the app's single XMPP connection in PrireRa.connection, with PrireRa.connected and
 * PrireRa.connecting as shared state flags. connectRunable starts a thread that calls startConect,
 * which checks network access and then calls connect to open the socket and log in. setConnection
 * then registers the listeners before the timers and contact jobs start. closeConenction tears the
 * connection down on the main thread and clears the flags. Incoming chat messages pass through the
 * handler to RecibeMensaje, which resolves the sender's contact in the background before
 * Comunes.recibeMensaje receives the message.
 */
package com.prirera.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.prirera.android.Background;
import com.prirera.android.Chat;
import com.prirera.android.Comunes;
import com.prirera.android.PrireRa;
import com.prirera.android.Versionbloqueada;
import com.prirera.android.datos.Contacto;
import com.prirera.android.sync.SyncContacts;
import com.prirera.android.utils.HHTrustManager;
import com.prirera.android.utils.MyLog;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class Connector {

	private final static String TAG = "Connector";
	public final static String ACTION_MENSAJE_RECEIVED = "com.prirera.action.MENSAJE_RECEIVED";
	private static Handler desconexionHandler;

	/**
	 * startConect and connect both take this lock, so only one thread builds or checks the
	 * connection at a time. connect still takes it when called directly.
	 */
	public static Object sincrono = new Object();
	/**
	 * These fields hold the listeners from the latest setConnection call, and each call replaces
	 * them with new instances.
	 */
	public static PacketListener packetlistenerChat = null;
	public static PacketListener packetlistenerError = null;
	public static PacketListener packetlistenerIqError = null;
	public static PacketListener packetlistenerNormal = null;
	public static ConnectionListener conlistener =null;

	static {

		// The default reply timeout is set once, at class load, to 40000 ms (40 s) while
		// SpongyCastle is disabled, and SpongyCastle is then enabled again.
		Comunes.disableSpongyCastleOnLollipop();

		SmackConfiguration.setDefaultPacketReplyTimeout(40000);

		Comunes.enableSpongyCastleOnLollipop();

		// setConnection adds this shared listener to every connection. The close and error
		// callbacks clear both flags so that connectRunable will start a new attempt. The
		// reconnect callbacks close the connection rather than let it reconnect.
		conlistener = new ConnectionListener() {

			@Override
			public void connected(XMPPConnection connection) {
				MyLog.i("ConnectionListener es",
						"XMPP connected Closed");
			}

			@Override
			public void authenticated(XMPPConnection connection) {
				// Authentication counts as activity and refreshes PrireRa's last-activity time.
				PrireRa.updateXMPPLastActivity();
			}


			@Override
			public void connectionClosed() {
				MyLog.i("ConnectionListener es",
						"XMPP Connection Closed");
				PrireRa.connected = false;
				PrireRa.connecting = false;
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				MyLog.i("ConnectionListener es",
						"XMPP Connection Error: " + e.toString());
				PrireRa.connected = false;
				PrireRa.connecting = false;
			}

			@Override
			public void reconnectingIn(int seconds) {
				closeConenction();
				MyLog.i("ConnectionListener es", "XMPP reconecting");
			}

			@Override
			public void reconnectionFailed(Exception e) {
				MyLog.i("ConnectionListener es",
						"XMPP reconedted failed");
				closeConenction();
			}

			@Override
			public void reconnectionSuccessful() {
				PrireRa.connected = true;
				PrireRa.connecting = false;
				MyLog.i("ConnectionListener es", "XMPP reconectado ok");
			}

		};

	}

	/**
	 * Determina si hay acceso a Internet por Wifi o por Datos
	 **/
	private static boolean haveNetworkConnection(Context contexto) {
		// Returns true when any network whose type name is WIFI or MOBILE (case ignored) is
		// connected or still connecting. Other network types never count.
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) contexto
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnectedOrConnecting()) {
					haveConnectedWifi = true;
					MyLog.i("WIFI", "TENEMOS INTERNET");
				}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnectedOrConnecting()) {
					haveConnectedMobile = true;
					MyLog.i("MOBILE", "TENEMOS INTERNET");
				}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Funcion para determina si hay acceso a internet
	 * */
	public static boolean checkInternetConnection(Context contexto) {
		// A null context falls back to the Background service instance. Any exception, such as a
		// null context reaching getSystemService, is logged and reported as no internet (false).
		Boolean internet = false;
		try {
			if (contexto == null) {
				contexto = Background.getInstance();
				MyLog.i("Checking internet",
						"le asigna el contexto del backgroud:"
								+ Background.getInstance());
			}
			internet = haveNetworkConnection(contexto);
		} catch (Exception e) {
			MyLog.printStackTrace(e);
		}
		return internet;
	}

	public static void closeConenction() {
		try {
			// With no connection there is nothing to close, and the flags are left as they are.
			if (PrireRa.connection != null) {
				// The disconnect runs later on the main looper, so this method returns before the
				// connection is closed and before the fields are reset.
				desconexionHandler = new Handler(Looper.getMainLooper()) {

				};
				Runnable desconexion;
				desconexion = new Runnable() {
					@Override
					public void run() {
						try {
							PrireRa.connection.disconnect();
						} catch (Exception e) {
							MyLog.printStackTrace(e);
						} finally {
							// The finally block resets the timestamp, the flags and the connection
							// reference even when disconnect throws, so later checks see a closed
							// state.
							PrireRa.XMPPLastActivity = 0L;
							PrireRa.connected = false;
							PrireRa.connecting = false;
							PrireRa.connection = null;
						}
					}
				};
				desconexionHandler.post(desconexion);
			}
		} catch (Exception e1) {
		}
		MyLog.i("TENGO TODO CERRADO", "en el closeConenction");
	}

	/**
	 * 
	 * @param contexto
	 * @return true si se conecto y false si no lo hizo
	 */
	public static synchronized Boolean startConect(final Context contexto,
			final Handler xHandler) {

		// Returns true at once when already connected. Otherwise it checks the network and
		// connects, and on success it registers the listeners and starts the timers. The contact
		// sync and expansion steps below run whether or not the connection succeeded. Any
		// exception gives false, and the finally block clears connecting on every exit, including
		// the early returns.
		synchronized (sincrono) {
			Boolean intento = false;
			try {

				if (PrireRa.connected) {
					MyLog.i("XMPPManager", "ESTA EN CONECTED Y LOGGED");
					return true;
				}

				MyLog.i("startConect", "CHEQUEO LA CONEXION A INTERNET");

				// Without a network, any leftover connection is closed and false is returned.
				if (!checkInternetConnection(contexto)) {
					MyLog.i("XMPPManager",
							"NO tengo internet en el startXMPP");
					closeConenction();
					return false;
				}

				// Si no esta conectado
				if (!PrireRa.connected) {
					// conectamos el canal
					MyLog.i("startConect", "INICIO CONECT");
					// connect reports failure only through PrireRa.connected and catches its own
					// exceptions, which is why the flag is read again below.
					connect(contexto,xHandler);
					MyLog.i("startConect", "FIN CONECT");
				}

				// si se logro la conexion
				if (PrireRa.connected) {
					// seteamos y empezamos a atender los mensajes
					setConnection(contexto,xHandler);

					// comienza recibir y enviar mensajes
					MyLog.i("Va a llamar a thread", "es " + contexto);
					// The timers and the presence refresh run on the handler's thread, not on this
					// connecting thread.
					xHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Comunes.startTimerSending(contexto,xHandler);
								Comunes.startTimerPendientes(contexto,xHandler);

								// lanzamos el presence
								if (Chat.refrescadorPresencia != null)
									Chat.refrescadorPresencia.run();
							} catch (Exception e) {
								MyLog.printStackTrace(e);
							}
						}
					});
				}

				// SincronizacionInicial defaults to true, so the immediate sync runs only after
				// SincronizacionInicial has been stored as false, and only while SyncContacts is
				// true (its default).
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(contexto);
				// sincronizo los contatos inmediatamente.
				if (prefs.getBoolean("SyncContacts", true)
						&& !prefs.getBoolean("SincronizacionInicial", true)) {
					SyncContacts sync = new SyncContacts();
					sync.syncContactThread(contexto,xHandler);
				}

				// se expanden los contactos nuevos
				if (prefs.getBoolean("ExpandContacts", true)) {
					Comunes.expadNewContacts(contexto,xHandler);
				}

				// se expande el perfil a los contactos
				if (prefs.getBoolean("ExpandPerfil", true)) {
					Comunes.expadPerfil(contexto,xHandler);
				}

				// retornamos si estamos conectados o no.
				MyLog.i("XMPPManager", "CONECTADO: " + PrireRa.connected);

				return PrireRa.connected;

			} catch (Exception e) {
				MyLog.printStackTrace(e);
				PrireRa.connected = false;
				intento = false;

			} finally {
				PrireRa.connecting = false;
			}
			return intento;
		}
	}

	/**
	 * 
	 * Funcion para conectar por XMPP
	 * 
	 * */

	public static void connect(Context contexto,final Handler xHandler) throws XMPPException {
		// Opens a new TCP connection and logs in, and returns at once if already connected.
		// Failures do not propagate: the connection is dropped and connected stays false, so
		// callers must check PrireRa.connected.
		synchronized (sincrono) {
			if (PrireRa.connected) {
				MyLog.i("XMPPManager",
						"Estoy conectado y no hago nada en connect conected "
								+ PrireRa.connected + " y conecting "
								+ PrireRa.connecting);
				return;
			}

			// Last activity is zeroed before the attempt and set again only after a successful
			// login.
			PrireRa.connected = false;
			PrireRa.XMPPLastActivity = 0L;

			try {
				MyLog.i("Conecto", "server= xmpp.messenger.example puerto= 5222");

				// The server host, port 5222 (the standard XMPP client port) and the service
				// domain are fixed here.
				ConnectionConfiguration config = new ConnectionConfiguration(
						"xmpp.messenger.example", 5222, "messenger.example");
				
				// no reintentar
				config.setReconnectionAllowed(false);

				config.setSendPresence(true);
				config.setCompressionEnabled(true);
				// Smack's debugger follows the app's debuggable flag.
				if (PrireRa.isDebuggable) {
					config.setDebuggerEnabled(true);
				} else {
					config.setDebuggerEnabled(false);
				}

				config.setCustomSSLContext(createContextHH());
				// With the ForzarSSL preference on, the connection fails unless TLS is negotiated.
				// Otherwise TLS is used when the server offers it.
				if (Background.v_pref_ForzarSSL) {
					config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				} else {
					config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
				}
				
				// The shared field is set before connect() so that login and the failure handlers
				// below can reach it.
				PrireRa.connection = new XMPPTCPConnection(config);
				PrireRa.connection.connect();

				// se loguea
				MyLog.i("startConect", "INICIO LOGIN");
				login(contexto);
				MyLog.i("startConect", "FIN LOGIN");
				// login catches its own errors and signals success only through PrireRa.connected.
				// A failed login is therefore turned into an exception here so that it reaches the
				// cleanup below.
				if (!PrireRa.connected) throw new Exception("Login fallido");

				PrireRa.connected = true;
				PrireRa.updateXMPPLastActivity();

			} catch (SmackException.ConnectionException e) {
				// Aquí estamos si hay error
				MyLog.e("Error de conexión ",
					"es " + e.getFailedAddresses(), e);
				// Both catch blocks disconnect at once and null the field instead of posting to
				// the main thread. The ConnectionException branch also logs the addresses that
				// failed.
				try {
					if (PrireRa.connection != null) {
						PrireRa.connection.disconnect();
						PrireRa.connection = null;
					}
				} catch (Exception e1) {
					MyLog.printStackTrace(e);
				}
			} catch (Exception e) {
				try {
					if (PrireRa.connection != null) {
						PrireRa.connection.disconnect();
						PrireRa.connection = null;
					}
				} catch (Exception e1) {
					MyLog.printStackTrace(e);
				}

				MyLog.printStackTrace(e);
				PrireRa.connected = false;
			} finally {
				PrireRa.connecting = false;
			}

		}
	}

	/**
	 * Builds a TLS context whose only trust manager is an HHTrustManager. The key managers are
	 * null, so the provider's defaults apply, and a fresh SecureRandom seeds it.
	 */
	public static SSLContext createContextHH() throws KeyStoreException,
			NoSuchAlgorithmException, KeyManagementException {

		TrustManager[] tms = new TrustManager[] { new HHTrustManager() };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tms, new SecureRandom());
		return sslContext;
	}

	private static void login(Context contexto) {
		try {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(contexto);
			// si al usuario se le cambio el ID del equipo
			Boolean cambiadoIDD = prefs.getBoolean("cambiadoIDD", false);
			MyLog.i("cambiadoIDD", " = " + cambiadoIDD);
			// The device ID is updated once. Until cambiadoIDD is stored as true, the server is
			// sent this user's Android ID. If that call fails, the login is abandoned and the
			// connection closed.
			if (!cambiadoIDD) {
				if (JsonServiceAccessor.actualizaIDD(PrireRa.getUsuario(
						contexto).getUsrId(), PrireRa
						.getAndroidId(contexto))) {
					// se guarda en las preferencias
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("cambiadoIDD", true);
					editor.commit();
				} else
					throw new Exception(
							"No he podido actualizar el nuevo ID de dispositivo");
			}

			// The user ID is the login name and the Android ID is the password, matching the ID
			// registered above.
			PrireRa.connection.login(PrireRa.getUsuario(contexto)
					.getUsrId(), PrireRa.getAndroidId(contexto));

			MyLog.i("XMPPManager",
					"Logged in as "
							+ PrireRa.connection.getUser()
							+ " y conectamos con "
							+ PrireRa.getAndroidId(contexto)
							+ " original es "
							+ PrireRa.getUsuario(contexto).getUsrId());

			// Se termino de logear lo cambiamos
			PrireRa.connected = true;
			PrireRa.connecting = false;

		} catch (XMPPException e) {
			// On XMPP errors the connection is closed, and a message naming an authentication or
			// authorization failure opens the Versionbloqueada screen. connected stays false on
			// every failure path.
			closeConenction();
			MyLog.printStackTrace(e);

			if (e.getMessage() != null
					&& (e.getMessage().contains("authentication failed") || e
							.getMessage().contains("Authorization failed") || e.getMessage().contains("not-authorized"))) {
				MyLog.i("La excepcion ", "es" + e.getMessage() + " y "
						+ e.getCause() + " y " + e.getLocalizedMessage());

				Intent intent = new Intent(contexto, Versionbloqueada.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				contexto.startActivity(intent);

			}

		} catch (IllegalStateException illegal) {
			MyLog.printStackTrace(illegal);
			closeConenction();
		} catch (Exception e) {
			MyLog.printStackTrace(e);
			closeConenction();
		}
	}

	/**
	 * Must run after a successful connect, because it dereferences PrireRa.connection. It adds the
	 * shared connection listener and four packet listeners, and each packet listener refreshes
	 * last activity before handling its packet.
	 */
	public static void setConnection(final Context contexto,
			final Handler xHandler) throws Exception  {

		PrireRa.connection.addConnectionListener(conlistener);

		/**
		 * Para mensajes de chat
		 */
		PacketFilter filter = new OrFilter(new MessageTypeFilter(Message.Type.chat), new MessageTypeFilter(Message.Type.groupchat));
		// Chat and groupchat messages that have a body are posted to the handler and then
		// processed by RecibeMensaje on the thread pool. Messages without a body are dropped.
		packetlistenerChat = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				PrireRa.updateXMPPLastActivity();
				final Message message = (Message) packet;

				if (message.getBody() != null) {
					xHandler.post(new Runnable() {
						@Override
						public void run() {
							try {

								// The parameter order (message, context, handler) must match the
								// casts in RecibeMensaje.doInBackground.
								ConcurrentAsyncTask.execute(
										new RecibeMensaje(), message, contexto,xHandler);

							} catch (Exception e) {
								MyLog.printStackTrace(e);
							}
						}
					});
				}
			}
		};

		// Register the listener.
		PrireRa.connection.addPacketListener(packetlistenerChat, filter);

		/**
		 * Para paquetes IQ de tipo error
		 */
		PacketFilter filterIqError = new IQTypeFilter(IQ.Type.ERROR);

		packetlistenerIqError = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				PrireRa.updateXMPPLastActivity();
				MyLog.i(
						"RECIBIDO IQ DE ERRRRRRRRRRRRRRRRRRROOOOOOOOORRRR",
						"es errrrrrrrrrrrrrrrrrrrrrrrror");
				IQ iq = (IQ) packet;
				// An error condition containing not-authorized, in any letter case, opens the
				// Versionbloqueada screen.
				if (iq.getError().getCondition().toLowerCase()
						.contains("not-authorized")) {
					Intent intent = new Intent(contexto, Versionbloqueada.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					contexto.startActivity(intent);
				}

				MyLog.i("ERRRRRRRRRRRROR IQ", "ES "
						+ iq.getError().getCondition());

			}
		};
		PrireRa.connection.addPacketListener(packetlistenerIqError,
				filterIqError);

		/**
		 * Para mensajes de error
		 */
		PacketFilter filterError = new MessageTypeFilter(Message.Type.error);
		packetlistenerError = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				PrireRa.updateXMPPLastActivity();
				MyLog.i(
						"RECIBIDO MENSAJE DE ERRRRRRRRRRRRRRRRRRROOOOOOOOORRRR",
						"es errrrrrrrrrrrrrrrrrrrrrrrror");
				final Message message = (Message) packet;
				if (message.getBody() != null) {

					// An error message with a body restarts the pending and sending timers on the
					// handler's thread.
					xHandler.post(new Runnable() {
						@Override
						public void run() {
							MyLog.i(
									"RECIBIDO MENSAJE DE ERRRRRRRRRRRRRRRRRRROOOOOOOOORRRR",
									"es " + message.getError() + " de  "
											+ message.getFrom());
							Comunes.startTimerPendientes(contexto,xHandler);
							Comunes.startTimerSending(contexto,xHandler);

						}
					});
				}
			}
		};
		PrireRa.connection.addPacketListener(packetlistenerError,
				filterError);

		/**
		 * Para mensajes normales
		 */
		PacketFilter filter1 = new MessageTypeFilter(Message.Type.normal);
		packetlistenerNormal = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {

				MyLog.i("Paquete recibido", "***** Recibido por el Packet filter");

				PrireRa.updateXMPPLastActivity();
				// Normal messages go straight to Comunes.procesaMensajeNormal on the thread that
				// delivered the packet, without going through the handler.
				Comunes.procesaMensajeNormal(packet, contexto,xHandler);
			}
		};
		PrireRa.connection.addPacketListener(packetlistenerNormal, filter1);

	}

	/**
	 * Starts a background connection attempt only when the connection is neither connected nor
	 * connecting. connecting is set inside the new thread, and startConect is synchronized, so
	 * overlapping attempts run one after another and a later one returns early once connected.
	 */
	public static void connectRunable(final Context contexto, final Handler xHandler) {
		MyLog.w("CONNECTRUNABLE", "ENTRO CON connected = "
				+ PrireRa.connected + " connecting = "
				+ PrireRa.connecting + " connection = "
				+ PrireRa.connection);
		PrireRa.checkXMPPLastConnection();
		// Si noestoy conectado y no estoy en proceso de connectar me vuelvo
		// conectar!!
		if (!PrireRa.connected && !PrireRa.connecting) {
			Thread trheadConexion = new Thread() {

				@Override
				public void run() {
					try {
						PrireRa.connecting = true;
						startConect(contexto,xHandler);
					} catch (Exception e) {
						PrireRa.connecting = false;
						MyLog.printStackTrace(e);
					}
				}
			};
			trheadConexion.start();
		}
	}

	/**
	 * Resolves the sender's contact off the UI thread and then delivers the message in
	 * onPostExecute. The fields are filled in doInBackground and read in onPostExecute.
	 */
	private static class RecibeMensaje extends
			AsyncTask<Object, Integer, Contacto> {
		Message message = null;
		Context contexto = null;
		Handler xHandler = null;

		@Override
		protected Contacto doInBackground(Object... msj) {
			Contacto contacto = null;
			try {
				message = (Message) msj[0];
				contexto = (Context) msj[1];
				xHandler = (Handler) msj[2];

				// procesa el mensaje; a room echoes the user's own messages, which are stored already
				String sender = message.getFrom();
				// Compares the resource part of the sender with the user's ID. For a sender of
				// room@host/u1 while the user is u1, null is returned and nothing is delivered. A
				// null v_usuario makes this line throw, and the catch below treats that as not
				// received.
				if (PrireRa.v_usuario.getUsrId().equals(org.jivesoftware.smack.util.StringUtils.parseResource(sender)))
					return null;
				// The part before the first @ is the contact key, so u2@host/res becomes u2. With
				// no @, or with an @ at index 0, the whole sender is used.
				if (sender != null && sender.indexOf("@") > 0)
					sender = sender.substring(0, sender.indexOf("@"));

				contacto = PrireRa.getSqllite().getContacto(sender);

				if (contacto == null) {
					Integer tipoMensaje = null;
					try {
						// A missing or unreadable type property counts as 1, and only type 80 sets
						// isExpansion for the server lookup.
						tipoMensaje = (Integer) JivePropertiesManager
								.getProperty(message, "type");
					} catch (Exception e) {
						tipoMensaje = 1;
					}
					if (tipoMensaje == null)
						tipoMensaje = 1;

					Boolean isExpansion = (80 == tipoMensaje) ? true : false;

					// si el contacto no existe traemos la info
					contacto = JsonServiceAccessor.get_contact_data(
							PrireRa.getUsuario(contexto).getUsrId(),
							sender, contexto, isExpansion);

					// si hay error y el contacto no existe le mandamos el
					// paquete de vuelta con el error para q otro insista.
					if (contacto == null) {
						// An unknown contact is answered with an RCB reply built from the message.
						// Null is still returned, so onPostExecute does not deliver it locally.
						Message respuesta = Comunes.componRespuesta(message,
								"RCB");
						try {
							Comunes.sendPacket(respuesta);
						} catch (Exception e) {
							MyLog.printStackTrace(e);
						}

					}
				}
			} catch (Exception e) {
				MyLog.printStackTrace(e);
				contacto = null;
			}
			return contacto;
		}

		@Override
		protected void onPostExecute(Contacto contacto) {
			if (contacto != null) {
				MyLog.i("Asinc TASK", "MENSAJE RECIBIDO OK ");
				Comunes.recibeMensaje(message, contexto, xHandler,contacto);
			} else
				MyLog.i("Asinc TASK", "MENSAJE NO RECIBIDO ");
		}
	}

}
