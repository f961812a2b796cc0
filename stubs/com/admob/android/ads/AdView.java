/*
 * Stand-in for the AdMob ad banner (an ad service is not rebuilt here). It shows a plain
 * coloured banner with the word "Ad" and fetches nothing.
 */
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(32, 96, 192));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}
}
