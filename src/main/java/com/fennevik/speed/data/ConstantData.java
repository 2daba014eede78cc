package com.fennevik.speed.data;

import android.content.res.Resources;

/** The device's display size in pixels, read from the display metrics when the class loads. */
public class ConstantData {
	public static int width = Resources.getSystem().getDisplayMetrics().widthPixels;
	public static int height = Resources.getSystem().getDisplayMetrics().heightPixels;
}
