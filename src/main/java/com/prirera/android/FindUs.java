/*
 * Shows a contact screen with four tappable rows. Each row's click passes a contact string
 * resource to a WebUtils helper and then closes the screen. The label font is decoded from assets
 * once per process into a static field and applied to the four labels. The action bar shows an up
 * arrow, and tapping it also finishes the activity.
 */
package com.prirera.android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.prirera.android.utils.WebUtils;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class FindUs extends Activity {

	/**
	 * Static, so the decoded font outlives any single screen and is shared by every later instance
	 * in the process.
	 */
	private static Typeface typeAvenirReg = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.findus);

		initActionBar();

		final LinearLayout lPadreFB = (LinearLayout) this.findViewById(R.id.lPadreFB);
		final LinearLayout lPadreTW = (LinearLayout) this.findViewById(R.id.lPadreTW);
		final LinearLayout lPadreInfo = (LinearLayout) this.findViewById(R.id.lPadreInfo);
		final LinearLayout lPadreWeb = (LinearLayout) this.findViewById(R.id.lPadreWeb);

		// Only the first creation decodes the font file from assets. Later creations reuse the
		// cached object.
		if(typeAvenirReg == null) {
			typeAvenirReg = Typeface.createFromAsset(this.getAssets(), "Avenir_Regular.ttf");
		}

		final TextView tPadreFB = (TextView) this.findViewById(R.id.tFB);
		final TextView tPadreTW = (TextView) this.findViewById(R.id.tTW);
		final TextView tPadreInfo = (TextView) this.findViewById(R.id.tInfo);
		final TextView tPadreWeb = (TextView) this.findViewById(R.id.tWeb);

		tPadreFB.setTypeface(typeAvenirReg);
		tPadreTW.setTypeface(typeAvenirReg);
		tPadreInfo.setTypeface(typeAvenirReg);
		tPadreWeb.setTypeface(typeAvenirReg);

		lPadreFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each handler launches the external target first and then calls finish().
				// Returning from the other app or screen therefore lands on whatever was below
				// this screen, not on this one.
				WebUtils.launchFacebookIntent(FindUs.this, getString(R.string.contact_facebook_account));
				finish();
			}
		});

		lPadreTW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebUtils.launchTwitterIntent(FindUs.this, getString(R.string.contact_twitter_account));
				finish();
			}
		});

		lPadreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two contact strings go as the first arguments. The two trailing arguments are
				// passed as empty strings.
				WebUtils.writeEmail(FindUs.this, getString(R.string.contact_email_support),
						getString(R.string.contact_email_support_account), "", "");
				finish();
			}
		});
		lPadreWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebUtils.goToWeb(FindUs.this, getString(R.string.contact_web_account));
				finish();
			}
		});
	}

	/**
	 * Menu ActionBar
	 */
	private void initActionBar() {
		// Hides the indeterminate progress spinner so this static screen never shows loading.
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setTitle(R.string.menu_find_us);
		// A transparent colour is used as the icon so no icon is drawn while the up arrow from
		// setDisplayHomeAsUpEnabled stays visible. Navigation mode 0 is the standard mode, with no
		// tabs or list.
		getSupportActionBar().setIcon(android.R.color.transparent);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setNavigationMode(0);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the up/home item is handled, by closing the screen. Returning false for anything
		// else leaves other items to other handlers.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}

}
