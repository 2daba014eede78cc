/*
 * A settings entry whose view holds two clickable layouts: the blue one saves isBlueTheme as true
 * and the red one saves it as false. Each click writes to the "PREF_SpeedoMeter_HD" preferences
 * with commit, so the write is finished before the toast appears. Every constructor keeps the
 * context, which onCreateView uses to open the preferences and show the toast.
 */
package com.fennevik.speed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Preference_Theme extends Preference {
	
	private Context context;
	private SharedPreferences sharedPreference;
	private LinearLayout linearBlue,linearRed;
	public Preference_Theme(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public Preference_Theme(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public Preference_Theme(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The view comes from the layout set on this preference, and that layout must contain
		// linearBlueTheme and linearRedTheme, or findViewById returns null.
		View view = super.onCreateView(parent);
		
		// The preferences are opened here and not in the constructors, and the handles are taken
		// again each time the view is rebuilt.
		sharedPreference = context.getSharedPreferences("PREF_SpeedoMeter_HD", Context.MODE_PRIVATE);
		
		linearBlue = (LinearLayout)view.findViewById(R.id.linearBlueTheme);
		linearBlue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = sharedPreference.edit();
				edit.putBoolean("isBlueTheme", true);
				edit.commit();
				Toast.makeText(context, context.getString(R.string.theme_changed_successfully), Toast.LENGTH_SHORT).show();
			}
		});
		linearRed = (LinearLayout)view.findViewById(R.id.linearRedTheme);
		linearRed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = sharedPreference.edit();
				edit.putBoolean("isBlueTheme", false);
				edit.commit();
				Toast.makeText(context, context.getString(R.string.theme_changed_successfully), Toast.LENGTH_SHORT).show();
			}
		});
		
		
	    return view;
	}

}
