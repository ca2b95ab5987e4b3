/*
 * Holds the Google Analytics keys as public string constants, grouped by area of the app: welcome,
 * sending, position, configuration and chat. Each constant's value is the same text as its name,
 * so a key seen in reports maps straight back to its constant.
 */
package com.prirera.android.tracker;

/**
 * Clase en donde se definen todos los keys utilizados para trakear con Google
 * Analytics
 */
public class GaTags {
	// Welcome
	public static final String APP_ACCESS = "APP_ACCESS";
	// Send Message
	public static final String SEND_MESSAGE = "SEND_MESSAGE";
	/**
	 * Sending is split by source (camera, gallery, audio, file) and by media type, so each path is
	 * counted apart.
	 */
	public static final String SEND_CAMERA_PHOTO = "SEND_CAMERA_PHOTO";
	public static final String SEND_CAMERA_VIDEO = "SEND_CAMERA_VIDEO";
	public static final String SEND_GALLERY_PHOTO = "SEND_GALLERY_PHOTO";
	public static final String SEND_GALLERY_VIDEO = "SEND_GALLERY_VIDEO";
	public static final String SEND_AUDIO_NOTE = "SEND_AUDIO_NOTE";
	public static final String SEND_FILE = "SEND_FILE";
	public static final String SHARE_FROM_APPS = "SHARE_FROM_APPS";
	// Position
	public static final String POSITION_ALLOWED = "POSITION_ALLOWED";
	/**
	 * Allowed and denied are two separate keys rather than one key with a value.
	 */
	public static final String POSITION_DENIED = "POSITION_DENIED";
	// Config
	public static final String OPEN_CONFIG = "OPEN_CONFIG";
	public static final String SECURE_ZONE_ACTIVATED = "SECURE_ZONE_ACTIVATED";
	public static final String SECURE_ZONE_DESACTIVATED = "SECURE_ZONE_DESACTIVATED";
	public static final String EXTRACT_FILE = "EXTRACT_FILE";
	// Chat
	public static final String OPEN_CHAT = "OPEN_CHAT";
	public static final String SEND_POSITION = "SEND_POSITION";
	public static final String REQUEST_POSITION = "REQUEST_POSITION";
	public static final String OPEN_FILE = "OPEN_FILE";
}
