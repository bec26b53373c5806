package com.ta.spadacom.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class Multimediax {

	private Context context;

	public Multimediax(Context context) {
		this.context = context;
	}

	/** Plays a raw sound, looping when asked; the player is freed when it completes. */
	public void playSound(int resId, boolean loop) {
		MediaPlayer player = MediaPlayer.create(context, resId);
		player.setLooping(loop);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
