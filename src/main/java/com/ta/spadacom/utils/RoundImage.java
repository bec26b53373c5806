/*
 * Paints a bitmap clipped to a circle. The paint's shader samples the bitmap, so filling a circle
 * fills it with the image. The circle's diameter is the bitmap's shorter side, centred on the
 * bitmap, and the intrinsic size is the full bitmap.
 */
package com.ta.spadacom.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws a bitmap as a circle. */
public class RoundImage extends Drawable {

	private final Bitmap bitmap;
	private final Paint paint;

	public RoundImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// CLAMP repeats edge pixels past the bitmap, but the circle never leaves its bounds.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		// Example: a 200x100 bitmap gives radius 50 centred at (100, 50), so the sides of the
		// wider image are cut off.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the circle stay transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}
}
