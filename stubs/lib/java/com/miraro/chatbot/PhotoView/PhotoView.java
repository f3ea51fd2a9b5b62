/*
 * Outside code the SDK carried, as a thin class over the served PhotoView library
 * (com.github.chrisbanes.photoview:library): a zoomable picture view whose taps reach its click
 * listener.
 */
package com.miraro.chatbot.PhotoView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The full-screen picture viewer: pinch and double-tap zoom once enabled, and a single tap goes
 * to the click listener.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enable() {
		setZoomable(true);
	}

	@Override
	public void setOnClickListener(final View.OnClickListener listener) {
		super.setOnClickListener(listener);
		setOnViewTapListener(listener == null ? null : new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				listener.onClick(view);
			}
		});
	}
}
