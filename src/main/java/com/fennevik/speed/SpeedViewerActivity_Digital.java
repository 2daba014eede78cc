/*
 * Shows the live speed as text in a seven-segment font, redrawn from "RefreshData" broadcasts
 * whose SPEED extra is in metres per second. onResume registers the receiver, rereads the unit
 * from the "speed" setting and redraws from the last speed kept. Each broadcast stores its speed
 * and redraws, and onPause unregisters, so nothing is shown while paused.
 */
package com.fennevik.speed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class SpeedViewerActivity_Digital extends Activity {
	private static final String RefreshData = "RefreshData";
	private TextView txtDigitalSpeed;
	/**
	 * 1 shows km/h and any other value mph; it is reread from the settings on each resume.
	 */
	private int currentUnit = 1;
	/**
	 * Last received speed in m/s; it outlives a pause, so a resume after a unit change redraws it
	 * in the new unit.
	 */
	private float speed_meter = 0;
	private DataUpdateReceiver dataUpdateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.digital);

		txtDigitalSpeed = (TextView) findViewById(R.id.txtDigitalSpeed);
		txtDigitalSpeed.setTypeface(Typeface.createFromAsset(getAssets(),
				"font/Ni7seg.ttf"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on every resume and unregistered in onPause, as on the analog screen.
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		registerReceiver(dataUpdateReceiver, new IntentFilter(RefreshData));

		// An unset value falls back to "1"; a stored value that is not an integer makes parseInt
		// throw.
		currentUnit = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(this).getString("speed", "1"));
		setValues();
	}

	private void setValues() {
		// The service sends metres per second, converted as on the analog screen.
		float speed_km = (float) (speed_meter * 3.6);
		if (currentUnit == 1) {
			txtDigitalSpeed.setText(String.format("%.2f kmph", speed_km));
		} else {
			// For example, 10 m/s gives 36 km/h here and 36 × 0.62 = 22.32 mph.
			txtDigitalSpeed.setText(String.format("%.2f mph", (float) (speed_km * 0.62)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);
	}

	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			speed_meter = intent.getFloatExtra("SPEED", 0);
			setValues();
		}
	}
}
