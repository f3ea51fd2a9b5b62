/*
 * setProgress stores the value in a volatile field and requests a redraw with postInvalidate,
 * which may be called off the UI thread. onDraw reads that field once and paints over the picture.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture being uploaded: a dark veil over the part not yet sent and the percentage. 101 means
 * done and removes the veil. Safe to call from any thread.
 */
public class ProcessImageView extends ImageView {
	private final Paint veil = new Paint();
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * It starts at 101, so a new view shows the plain picture until an upload reports progress.
	 */
	private volatile int progress = 101;

	public ProcessImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		veil.setColor(Color.argb(150, 0, 0, 0));
		text.setColor(Color.WHITE);
		text.setTextSize(30);
		text.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The value is read once, so the veil and the label agree even if another thread changes
		// it during the draw.
		int p = progress;
		if (p > 100) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// The veil covers the top of the view. At height 200 and 25 percent it spans 0 to 150; at
		// 100 percent it has no height, and at 0 percent it covers everything.
		canvas.drawRect(0, 0, width, height - height * p / 100f, veil);
		canvas.drawText(p + "%", width / 2f, height / 2f, text);
	}
}
