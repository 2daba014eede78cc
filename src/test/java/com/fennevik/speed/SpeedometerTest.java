/*
 * Robolectric tests that drive the app as a user would, launching the manifest's launcher activity
 * through Start, feeding fixes through the shadow LocationManager and sending hand-built
 * "RefreshData" broadcasts. They check the screens' texts, the needle angle and the dial drawable.
 * They share two stores: the app's private "PREF_SpeedoMeter_HD" file and the default preferences
 * that hold the display settings. Broadcasts arrive on the main looper, so each test idles it
 * before reading a screen.
 */
package com.fennevik.speed;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennevik.speed.data.ConstantData;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds TotalDistance, as a string, and isBlueTheme, as the tests read and seed them.
	 */
	private final SharedPreferences pref = app.getSharedPreferences("PREF_SpeedoMeter_HD", Context.MODE_PRIVATE);
	/**
	 * Holds the speed, altitude, maxSpeed and font choices, each stored as the string "1" or "2".
	 */
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

	/** The analog screen, noting the layout it picks. */
	public static class Sized extends SpeedViewerActivity_Analog {
		/**
		 * Last layout id passed to setContentView, so the test can compare it with the expected
		 * resource.
		 */
		int layout;

		@Override
		public void setContentView(int layoutResID) {
			layout = layoutResID;
			super.setContentView(layoutResID);
		}
	}

	/**
	 * Both providers start enabled; gpsOffPromptsForLocationSettings turns GPS back off after this
	 * has run.
	 */
	@Before
	public void providersOn() {
		shadowOf(Start.locationManager()).setProviderEnabled(GPS_PROVIDER, true);
		shadowOf(Start.locationManager()).setProviderEnabled(NETWORK_PROVIDER, true);
	}

	@Test
	public void launcherPicksLayoutByDisplaySizeAndStartsLocationService() {
		assertEquals(SpeedViewerActivity_Analog.class.getName(), app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		// The loop overwrites these public statics, so the real values are saved here and restored
		// in finally for later tests in the same JVM.
		int width = ConstantData.width, height = ConstantData.height;
		assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, width);
		assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels, height);
		// Rows are width, height and expected layout: 480×800 gives analog, 600×1024 analog_big,
		// 480×854 analog_small.
		int[][] sizes = { { 480, 800, R.layout.analog }, { 600, 1024, R.layout.analog_big },
				{ 480, 854, R.layout.analog_small } };
		try {
			for (int[] size : sizes) {
				ConstantData.width = size[0];
				ConstantData.height = size[1];
				assertEquals(size[2], Robolectric.buildActivity(Sized.class).setup().get().layout);
				// Each launch starts LocationService once, and getNextStartedService consumes one
				// start per pass.
				assertEquals(LocationService.class.getName(),
						shadowOf(app).getNextStartedService().getComponent().getClassName());
			}
		} finally {
			ConstantData.width = width;
			ConstantData.height = height;
		}
	}

	@Test
	public void gpsOffPromptsForLocationSettings() throws Exception {
		shadowOf(Start.locationManager()).setProviderEnabled(GPS_PROVIDER, false);
		Start.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Attention!", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The click handlers run through the main looper, so it is drained before checking the
		// dialog.
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The neutral button dismissed the dialog, so it is shown again before the positive button
		// can be clicked.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void fixesFromBothProvidersAddUpAndAreBroadcast() {
		ServiceController<LocationService> service =
				Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		Start.fix(GPS_PROVIDER, 59.9139, 10.7522, 0, 12);
		// The first fix produces no broadcast and stores no TotalDistance.
		assertTrue(refreshes().isEmpty());
		assertNull(pref.getString("TotalDistance", null));
		Start.fix(GPS_PROVIDER, 59.9229, 10.7522, 10, 15);
		// This network fix at -20 m is broadcast with altitude 20, as the check on the second
		// broadcast shows.
		Start.fix(NETWORK_PROVIDER, 59.9229, 10.7522, 0, -20);
		Start.fix(GPS_PROVIDER, 59.9319, 10.7522, 20, 30);
		List<Intent> sent = refreshes();
		assertEquals(3, sent.size());
		assertEquals(20, sent.get(1).getDoubleExtra("ALTITUDE", 0), 0);
		Intent last = sent.get(2);
		assertEquals(20, last.getFloatExtra("SPEED", 0), 0);
		assertEquals(20, last.getFloatExtra("MAXSPEED", 0), 0);
		// the network fix did not move, so only the 10 m/s fix is averaged so far
		assertEquals(36, last.getFloatExtra("AVERAGE_KM", 0), 0.01);
		assertEquals(22.32, last.getFloatExtra("AVERAGE_MPH", 0), 0.01);
		assertEquals(30, last.getDoubleExtra("ALTITUDE", 0), 0);
		double km = last.getDoubleExtra("DISTANCE_KM", 0);
		// Each GPS move is 0.009° of latitude, about 1 km, so two moves give roughly 2.0 km.
		assertEquals(2.0, km, 0.01);
		assertEquals(km, Double.parseDouble(pref.getString("TotalDistance", null)), 1e-9);
		// once stopped, the service no longer listens to either provider
		service.destroy();
		Start.fix(GPS_PROVIDER, 59.9409, 10.7522, 30, 40);
		Start.fix(NETWORK_PROVIDER, 59.9499, 10.7522, 30, 40);
		assertEquals(3, refreshes().size());
	}

	@Test
	public void visibleScreenShowsEachRefresh() throws Exception {
		Activity screen = Start.launch().get();
		app.sendBroadcast(refresh(10, 1234.56));
		idle();
		// 10 m/s gives 36.00 km/h, MAXSPEED 20 m/s gives 72.00, the average 30 passes through
		// unchanged, and 1234.56 km fills the five wheels as 12345, one decimal place included.
		assertEquals("speed 36.00 kmph, avg 30.00, max 72.00, altitude 100.00 m, odometer 12345",
				Start.readings(screen));
		// The needle ends at the km/h reading, 36.
		assertEquals(36, needle(screen), 0.01);
		app.sendBroadcast(refresh(10, 56.7));
		idle();
		// 56.7 km is zero-padded to 00567.
		assertTrue(Start.readings(screen).endsWith("odometer 00567"));
	}

	@Test
	public void resumeAppliesDisplaySettings() throws Exception {
		settings.edit().putString("speed", "2").putString("altitude", "2").putString("maxSpeed", "2")
				.putString("font", "1").commit();
		// A TotalDistance of "NaN" shows as odometer 00000.
		pref.edit().putBoolean("isBlueTheme", false).putString("TotalDistance", "NaN").commit();
		ActivityController<? extends Activity> analog = Start.launch();
		Activity screen = analog.get();
		assertEquals("speed 0.00 mph, avg 0.00, max 0.00, altitude 0.00 ft, odometer 00000",
				Start.readings(screen));
		assertEquals(R.drawable.meter_mph_max_300_, dial(screen));
		TextView speed = (TextView) screen.findViewById(R.id.txtSpeed);
		// A fresh TextView carries the default typeface, so font "1" leaves the speed text
		// unchanged.
		Typeface normal = new TextView(screen).getTypeface();
		assertEquals(normal, speed.getTypeface());
		app.sendBroadcast(refresh(10, 1.0));
		idle();
		// In mph, 36 × 0.62 = 22.32, 72 × 0.62 = 44.64, the average comes from AVERAGE_MPH 24, and
		// 100 m gives 328.08 ft.
		assertEquals("speed 22.32 mph, avg 24.00, max 44.64, altitude 328.08 ft, odometer 00010",
				Start.readings(screen));
		// On this dial the needle ends at half the mph reading, 22.32 / 2 = 11.16.
		assertEquals(11.16, needle(screen), 0.01);

		settings.edit().putString("font", "2").putString("maxSpeed", "1").commit();
		// Pausing and then resuming makes the screen reread the font and dial settings.
		analog.pause().resume();
		assertNotEquals(normal, speed.getTypeface());
		assertEquals(R.drawable.meter_mph_digital_, dial(screen));
	}

	@Test
	public void pauseReleasesWakeLockAndStopsReadings() throws Exception {
		ActivityController<? extends Activity> screen = Start.launch();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		screen.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		app.sendBroadcast(refresh(10, 5.0));
		idle();
		// A broadcast sent while paused does not reach the screen, so the speed stays at zero.
		assertTrue(Start.readings(screen.get()).startsWith("speed 0.00 kmph"));
	}

	@Test
	public void settingsIconOpensSettingsWhoseChoiceShowsOnResume() throws Exception {
		ActivityController<? extends Activity> analog = Start.launch();
		analog.get().findViewById(R.id.imgSettings).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		// Paused first, as the real lifecycle would be while the settings screen is on top.
		analog.pause();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		assertEquals(5, screen.getPreferenceScreen().getPreferenceCount());
		((ListPreference) screen.findPreference("speed")).setValue("2");
		analog.resume();
		assertTrue(Start.readings(analog.get()).startsWith("speed 0.00 mph"));
	}

	@Test
	public void themeBlocksStoreTheThemeAndTheDialFollows() throws Exception {
		ActivityController<? extends Activity> analog = Start.launch().pause();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// getView inflates the theme preference's row, so its red block's click handler can run
		// without a real list.
		screen.findPreference("theme").getView(null, screen.getListView())
				.findViewById(R.id.linearRedTheme).performClick();
		assertFalse(pref.getBoolean("isBlueTheme", true));
		assertEquals(app.getString(R.string.theme_changed_successfully), ShadowToast.getTextOfLatestToast());
		analog.resume();
		// With the red theme and the default settings, the dial becomes meter_kph_digital_.
		assertEquals(R.drawable.meter_kph_digital_, dial(analog.get()));
	}

	@Test
	public void digitalIconOpensDigitalSpeed() throws Exception {
		Start.launch().get().findViewById(R.id.imgDigital).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		ActivityController<SpeedViewerActivity_Digital> digital = Robolectric
				.buildActivity(SpeedViewerActivity_Digital.class, next).setup();
		// The digital screen is resumed, so its receiver takes this broadcast.
		app.sendBroadcast(refresh(10, 1.0));
		idle();
		TextView speed = (TextView) digital.get().findViewById(R.id.txtDigitalSpeed);
		assertEquals("36.00 kmph", speed.getText().toString());
		settings.edit().putString("speed", "2").commit();
		// The stored 10 m/s is redrawn in mph after the unit changes, with no new broadcast.
		digital.pause().resume();
		assertEquals("22.32 mph", speed.getText().toString());
	}

	/**
	 * Extra types match how they are read: floats for SPEED, the averages and MAXSPEED, doubles
	 * for DISTANCE_KM and ALTITUDE. A mismatched type would read back as the default.
	 */
	private static Intent refresh(float speed, double km) {
		return new Intent("RefreshData").putExtra("SPEED", speed).putExtra("AVERAGE_KM", 30f)
				.putExtra("AVERAGE_MPH", 24f).putExtra("MAXSPEED", 20f).putExtra("DISTANCE_KM", km)
				.putExtra("ALTITUDE", 100.0);
	}

	private List<Intent> refreshes() {
		// The shadow records every broadcast since the test began, so the counts are cumulative.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "RefreshData".equals(i.getAction())).collect(Collectors.toList());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getCreatedFromResId gives the resource id the drawable was loaded from.
	 */
	private static int dial(Activity screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.imgCircle)).getDrawable()).getCreatedFromResId();
	}

	/** The angle the needle's last rotation ends at. */
	private static float needle(Activity screen) throws Exception {
		// mToDegrees is private, so it is read by reflection; if the needle has no animation,
		// getAnimation returns null and getFloat throws.
		Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
		to.setAccessible(true);
		return to.getFloat(screen.findViewById(R.id.imgNiddle).getAnimation());
	}
}
