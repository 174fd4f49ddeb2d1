/*
 * Displays a location, or lets the user send their own. For a given location it only fills the
 * text views. To pick a location it takes the newest last-known fix from the enabled providers and
 * shows the coordinates, with a coordinate string as a provisional address. It then
 * reverse-geocodes on a worker thread and posts the found address back to the UI thread. The
 * fields set here are what onClick returns.
 */
package org.selrivo.baidumap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvorio.sqms.R;

import java.util.List;

/**
 * call_type 0 shows extras strAddress/latitude/longitude as text; call_type 1 shows the last known
 * location and its Send button returns "latitude", "longitude" and "address".
 */
public class LocationActivity extends Activity implements View.OnClickListener
{
	private TextView tvAddress;
	/**
	 * Filled only when picking a location. address starts as the formatted coordinates and may be
	 * replaced by the geocoded line.
	 */
	private String latitude, longitude, address;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.chatbar_location);
		findViewById(R.id.btnBack).setOnClickListener(this);
		View loOption = findViewById(R.id.loOption);
		// Send stays hidden until a fix exists, so it never returns null coordinates; when only
		// displaying, it stays hidden.
		loOption.setVisibility(View.INVISIBLE);
		tvAddress = (TextView) findViewById(R.id.tvLocAddress);
		TextView tvCoord = (TextView) findViewById(R.id.tvLocCoord);

		Intent it = getIntent();
		if (it.getIntExtra("call_type", 0) == 0)
		{
			tvAddress.setText(it.getStringExtra("strAddress"));
			tvCoord.setText(getString(R.string.chatloc_coord, it.getStringExtra("latitude"), it.getStringExtra("longitude")));
			return;
		}

		final Location loc = lastKnownLocation();
		if (loc == null)
		{
			tvAddress.setText(R.string.chatloc_failed);
			return;
		}
		latitude = String.valueOf(loc.getLatitude());
		longitude = String.valueOf(loc.getLongitude());
		address = String.format("%.5f, %.5f", loc.getLatitude(), loc.getLongitude());
		tvCoord.setText(getString(R.string.chatloc_coord, latitude, longitude));
		((TextView) findViewById(R.id.tvRight)).setText(R.string.label_fasong);
		loOption.setVisibility(View.VISIBLE);
		loOption.setOnClickListener(this);
		tvAddress.setText(address);
		// Without a geocoder backend the coordinate text remains the address.
		if (!Geocoder.isPresent())
			return;
		tvAddress.setText(R.string.chatloc_locating);
		// getFromLocation can block on network lookups, so it runs off the main thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String line = null;
				try
				{
					List<Address> list = new Geocoder(LocationActivity.this).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					if (list != null && list.size() > 0)
						line = list.get(0).getAddressLine(0);
				} catch (Exception e)
				{
				}
				final String found = line;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// An empty result or any failure keeps the coordinate fallback.
						if (found != null && found.length() > 0)
							address = found;
						tvAddress.setText(address);
					}
				});
			}
		}).start();
	}

	private Location lastKnownLocation()
	{
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm == null)
			return null;
		// Keeps the fix with the newest getTime across all enabled providers. A provider that
		// throws SecurityException, as happens without location permission, is skipped.
		for (String provider : lm.getProviders(true))
		{
			try
			{
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e)
			{
			}
		}
		return best;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.loOption)
		{
			Intent it = new Intent();
			it.putExtra("latitude", latitude);
			it.putExtra("longitude", longitude);
			it.putExtra("address", address);
			setResult(RESULT_OK, it);
		}
		// Any other click, such as Back, finishes without setting a result, so the caller receives
		// RESULT_CANCELED.
		finish();
	}
}
