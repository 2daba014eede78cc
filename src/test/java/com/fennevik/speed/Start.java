package com.fennevik.speed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the app on Robolectric as on a phone: launches the manifest's launcher activity and the
 * service it starts, feeds the GPS provider the fixes in the file given as -Dfixes (latitude,
 * longitude, speed in m/s, altitude in m a line) and prints what the screen shows after each.
 * Not part of the default test run: mvn test -Dtest=Start -Dfixes=stubs/fixes.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity screen = launch().get();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
			String[] f = line.split(",");
			if (f.length < 4)
				continue;
			fix(LocationManager.GPS_PROVIDER, Double.parseDouble(f[0]), Double.parseDouble(f[1]),
					Float.parseFloat(f[2]), Double.parseDouble(f[3]));
			System.out.println(line.trim() + " -> " + readings(screen));
		}
	}

	/** Launches the manifest's launcher activity and lets the service it starts run. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
		return screen;
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** One fix from a provider, a second after the last, delivered with its broadcast. */
	static void fix(String provider, double latitude, double longitude, float speed, double altitude) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Location loc = new Location(provider);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setSpeed(speed);
		loc.setAltitude(altitude);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The analog screen's speed, average, max and altitude texts and its five odometer wheels. */
	static String readings(Activity screen) {
		String wheels = "";
		for (int id : new int[] { R.id.switcherDistance1, R.id.switcherDistance2, R.id.switcherDistance3,
				R.id.switcherDistance4, R.id.switcherDistance5 })
			// Robolectric's ViewAnimator shadow keeps its own displayed index, so TextSwitcher.setText
			// always writes the wheel's digit into the second child.
			wheels += ((TextView) ((TextSwitcher) screen.findViewById(id)).getChildAt(1)).getText();
		return "speed " + text(screen, R.id.txtSpeed) + ", avg " + text(screen, R.id.txtAvgSpeed)
				+ ", max " + text(screen, R.id.txtMaxSpeed) + ", altitude " + text(screen, R.id.txtAltitude)
				+ ", odometer " + wheels;
	}

	private static CharSequence text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
