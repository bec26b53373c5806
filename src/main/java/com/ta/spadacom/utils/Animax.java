package com.ta.spadacom.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class Animax {

	/** Hides out and shows in, fading out over outMs and then in over inMs. */
	public static void run_out_in(View out, View in, int outMs, int inMs) {
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(outMs);
		out.startAnimation(fadeOut);
		out.setVisibility(View.GONE);

		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setStartOffset(outMs);
		fadeIn.setDuration(inMs);
		in.setVisibility(View.VISIBLE);
		in.startAnimation(fadeIn);
	}
}
