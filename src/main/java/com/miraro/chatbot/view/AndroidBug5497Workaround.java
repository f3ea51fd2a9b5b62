/*
 * assistActivity takes the first child of the window's content frame and attaches one instance to
 * it. That instance runs resize on every global layout pass, setting the child's height to the
 * visible window frame whenever that height changes. The static weak map, keyed by view, keeps a
 * second call from adding a second listener, and drops its entry once the view is gone.
 */
package com.miraro.chatbot.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A full-screen window does not shrink for the soft keyboard; this resizes the content to the
 * visible part of the window whenever that changes.
 */
public class AndroidBug5497Workaround {
	private static final Map<View, AndroidBug5497Workaround> assisted = new WeakHashMap<View, AndroidBug5497Workaround>();
	private final View child;
	private int usableHeightPrevious;

	public static void assistActivity(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		View child = content.getChildAt(0);
		if (child != null && !assisted.containsKey(child)) {
			assisted.put(child, new AndroidBug5497Workaround(child));
		}
	}

	private AndroidBug5497Workaround(View child) {
		this.child = child;
		child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resize();
			}
		});
	}

	private void resize() {
		Rect r = new Rect();
		child.getWindowVisibleDisplayFrame(r);
		// For example, a frame with top 0 and bottom 1120, left after a keyboard covers the rest
		// of the screen, gives a usable height of 1120.
		int usableHeight = r.bottom - r.top;
		// Comparing with the last height stops the loop in which requestLayout triggers another
		// layout pass. A zero height is skipped, and so is a negative one. The first positive
		// height always applies, because the previous height starts at 0.
		if (usableHeight != usableHeightPrevious && usableHeight > 0) {
			ViewGroup.LayoutParams params = child.getLayoutParams();
			params.height = usableHeight;
			child.requestLayout();
			usableHeightPrevious = usableHeight;
		}
	}
}
