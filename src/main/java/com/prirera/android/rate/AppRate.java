/*
 * Decides when to ask for a store rating, keeping its state in private SharedPreferences. monitor
 * counts each launch and stores the install time the first time it runs, and
 * showRateDialogIfMeetsConditions compares those values with the configured thresholds. The
 * dialog's buttons either opt out for good or store a remind time that pushes the next prompt
 * back.
 */
package com.prirera.android.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.prirera.android.R;

/**
 * Peticion de valoracion en la tienda: se muestra pasados unos dias desde la instalacion y un
 * numero de arranques, y de nuevo pasado el recordatorio si el usuario lo pide mas tarde.
 */
public class AppRate {

	private static final String PREFS = "com.prirera.android.rate";
	private static final String INSTALL_DATE = "install_date";
	private static final String LAUNCH_TIMES = "launch_times";
	private static final String REMIND_DATE = "remind_date";
	private static final String OPT_OUT = "opt_out";
	/**
	 * The value is a long, so products such as installDays * DIA are computed in long and do not
	 * overflow int; 10 days gives 864000000 ms.
	 */
	private static final long DIA = 24L * 60 * 60 * 1000;

	private static AppRate singleton;

	private final Context context;
	private int installDays = 10;
	private int launchTimes = 10;
	private int remindInterval = 1;
	private boolean showNeutralButton = true;
	private boolean debug = false;

	private AppRate(Context context) {
		// Only the application context is kept, so the shared instance does not hold on to the
		// activity that created it.
		this.context = context.getApplicationContext();
	}

	public static AppRate with(Context context) {
		// Only the first call builds the instance, and later contexts are ignored. Every setter
		// changes this one shared object.
		if (singleton == null) {
			singleton = new AppRate(context);
		}
		return singleton;
	}

	public AppRate setInstallDays(int installDays) {
		this.installDays = installDays;
		return this;
	}

	public AppRate setLaunchTimes(int launchTimes) {
		this.launchTimes = launchTimes;
		return this;
	}

	public AppRate setRemindInterval(int remindInterval) {
		this.remindInterval = remindInterval;
		return this;
	}

	public AppRate setShowNeutralButton(boolean showNeutralButton) {
		this.showNeutralButton = showNeutralButton;
		return this;
	}

	public AppRate setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	/** Cuenta un arranque; la primera vez guarda la fecha de instalacion. */
	public void monitor() {
		SharedPreferences prefs = prefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// A value of 0 means no install date has been stored, so the date is written once and
		// never moved.
		if (prefs.getLong(INSTALL_DATE, 0) == 0) {
			editor.putLong(INSTALL_DATE, System.currentTimeMillis());
		}
		// The single commit writes both the install date, when it is new, and the incremented
		// launch count.
		editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).commit();
	}

	public static boolean showRateDialogIfMeetsConditions(Activity activity) {
		AppRate rate = with(activity);
		// With debug set, every condition is skipped and the dialog always shows.
		boolean mostrar = rate.debug || rate.shouldShowRateDialog();
		if (mostrar) {
			rate.showRateDialog(activity);
		}
		return mostrar;
	}

	private boolean shouldShowRateDialog() {
		SharedPreferences prefs = prefs(context);
		long ahora = System.currentTimeMillis();
		// Missing install date defaults to now, which gives 0 elapsed days, so the check fails
		// unless installDays is 0 or less. A missing remind date defaults to 0 and passes. With
		// the defaults, 12 launches, 11 days since install and no reminder show the dialog, and 9
		// launches do not.
		return !prefs.getBoolean(OPT_OUT, false)
				&& prefs.getInt(LAUNCH_TIMES, 0) >= launchTimes
				&& ahora - prefs.getLong(INSTALL_DATE, ahora) >= installDays * DIA
				&& ahora - prefs.getLong(REMIND_DATE, 0) >= remindInterval * DIA;
	}

	private void showRateDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.rate_dialog_title)
				.setMessage(R.string.rate_dialog_message)
				.setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The market: link is tried first, and when no app handles it the web
						// store page is opened instead.
						Uri tienda = Uri.parse("market://details?id=" + activity.getPackageName());
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, tienda));
						} catch (ActivityNotFoundException e) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
						}
						// After the store is opened, the opt-out flag stops any further prompt.
						prefs(activity).edit().putBoolean(OPT_OUT, true).commit();
					}
				})
				.setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining sets the same permanent opt-out as rating.
						prefs(activity).edit().putBoolean(OPT_OUT, true).commit();
					}
				});
		if (showNeutralButton) {
			builder.setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Later stores the current time, so the prompt waits at least remindInterval
					// days before it can show again.
					prefs(activity).edit().putLong(REMIND_DATE, System.currentTimeMillis()).commit();
				}
			});
		}
		builder.show();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
