/*
 * Returns the app_name string resource for PROJECT_HUSHHUSH, and an empty string for any other
 * project.
 */
package com.prirera.android.custom;

import android.content.Context;

import com.prirera.android.R;

public abstract class CustomStrings
{
	public static String getAppName(Context context)
	{
		if (CustomProject.PROJECT == CustomProject.PROJECT_HUSHHUSH)
			return context.getString(R.string.app_name);

		return "";
	}

}
