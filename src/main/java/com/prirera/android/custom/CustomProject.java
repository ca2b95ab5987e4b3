/*
 * Maps the current project to Android resource ids for themes and icons. Each getter compares the
 * static PROJECT with PROJECT_HUSHHUSH and returns the matching R id on a match, or 0 for any
 * other value. CustomDialog and CustomStrings test PROJECT the same way.
 */
package com.prirera.android.custom;

import com.prirera.android.R;

public abstract class CustomProject
{
	static final int	PROJECT_HUSHHUSH	= 1;

	/**
	 * This field is package-visible and not final, so code in this package can switch the project.
	 * Every getter reads it on each call instead of caching the result.
	 */
	static int			PROJECT				= PROJECT_HUSHHUSH;

	public static int getIdDialogTheme()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.style.Holo_Theme_Dialog;
		else
			return 0;
	}

	public static int getIdAlertDialogTheme()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.style.Holo_Theme_Dialog_Alert;
		else
			return 0;
	}

	public static int getIdProjectTheme()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.style.hhadark;
		else
			return 0;
	}

	public static int getIdIconLauncher()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.drawable.icon;
		else
			return 0;
	}

	public static int getIdIconActionbar()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.drawable.icon_actionbar;
		else
			return 0;
	}

	public static int getIdIconNotify()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.drawable.icon_notify;
		else
			return 0;
	}

	public static int getIdIconSend()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.drawable.icn_send_message;
		else
			return 0;
	}

	public static int getIdIconVoice()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.drawable.icn_send_voice;
		else
			return 0;
	}

	public static int getIdDrawableArrowLeft()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.drawable.arrowleft;
		else
			return 0;
	}

	public static int getIdDrawableArrowRight()
	{
		if (PROJECT == PROJECT_HUSHHUSH)
			return R.drawable.arrowright;
		else
			return 0;
	}

}
