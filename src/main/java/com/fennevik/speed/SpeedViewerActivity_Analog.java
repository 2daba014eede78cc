/*
 * Drives an analog speedometer screen that starts LocationService and then redraws a rotating
 * needle, the speed, average, maximum and altitude labels, and a five-wheel odometer each time a
 * "RefreshData" broadcast arrives. onCreate picks a layout by screen size, wires the views, ads
 * and navigation, and warns when the GPS provider is off. onResume reads the preferences and
 * stored total distance, picks the dial image and typefaces, registers the receiver and takes a
 * full wake lock, all of which onPause releases. The receiver turns the broadcast extras into km/h
 * and mph fields shared with setValues, which formats them and animates the needle from the last
 * stored angle to the new one.
 */
package com.fennevik.speed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fennevik.speed.data.ConstantData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SpeedViewerActivity_Analog extends Activity {
	/**
	 * Broadcast action string; used both for the receiver's IntentFilter and for the action check
	 * inside onReceive, so the two always agree.
	 */
	private static final String RefreshData = "RefreshData";
	private TextView txtAltitude, txtSpeed, txtAvgSpeed, txtMaxSpeed;
	private TextView txtMax, txtAvg;
	/* New Animation */
	private RotateAnimation rAnim;
	/**
	 * Preference codes: currentUnit 1 means km/h and any other value mph, altitudeUnit 1 means
	 * metres and any other value feet, fontType 1 means the normal typeface and any other value
	 * the digital one.
	 */
	private int currentUnit = 1, altitudeUnit = 1, fontType = 2;
	/**
	 * Latest speed in both units, written by the receiver and read by setValues.
	 */
	private float speed_km = 0, speed_miles = 0;
	private double altitudeMeter = 0;

	private float avg_km = 0, avg_miles = 0;
	/**
	 * Odometer value in km, loaded from preferences in onResume and then overwritten by each
	 * broadcast, rounded to two decimals.
	 */
	private double totalDistance = 0;

	private TextSwitcher switcherDistance1, switcherDistance2,
			switcherDistance3, switcherDistance4, switcherDistance5;
	private TextView txtDistance1, txtDistance2, txtDistance3, txtDistance4,
			txtDistance5;

	/* Speedo Meter Image */
	private ImageView imgNiddle, imgCircle;

	private float maxSpeed_km = 0, maxSpeed_miles = 0;
	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * Last needle angle in degrees for each unit, already halved when maxSpeedLimit is 2, so the
	 * next RotateAnimation starts where the previous one ended.
	 */
	private float newValue = 0, oldValueKM = 0, oldValueMILES = 0;
	/**
	 * normalFace is the layout's own typeface, taken from txtAvgSpeed before any override;
	 * digitalFace is loaded from the bundled seven-segment font asset.
	 */
	private Typeface normalFace, digitalFace;
	/**
	 * Stays false if isProviderEnabled throws, which makes the enable-location dialog appear.
	 */
	private boolean gps_enabled = false;
	private LocationManager locManager;

	/**
	 * sharedPreference is the app's private "PREF_SpeedoMeter_HD" file (total distance, theme); sp
	 * is the default preference file holding the settings screen values as strings.
	 */
	private SharedPreferences sharedPreference, sp;

	// keeps the screen on while the app is running
	private PowerManager.WakeLock wakeLock;

	private PowerManager pm;

	/**
	 * Digits last shown on each odometer wheel; setValues compares against them so a wheel's slide
	 * animation plays only when its digit changes. They start at "0" to match the text each
	 * switcher view is created with.
	 */
	private String preDist1 = "0";
	private String preDist2 = "0";
	private String preDist3 = "0";
	private String preDist4 = "0";
	private String preDist5 = "0";
	/**
	 * 1 selects the standard dial; any other value selects the higher-range dial, and 2 also
	 * halves the needle angle.
	 */
	private int maxSpeedLimit = 1;
	private InterstitialAd interstitial;

	/**
	 * Builds the screen once: the layout variant, ads, the five odometer switchers, click
	 * handlers, the location service start and the GPS check; nothing is drawn from data until
	 * onResume calls setValues.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Exactly 480x800 gets the default layout, any wider screen the big one, and everything
		// else (including 480 wide at other heights) the small one.
		if (ConstantData.width == 480 && ConstantData.height == 800) {
			setContentView(R.layout.analog);
		} else if (ConstantData.width > 480) {
			setContentView(R.layout.analog_big);
		} else {
			setContentView(R.layout.analog_small);
		}

		sharedPreference = getSharedPreferences("PREF_SpeedoMeter_HD",
				Context.MODE_PRIVATE);

		// admob
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Create an ad.
		interstitial = new InterstitialAd(SpeedViewerActivity_Analog.this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create ad request.
		AdRequest adRequestAds = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequestAds);

		// Set the AdListener.
		interstitial.setAdListener(new AdListener() {
			// Shows the full-screen ad as soon as it finishes loading, so it appears over the
			// speedometer without any user action.
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				interstitial.show();
			}
		});

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		imgCircle = (ImageView) findViewById(R.id.imgCircle);

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		txtAvgSpeed = (TextView) findViewById(R.id.txtAvgSpeed);

		// Must run before any setTypeface call, otherwise the original layout face would be lost
		// and fontType 1 could not restore it.
		normalFace = txtAvgSpeed.getTypeface();
		digitalFace = Typeface.createFromAsset(getAssets(),
				"font/Ni7seg.ttf");

		txtAltitude = (TextView) findViewById(R.id.txtAltitude);
		txtSpeed = (TextView) findViewById(R.id.txtSpeed);
		txtMaxSpeed = (TextView) findViewById(R.id.txtMaxSpeed);
		txtMax = (TextView) findViewById(R.id.txtMax);
		txtAvg = (TextView) findViewById(R.id.txtAvg);

		switcherDistance1 = (TextSwitcher) findViewById(R.id.switcherDistance1);
		switcherDistance2 = (TextSwitcher) findViewById(R.id.switcherDistance2);
		switcherDistance3 = (TextSwitcher) findViewById(R.id.switcherDistance3);
		switcherDistance4 = (TextSwitcher) findViewById(R.id.switcherDistance4);
		switcherDistance5 = (TextSwitcher) findViewById(R.id.switcherDistance5);

		// Shared by all ten odometer text views: wrap width and full height, centred horizontally
		// inside each switcher.
		final FrameLayout.LayoutParams lpChild = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		lpChild.gravity = Gravity.CENTER_HORIZONTAL;

		// A TextSwitcher calls makeView twice, once for each child it flips between, so
		// txtDistance1 ends up pointing at the second child; onResume therefore styles both
		// children through getChildAt(0) and getChildAt(1). The same holds for the four switchers
		// below.
		switcherDistance1.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {

				txtDistance1 = new TextView(SpeedViewerActivity_Analog.this);

				txtDistance1.setLayoutParams(lpChild);

				txtDistance1.setGravity(Gravity.CENTER);

				txtDistance1.setText("0");

				// Screens wider than 480 use the large text appearance; the black colour is set
				// afterwards because setTextAppearance would otherwise replace it.
				if (ConstantData.width > 480) {
					txtDistance1.setTextAppearance(
							SpeedViewerActivity_Analog.this,
							android.R.style.TextAppearance_Large);
				}

				txtDistance1.setTextColor(getResources()
						.getColor(R.color.black));

				return txtDistance1;
			}
		});

		switcherDistance2.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {

				txtDistance2 = new TextView(SpeedViewerActivity_Analog.this);

				txtDistance2.setLayoutParams(lpChild);

				txtDistance2.setGravity(Gravity.CENTER);

				txtDistance2.setText("0");

				if (ConstantData.width > 480) {
					txtDistance2.setTextAppearance(
							SpeedViewerActivity_Analog.this,
							android.R.style.TextAppearance_Large);
				}

				txtDistance2.setTextColor(getResources()
						.getColor(R.color.black));

				return txtDistance2;
			}
		});

		switcherDistance3.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {

				txtDistance3 = new TextView(SpeedViewerActivity_Analog.this);

				txtDistance3.setLayoutParams(lpChild);

				txtDistance3.setGravity(Gravity.CENTER);

				txtDistance3.setText("0");

				if (ConstantData.width > 480) {
					txtDistance3.setTextAppearance(
							SpeedViewerActivity_Analog.this,
							android.R.style.TextAppearance_Large);
				}

				txtDistance3.setTextColor(getResources()
						.getColor(R.color.black));

				return txtDistance3;
			}
		});

		switcherDistance4.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {

				txtDistance4 = new TextView(SpeedViewerActivity_Analog.this);

				txtDistance4.setLayoutParams(lpChild);

				txtDistance4.setGravity(Gravity.CENTER);

				txtDistance4.setText("0");

				if (ConstantData.width > 480) {
					txtDistance4.setTextAppearance(
							SpeedViewerActivity_Analog.this,
							android.R.style.TextAppearance_Large);
				}

				txtDistance4.setTextColor(getResources()
						.getColor(R.color.black));

				return txtDistance4;
			}
		});

		switcherDistance5.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {

				txtDistance5 = new TextView(SpeedViewerActivity_Analog.this);

				txtDistance5.setLayoutParams(lpChild);

				txtDistance5.setGravity(Gravity.CENTER);

				txtDistance5.setText("0");

				if (ConstantData.width > 480) {
					txtDistance5.setTextAppearance(
							SpeedViewerActivity_Analog.this,
							android.R.style.TextAppearance_Large);
				}

				txtDistance5.setTextColor(getResources()
						.getColor(R.color.black));

				return txtDistance5;
			}
		});

		// One pair of slide animations is shared by all five wheels, so a changed digit slides in
		// from the top and the old one slides out.
		final Animation inTop = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_top);
		final Animation outTop = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_top);

		switcherDistance1.setInAnimation(inTop);
		switcherDistance1.setOutAnimation(outTop);

		switcherDistance2.setInAnimation(inTop);
		switcherDistance2.setOutAnimation(outTop);

		switcherDistance3.setInAnimation(inTop);
		switcherDistance3.setOutAnimation(outTop);

		switcherDistance4.setInAnimation(inTop);
		switcherDistance4.setOutAnimation(outTop);

		switcherDistance5.setInAnimation(inTop);
		switcherDistance5.setOutAnimation(outTop);

		imgNiddle = (ImageView) findViewById(R.id.imgNiddle);

		ImageView imgDigital = (ImageView) findViewById(R.id.imgDigital);
		// The digital-icon tap opens SpeedViewerActivity_Digital on top of this screen without
		// finishing it.
		imgDigital.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpeedViewerActivity_Analog.this,
						SpeedViewerActivity_Digital.class);

				startActivity(intent);
			}
		});

		ImageView imgSettings = (ImageView) findViewById(R.id.imgSettings);
		imgSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpeedViewerActivity_Analog.this,
						SettingsActivity.class);
				startActivity(intent);
			}
		});

		// StartService
		startService(new Intent(this, LocationService.class));

		// GPS check
		locManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// Only the GPS provider is checked; if the call throws, the error is logged and the dialog
		// below is still shown.
		try {
			gps_enabled = locManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			Log.e("GPS Provider Exception", ex.toString());
		}

		if (!gps_enabled) {
			// notify user
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Attention!");
			dialog.setMessage("Sorry, location is not determined. Please enable location providers");
			// Only BUTTON_POSITIVE is handled: it opens the system location settings. The Cancel
			// listener does nothing, so the dialog just closes.
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// open the location settings
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);

						break;
					}
				}
			});
			dialog.setNeutralButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			dialog.create().show();
		}// end if !gpsEnable

	}

	/**
	 * Runs each time the screen becomes visible, so changes made in SettingsActivity take effect
	 * on return: the receiver is registered, the wake lock is taken, and the dial, fonts and units
	 * are reloaded before redrawing.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The receiver object is created once and reused; onPause unregisters it, so broadcasts
		// update the screen only while it is in the foreground.
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter(RefreshData);
		registerReceiver(dataUpdateReceiver, intentFilter);

		// Lock
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNotDimScreen");
		// A new full wake lock is created on every resume and released in onPause, keeping the
		// screen on only while this activity is visible.
		wakeLock.acquire();

		String dist = sharedPreference.getString("TotalDistance", "0");
		// A stored "NaN" string is turned into 0 instead of being parsed, so the odometer starts
		// from zero rather than showing NaN digits.
		if (dist.equalsIgnoreCase("NaN")) {
			totalDistance = 0;
		} else {
			totalDistance = Double.parseDouble(dist);
		}

		// Settings are stored as strings, hence the parseInt; the defaults "2", "1", "1" mean
		// digital font, km/h and the standard dial when nothing is saved.
		fontType = Integer.parseInt(sp.getString("font", "2"));

		currentUnit = Integer.parseInt(sp.getString("speed", "1"));

		maxSpeedLimit = Integer.parseInt(sp.getString("maxSpeed", "1"));

		// Picks one of 32 dial drawables from theme (blue by default), width class (up to 480 or
		// wider), dial range, unit and font. For example blue theme, width 720, maxSpeedLimit 1,
		// currentUnit 2 and fontType 1 give meter_mph_550. The non-blue set uses the same names
		// with a trailing underscore.
		if (sharedPreference.getBoolean("isBlueTheme", true)) {
			if (ConstantData.width <= 480) {
				// small screen width
				if (maxSpeedLimit == 1) {
					if (currentUnit == 1) {
						if (fontType == 1) {
							imgCircle.setImageResource(R.drawable.meter_kph);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_kph_digital);
						}
					} else {
						if (fontType == 1) {
							imgCircle.setImageResource(R.drawable.meter_mph);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_mph_digital);
						}
					}
				} else {
					if (currentUnit == 1) {
						if (fontType == 1) {
							imgCircle
									.setImageResource(R.drawable.meter_kph_max_300);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_kph_max_300_digital);
						}
					} else {
						if (fontType == 1) {
							imgCircle
									.setImageResource(R.drawable.meter_mph_max_300);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_mph_max_300_digital);
						}
					}
				}
			} else {
				// big screen width
				if (maxSpeedLimit == 1) {
					if (currentUnit == 1) {
						if (fontType == 1) {
							imgCircle.setImageResource(R.drawable.meter_kph_550);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_kph_digital_550);
						}
					} else {
						if (fontType == 1) {
							imgCircle.setImageResource(R.drawable.meter_mph_550);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_mph_digital_550);
						}
					}
				} else {
					if (currentUnit == 1) {
						if (fontType == 1) {
							imgCircle
									.setImageResource(R.drawable.meter_kph_max_550);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_kph_max_550_digital);
						}
					} else {
						if (fontType == 1) {
							imgCircle
									.setImageResource(R.drawable.meter_mph_max_550);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_mph_max_550_digital);
						}
					}
				}
			}
		} else {
			if (ConstantData.width <= 480) {
				// small screen width
				if (maxSpeedLimit == 1) {
					if (currentUnit == 1) {
						if (fontType == 1) {
							imgCircle.setImageResource(R.drawable.meter_kph_);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_kph_digital_);
						}
					} else {
						if (fontType == 1) {
							imgCircle.setImageResource(R.drawable.meter_mph_);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_mph_digital_);
						}
					}
				} else {
					if (currentUnit == 1) {
						if (fontType == 1) {
							imgCircle
									.setImageResource(R.drawable.meter_kph_max_300_);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_kph_max_300_digital_);
						}
					} else {
						if (fontType == 1) {
							imgCircle
									.setImageResource(R.drawable.meter_mph_max_300_);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_mph_max_300_digital_);
						}
					}
				}
			} else {
				// big screen width
				if (maxSpeedLimit == 1) {
					if (currentUnit == 1) {
						if (fontType == 1) {
							imgCircle.setImageResource(R.drawable.meter_kph_550_);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_kph_digital_550_);
						}
					} else {
						if (fontType == 1) {
							imgCircle.setImageResource(R.drawable.meter_mph_550_);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_mph_digital_550_);
						}
					}
				} else {
					if (currentUnit == 1) {
						if (fontType == 1) {
							imgCircle
									.setImageResource(R.drawable.meter_kph_max_550_);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_kph_max_550_digital_);
						}
					} else {
						if (fontType == 1) {
							imgCircle
									.setImageResource(R.drawable.meter_mph_max_550_);
						} else {
							imgCircle
									.setImageResource(R.drawable.meter_mph_max_550_digital_);
						}
					}
				}
			}
		}

		// The five wheels are styled through both switcher children because either one may be the
		// view currently on screen.
		if (fontType == 1) {
			txtAvg.setTypeface(normalFace);
			txtMax.setTypeface(normalFace);
			txtAvgSpeed.setTypeface(normalFace);
			txtAltitude.setTypeface(normalFace);
			txtSpeed.setTypeface(normalFace);
			txtMaxSpeed.setTypeface(normalFace);

			((TextView) switcherDistance1.getChildAt(0)).setTypeface(
					normalFace, Typeface.BOLD);
			((TextView) switcherDistance1.getChildAt(1)).setTypeface(
					normalFace, Typeface.BOLD);

			((TextView) switcherDistance2.getChildAt(0)).setTypeface(
					normalFace, Typeface.BOLD);
			((TextView) switcherDistance2.getChildAt(1)).setTypeface(
					normalFace, Typeface.BOLD);

			((TextView) switcherDistance3.getChildAt(0)).setTypeface(
					normalFace, Typeface.BOLD);
			((TextView) switcherDistance3.getChildAt(1)).setTypeface(
					normalFace, Typeface.BOLD);

			((TextView) switcherDistance4.getChildAt(0)).setTypeface(
					normalFace, Typeface.BOLD);
			((TextView) switcherDistance4.getChildAt(1)).setTypeface(
					normalFace, Typeface.BOLD);

			((TextView) switcherDistance5.getChildAt(0)).setTypeface(
					normalFace, Typeface.BOLD);
			((TextView) switcherDistance5.getChildAt(1)).setTypeface(
					normalFace, Typeface.BOLD);

		} else {
			txtAvg.setTypeface(digitalFace);
			txtMax.setTypeface(digitalFace);
			txtAvgSpeed.setTypeface(digitalFace);
			txtAltitude.setTypeface(digitalFace);
			txtSpeed.setTypeface(digitalFace);
			txtMaxSpeed.setTypeface(digitalFace);

			((TextView) switcherDistance1.getChildAt(0)).setTypeface(
					digitalFace, Typeface.BOLD);
			((TextView) switcherDistance1.getChildAt(1)).setTypeface(
					digitalFace, Typeface.BOLD);

			((TextView) switcherDistance2.getChildAt(0)).setTypeface(
					digitalFace, Typeface.BOLD);
			((TextView) switcherDistance2.getChildAt(1)).setTypeface(
					digitalFace, Typeface.BOLD);

			((TextView) switcherDistance3.getChildAt(0)).setTypeface(
					digitalFace, Typeface.BOLD);
			((TextView) switcherDistance3.getChildAt(1)).setTypeface(
					digitalFace, Typeface.BOLD);

			((TextView) switcherDistance4.getChildAt(0)).setTypeface(
					digitalFace, Typeface.BOLD);
			((TextView) switcherDistance4.getChildAt(1)).setTypeface(
					digitalFace, Typeface.BOLD);

			((TextView) switcherDistance5.getChildAt(0)).setTypeface(
					digitalFace, Typeface.BOLD);
			((TextView) switcherDistance5.getChildAt(1)).setTypeface(
					digitalFace, Typeface.BOLD);

		}

		// Read last, just before setValues, which is the only place altitudeUnit is used.
		altitudeUnit = Integer.parseInt(sp.getString("altitude", "1"));

		// Redraws immediately with the values held in the fields so the screen is not blank until
		// the next broadcast arrives.
		setValues();
	}

	/**
	 * Formats the shared fields into labels, updates the odometer wheels and rotates the needle.
	 * It needs the views from onCreate and the settings from onResume, and is called from onResume
	 * and from the receiver.
	 */
	private void setValues() {

		if (currentUnit == 1) {
			txtSpeed.setText(String.format("%.2f kmph", speed_km));
			txtAvgSpeed.setText(String.format("%.2f", avg_km));
			txtMaxSpeed.setText(String.format("%.2f", maxSpeed_km));

			// The needle angle in degrees equals the speed in the chosen unit: 60 km/h turns the
			// needle 60 degrees, or 30 degrees on the higher-range dial where maxSpeedLimit is 2.
			newValue = speed_km;

			if (maxSpeedLimit == 2) {
				newValue = newValue / 2;
			}

			// Pivot at 0.5, 0.5 relative to the needle image, so it rotates around its own centre,
			// starting from the angle stored on the previous call.
			rAnim = new RotateAnimation(oldValueKM, newValue,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

		} else {
			txtSpeed.setText(String.format("%.2f mph", speed_miles));
			txtAvgSpeed.setText(String.format("%.2f", avg_miles));
			txtMaxSpeed.setText(String.format("%.2f", maxSpeed_miles));

			newValue = speed_miles;

			if (maxSpeedLimit == 2) {
				newValue = newValue / 2;
			}

			rAnim = new RotateAnimation(oldValueMILES, newValue,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		}
		if (altitudeUnit == 1) {
			txtAltitude.setText(String.format("%.2f m", altitudeMeter));
		} else {
			// Altitude always arrives in metres; 3.28084 converts it to feet, so 100 m shows as
			// "328.08 ft".
			txtAltitude.setText(String.format("%.2f ft", 3.28084 * altitudeMeter));
		}
		
		String dist1 = "0";
		String dist2 = "0";
		String dist3 = "0";
		String dist4 = "0";
		String dist5 = "0";

		// String concatenation gives Double.toString, which always contains a '.', so indexOf('.')
		// below always finds the decimal point for these values.
		String total = "" + totalDistance;

		// The odometer is five wheels: the last four integer digits and the first decimal digit,
		// read from the text form of totalDistance. For 1234.56 and for 91234.56 the wheels read
		// 1, 2, 3, 4 and 5; for 56.7 they read 0, 0, 5, 6 and 7. Shorter values start further
		// right so the units digit always lands on wheel 4, and the leading wheels stay "0".
		if (totalDistance >= 1000) {
			dist1 = total.substring(total.indexOf('.') - 4,
					total.indexOf('.') - 3);
			dist2 = total.substring(total.indexOf('.') - 3,
					total.indexOf('.') - 2);
			dist3 = total.substring(total.indexOf('.') - 2,
					total.indexOf('.') - 1);
			dist4 = total.substring(total.indexOf('.') - 1,
					total.indexOf('.'));
			dist5 = total.substring(total.indexOf('.') + 1,
					total.indexOf('.') + 2);
		} else if (totalDistance >= 100) {

			// Three integer digits start at position 0: "456.7" gives wheels 0, 4, 5, 6 and 7,
			// with dist1 left at "0".
			dist2 = total.substring(0, 1);
			dist3 = total.substring(1, 2);
			dist4 = total.substring(2, 3);
			dist5 = total.substring(total.indexOf('.') + 1,
					total.indexOf('.') + 2);
		} else if (totalDistance >= 10) {
			dist3 = total.substring(0, 1);
			dist4 = total.substring(1, 2);
			dist5 = total.substring(total.indexOf('.') + 1,
					total.indexOf('.') + 2);
		} else {
			dist4 = total.substring(0, 1);
			dist5 = total.substring(total.indexOf('.') + 1,
					total.indexOf('.') + 2);
		}

		// Calling setText on a TextSwitcher always flips to the other child and plays the slide,
		// so unchanged digits are skipped to keep them still.
		if (!preDist1.equals(dist1)) {
			switcherDistance1.setText(dist1);
		}

		if (!preDist2.equals(dist2)) {
			switcherDistance2.setText(dist2);
		}

		if (!preDist3.equals(dist3)) {
			switcherDistance3.setText(dist3);
		}

		if (!preDist4.equals(dist4)) {
			switcherDistance4.setText(dist4);
		}

		if (!preDist5.equals(dist5)) {
			switcherDistance5.setText(dist5);
		}

		// Saved only after every wheel is compared, so the next call compares against what is
		// currently shown.
		preDist1 = dist1;
		preDist2 = dist2;
		preDist3 = dist3;
		preDist4 = dist4;
		preDist5 = dist5;

		// The one-second linear turn matches the pace of updates, and fillAfter keeps the needle
		// at its end angle instead of snapping back to zero when the animation ends.
		rAnim.setInterpolator(new LinearInterpolator());
		rAnim.setDuration(1000);
		rAnim.setFillAfter(true);
		rAnim.setFillEnabled(true);

		imgNiddle.startAnimation(rAnim);

		// Both units are stored on every call, so switching units in the settings starts the
		// needle from the last speed in the newly chosen unit.
		oldValueKM = speed_km;
		oldValueMILES = speed_miles;

		// Halved here in the same way as newValue above, so the stored start angle matches where
		// the needle actually stopped.
		if (maxSpeedLimit == 2) {

			oldValueMILES = oldValueMILES / 2;
			oldValueKM = oldValueKM / 2;

		}

	}

	/**
	 * Undoes both things onResume set up; the isHeld check keeps release from being called on a
	 * lock that is not held.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);

		if (wakeLock.isHeld())
			wakeLock.release();

	}

	/**
	 * Reads one update from each "RefreshData" broadcast into the activity's fields and then calls
	 * setValues to redraw; it runs only between onResume and onPause.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(RefreshData)) {

				// Any exception is logged and the redraw skipped, which can leave fields set
				// earlier in the block updated but not yet shown.
				try {
					altitudeMeter = intent.getDoubleExtra("ALTITUDE", 0);
					float speed_meter = intent.getFloatExtra("SPEED", 0);

					// The speed extra is scaled by 3.6 from metres per second to km/h: 10 m/s
					// becomes 36 km/h.
					speed_km = (float) (speed_meter * 3.6);

					// 0.62 approximates miles per km, so 36 km/h becomes 22.32 mph; the maximum
					// speed below is converted in the same way.
					speed_miles = (float) (speed_km * 0.62);

					avg_km = intent.getFloatExtra("AVERAGE_KM", 0);

					avg_miles = intent.getFloatExtra("AVERAGE_MPH", 0);

					float maxSpeedMeter = intent.getFloatExtra("MAXSPEED", 0);

					maxSpeed_km = (float) (maxSpeedMeter * 3.6);

					maxSpeed_miles = (float) (maxSpeed_km * 0.62);

					totalDistance = intent.getDoubleExtra("DISTANCE_KM", 0);
					// Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235, and is
					// divided back to 12.35, so the odometer's tenths wheel reads 3.
					totalDistance = (double) (Math.round(totalDistance * 100)) / 100;

					setValues();
				} catch (Exception ex) {
					Log.e("Receiver Exception:- ", ex.toString());
				}
			}
		}
	}

}
