/*
 * Turns a tap on a chat image into a full-size view in whichever chat host currently exists. The
 * activity and fragment hosts are checked one after the other, so both are updated when both
 * exist, and each is skipped while its full-image view is already visible. The activity path loads
 * the image by URL into its full-image view and swaps the two layout groups. The fragment path
 * stretches the held bitmap to the given size with a matrix. The inner listener swaps in the
 * loaded bitmap, so later fragment-path taps scale that image instead of the thumbnail.
 */
package com.miraro.chatbot.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.utils.ABImageUtil;
import com.miraro.chatbot.utils.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 对话图片点击监听类 设置图片被点击时放大样式
 */
public class ChatClickListener implements View.OnClickListener {
	/**
	 * Bitmap shown at first; replaced by the inner listener once the URL load completes.
	 */
	private Bitmap bt;
	/**
	 * Target size for the enlarged image; RightView passes the display width and height.
	 */
	private float width;
	private float height;
	private String img_url;

	public ChatClickListener(Bitmap bt, float width, float height, String img_url) {
		super();
		this.bt = bt;
		this.width = width;
		this.height = height;
		this.img_url = img_url;
	}

	@Override
	public void onClick(View v) {
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		if (null != activity) {
			if (activity.fullImage.getVisibility() != View.VISIBLE) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.preProcessor(new ABImageUtil(width))
						.build();
				// Uses an in-memory cache and a preprocessor built from the target width, with the
				// listener below reporting the result.
				ImageLoader.getInstance().displayImage(img_url, activity.fullImage, options, new BigImageLoadingListener());
				activity.rl1.setVisibility(View.GONE);
				activity.rl2.setVisibility(View.VISIBLE);
				// Shows the held bitmap in the same view the load was just started on.
				activity.fullImage.setImageBitmap(bt);
				activity.fullImage.setVisibility(View.VISIBLE);
			}
		}
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		if(null != fragment){
			if (fragment.fullImage.getVisibility() != View.VISIBLE) {
				Matrix matrix = new Matrix();
				// Scales each axis on its own, so the aspect ratio can change: a 500x500 bitmap
				// with 1080x1920 targets gets factors 2.16 and 3.84.
				matrix.postScale(width / bt.getWidth(),height / bt.getHeight());
				// Filtering is on (last argument) for smoother scaling; the source bitmap is left
				// as is.
				Bitmap newBitmap = Bitmap.createBitmap(bt, 0, 0,bt.getWidth(),bt.getHeight(), matrix, true);
				
				fragment.fullImage.setImageBitmap(newBitmap);
				fragment.rl1.setVisibility(View.GONE);
				fragment.rl2.setVisibility(View.VISIBLE);
				fragment.fullImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	class BigImageLoadingListener extends SimpleImageLoadingListener {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			Log.e("Elva", "开始加载大图,Url:" + imageUri);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Writes the outer field, so any listener instance tied to this click listener changes
			// what the next tap shows.
			bt = loadedImage;
			Log.e("Elva", "加载大图完成,Url:" + imageUri);
		}

	}

}
