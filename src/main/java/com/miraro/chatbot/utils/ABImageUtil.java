/*
 * Scales images for universal-image-loader as a BitmapProcessor, turning each decoded bitmap into
 * a copy that is one fixed width wide.
 */
package com.miraro.chatbot.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Scales a loaded image to the target width, keeping its aspect ratio.
 */
public class ABImageUtil implements BitmapProcessor {
	private float targetWidth;

	public ABImageUtil(float targetWidth) {
		this.targetWidth = targetWidth;
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		if (bitmap == null || bitmap.getWidth() == 0 || targetWidth <= 0) {
			return bitmap;
		}
		// The height keeps the aspect ratio and is at least 1 pixel: 400x300 at width 200 gives
		// 150, and 1000x2 at width 100 rounds 0.2 down to 0, which is raised to 1.
		int height = Math.max(1, Math.round(bitmap.getHeight() * targetWidth / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, Math.round(targetWidth), height, true);
	}
}
