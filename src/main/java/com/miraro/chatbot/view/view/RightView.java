/*
 * Shows a message from the user: the name, then either the text or, when the image flag is 1, an
 * image whose URI sits in the contents field. For images, process() loads the picture at half the
 * screen width while a progress animation runs. The load listener starts an upload thread if the
 * message is still uploading, and otherwise marks progress as done and clears the upload file.
 * When loading completes, the spinner is hidden, the uploading flag is cleared, and a tap handler
 * for the full-size view is attached. A drawable named by the message's pic field is set when
 * present.
 */
package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraro.chatbot.core.mqtt.ProcessTask;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ABImageUtil;
import com.miraro.chatbot.utils.ABUploadFileUtil;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatClickListener;
import com.miraro.chatbot.view.ProcessImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class RightView extends AbstractMsgView {
	private WindowManager wm ;
	private TextView tvName;
	private TextView tvText;
	private ProcessImageView upLoadImage;
	private ImageView upload_image_prog;
	private ImageView img;

	public RightView(Context context, ChatMsg msg) {
		super(context, msg, "ab__msg_right");
	}

	@Override
	protected void init() {
		tvName = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_right_name"));
		tvText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_right_content"));
		img = (ImageView) layout.findViewById(ResUtils.getId(context,"id", "imageView1"));
		// The upload views and window manager are found only for image messages; setImgFlag and
		// the listener use them under the same condition.
		if (msg.getImgFlag() == 1) {
			upLoadImage = (ProcessImageView) layout.findViewById(ResUtils.getId(context, "id",  "ab__upload_img"));
			upload_image_prog = (ImageView) layout.findViewById(ResUtils.getId(context, "id",  "upload_image_prog"));
			// The context must be an Activity, or this cast throws.
			wm = (WindowManager) ((Activity) context).getWindowManager();
		}
	}
	
	@Override
	protected void process() {
		tvName.setText(msg.getName());
		if (1 == msg.getImgFlag()) {
			// For an image message the contents hold the image URI, so the text view is hidden.
			tvText.setVisibility(View.GONE);
		} else {
			tvText.setText(msg.getContents());
		}
		
		setImgFlag();
		
		setImgDrawable();
	
	}

	private void setImgFlag() {
		if (1 == msg.getImgFlag()) {
			upLoadImage.setVisibility(View.VISIBLE);

			final AnimationDrawable ad = (AnimationDrawable) upload_image_prog.getDrawable();
			// The animation is started from a posted runnable 100 ms later, not within process().
			upload_image_prog.postDelayed(new Runnable() {

				@Override
				public void run() {
					ad.start();
				}
			}, 100);
			// On a 1080-pixel-wide display the preprocessor gets 540.
			int width = wm.getDefaultDisplay().getWidth();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.preProcessor(new ABImageUtil(width/2))
					.build();
			ImageLoader.getInstance().displayImage(msg.getContents(), upLoadImage, options, 
					new ChatImageLoadingListener(upload_image_prog));
			
		}
	}
	
	private void setImgDrawable() {
		if (null != msg.getPic() && !msg.getPic().equals("")) {
			// getId returns 0 when no drawable has that name, and then the image is left
			// unchanged.
			int defaultId = ResUtils.getId(context , "drawable", msg.getPic());
			try{
				if (defaultId != 0) {
					Drawable drawable = context.getResources().getDrawable(defaultId);
					img.setImageDrawable(drawable);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
				
		}
	}
	
	class ChatImageLoadingListener extends SimpleImageLoadingListener {
		private Bitmap bt ;
		private ImageView upload_image_prog;
		
		public ChatImageLoadingListener(ImageView upload_image_prog) {
			this.upload_image_prog = upload_image_prog;
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			upload_image_prog.setVisibility(View.VISIBLE);
			
			if (msg.isUploading()) {
				// Starts a new thread on each load start while the message is marked as uploading.
				new Thread(new ProcessTask(upLoadImage, msg.getContents())).start();
			} else {		
				// Sets progress to 101 with no upload started, then clears the stored upload file
				// for this URI.
				upLoadImage.setProgress(101);
				ABUploadFileUtil.clearUploadFile(msg.getContents());
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			upload_image_prog.setVisibility(View.GONE);
			bt = loadedImage;
			
			if (msg.isUploading()) {
				// Cleared so that later loads of this message take the non-upload branch.
				msg.setUploading(false);	
			}
			
			Display dp = wm.getDefaultDisplay();
		
			// Full display width and height become the target size the click listener stretches
			// the image to.
			upLoadImage.setOnClickListener(new ChatClickListener(bt, dp.getWidth(), dp.getHeight(), msg.getContents()));
	
		}

	}

}
