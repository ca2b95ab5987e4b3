/*
 * Screen where the user picks their current position to send. Each fix from the system location
 * manager is passed to the map's location layer, the camera is centred on it and a marker is
 * placed there. When the send button is pressed, the last latitude and longitude are returned as
 * string extras "Lat" and "Lng". The activity is the map's LocationSource, so fixes reach the map
 * and the fields only while the map has activated it. Updates are registered in cargagps and
 * removed in onStop, and if GPS is off the user is offered the location settings or leaves.
 */
package com.prirera.android;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.holoeverywhere.app.Activity;

public class Mapafr extends Activity implements LocationListener, LocationSource, SensorEventListener {

	private GoogleMap mMap;
	private LocationManager locationManager;
	private LocationSource.OnLocationChangedListener mListener; 
	private LinearLayout lenviar;
	private LinearLayout lesperando;
	/**
	 * Last accepted fix, 0 until one arrives.
	 */
	private double latitude=0;
	private double longitude=0;

    static final int REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Comunes.disableSpongyCastleOnLollipop();
		setContentView(R.layout.mapa_fr);
        Comunes.enableSpongyCastleOnLollipop();

		lenviar=(LinearLayout) findViewById(R.id.lenviar);
        lesperando=(LinearLayout) findViewById(R.id.lesperando);

        // Until the first fix the waiting panel shows and the send panel stays hidden, so the
        // default 0,0 cannot be sent.
        lesperando.setVisibility(View.VISIBLE);
        lenviar.setVisibility(View.GONE);
		Button benviar=(Button) findViewById(R.id.benviar);
		benviar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent resultData=new Intent();
				resultData.putExtra("Lat", String.valueOf(latitude));
				resultData.putExtra("Lng", String.valueOf(longitude));
				setResult(RESULT_OK, resultData);
				finish();
			}
		});
		initActionBar();
		cargagps();
		configMap();
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(getString(R.string.Enviarubicacion));
		getSupportActionBar().setLogo(R.color.transparente);
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		configMap();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Looks for the map in three steps: the fragment with the layout id, then one tagged "frmapa",
	 * then a new fragment added in a transaction. A found map gets this activity as its location
	 * source with the my-location layer on. When mMap is already set nothing happens, so the calls
	 * from onResume and from each fix cost little.
	 */
	private void configMap() {

		FragmentManager frmgr = getSupportFragmentManager();
		// Comprueba si tiene algun mapa
		if (mMap == null) {
			mMap = ((SupportMapFragment) frmgr.findFragmentById(R.id.mapafr)).getMap();
			if (mMap == null) {
				
				// busca uno con tag
				SupportMapFragment smf = ((SupportMapFragment) frmgr
						.findFragmentByTag("frmapa"));
				mMap=  smf.getMap();
				if (mMap == null) {
					GoogleMapOptions gmo = new GoogleMapOptions();
					gmo.zoomControlsEnabled(false).rotateGesturesEnabled(false);
					SupportMapFragment mapFragment = SupportMapFragment.newInstance(gmo);

					FragmentTransaction ft = frmgr.beginTransaction();
					ft.add(R.id.mapafr, mapFragment);
					ft.commit();
					
					mMap= mapFragment.getMap();

					
				}
			}
						
			if (mMap != null) {

				mMap.setLocationSource(this);
				mMap.setMyLocationEnabled(true);

			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The updates removed in onStop are requested again.
		cargagps();
	}

	@Override
	protected void onStop() {
		// Updates are removed while the screen is stopped, and onRestart requests them again.
		locationManager.removeUpdates(this);
		super.onStop();

	}

	/**
	 * A disabled GPS only triggers the dialog; registration goes on anyway. The best enabled
	 * provider that is low-power and free of cost is picked once for fine and once for coarse
	 * accuracy.
	 */
	private void cargagps() {
		String bestprovidercoarse = null;
		String bestproviderfine = null;
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			MensajeSinGps();
		} // if gps is disabled

		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// proveedor de precision fina
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		bestproviderfine = locationManager.getBestProvider(criteria, true);
		// proveedor de precision aproximada
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		bestprovidercoarse = locationManager.getBestProvider(criteria, true);

		// Coarse provider: at least 2000 ms and 2 m between updates. Fine provider: 5000 ms and 2
		// m. A null provider is skipped.
		if (bestprovidercoarse!=null) 
		{
			locationManager.requestLocationUpdates(bestprovidercoarse, 2*1000, 2, this);
		}
		if (bestproviderfine!=null) 
		{
			locationManager.requestLocationUpdates(bestproviderfine, 5*1000, 2, this);

		}


	}

	@Override
	public void onLocationChanged(Location location) {


		// Fixes are ignored until the map has activated this source, and latitude and longitude
		// keep their last value meanwhile.
		if (mListener != null) {
			mListener.onLocationChanged(location);

			latitude = location.getLatitude();
			longitude = location.getLongitude();
			LatLng myPosition=new LatLng(latitude, longitude);
				
			// The camera targets the fix at zoom 17, facing north with no tilt.
			CameraPosition newCameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(17).bearing(0).tilt(0)
					.build();

			configMap();
			if (mMap != null) {

				// The map is cleared first, so only one marker, at the newest fix, is shown.
				mMap.clear();

				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
				mMap.addMarker(new MarkerOptions().position(myPosition));

			}


			// The first accepted fix swaps the waiting panel for the send panel.
			lesperando.setVisibility(View.GONE);
            lenviar.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// implementing the listener

	}

	@Override
	public void onProviderEnabled(String provider) {
		// implementing the listener

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * The map calls this when its location layer starts. onLocationChanged forwards fixes to the
	 * given listener, and deactivate clears it.
	 */
	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		mListener = onLocationChangedListener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Non-cancelable dialog. Yes opens the system location settings for a result under
	 * REQUEST_CODE, and no closes the screen.
	 */
	private void MensajeSinGps() {
		final MyAlertDialog myAlertDialog = new MyAlertDialog(Mapafr.this);
		myAlertDialog.setMessage(R.string.Sugpsestadesactivado);
		myAlertDialog.setCancelable(false);

		myAlertDialog.setRightButton(getResources().getString(R.string.SI), new View.OnClickListener() {
			public void onClick(View v) {
				myAlertDialog.cancel();
				// ACTIVA GPS				
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});

		myAlertDialog.setLeftButton(getResources().getString(R.string.NO), new View.OnClickListener() {
			public void onClick(View v) {
				myAlertDialog.cancel();
				finish();

			}
		});
		myAlertDialog.show();


	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Only a cancelled result is handled. When the allowed-providers setting reads
            // non-null, updates are registered again through cargagps; otherwise the screen
            // closes.
            if (resultCode == RESULT_CANCELED) {
                String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                if (locationProviders != null) {
                    cargagps();
                } else {
                    finish();
                }
            }
        }
    }
    
}
