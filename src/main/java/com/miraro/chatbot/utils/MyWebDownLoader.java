/*
 * Serves as a WebView download listener that ignores the user agent, type, size and headers. It
 * only asks the system, through the given activity, to view the URL.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download a page starts to the system, which opens or saves it.
 */
public class MyWebDownLoader implements DownloadListener {
	private Activity activity;

	public MyWebDownLoader(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
