/*
 * Shows upload progress for one file on a ProcessImageView for about ten seconds, polling
 * ABUploadFileUtil for the file's percentage on each pass. Once the file reports 100, the
 * displayed value climbs to 100 in random steps, is then set to 101, and the file's upload record
 * is cleared.
 */
package com.miraro.chatbot.core.mqtt;

import com.miraro.chatbot.utils.ABUploadFileUtil;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ProcessImageView;

import java.util.Random;

public class ProcessTask implements Runnable{
	private ProcessImageView uploadImage;
	private String fileName;
	private Random r;

	public ProcessTask(ProcessImageView uploadImage, String fileName) {
		this.uploadImage = uploadImage;
		this.fileName = fileName;
		r = new Random();
	}

	@Override
	public void run() {
		long begin = System.currentTimeMillis();
		// Runs at least once and keeps polling until ten seconds have passed since start, with a
		// 100–199 ms pause after each pass.
		do {
			uploadImageProcess();
			sleep();
		} while (System.currentTimeMillis() - begin <= 10 * 1000);
	}

	private int progress;
	private void uploadImageProcess() {
		int currFile = ABUploadFileUtil.getFileProcess(fileName), count = 0;
		count++;
		if (currFile == 100 && count < 5) {
			Log.o().out1(fileName + " progress:" + progress);
			while (progress < 100) {
				// Steps are 15 to 24; for example, 40 plus a draw of 7 gives 62, and anything past
				// 100 is capped at 100.
				progress += r.nextInt(10) + 15;
				if (progress > 100)
					progress = 100;
				uploadImage.setProgress(progress);
				if (progress == 100)
					break;
				sleep();
			}
		} else if (currFile > progress) {
			progress = currFile;
			uploadImage.setProgress(progress);
		}
		if (progress >= 100) {
			// 101 is set only after 100 has been reached, followed by clearing the file's record.
			uploadImage.setProgress(101);
			ABUploadFileUtil.clearUploadFile(fileName);
		}
	}
	
	private void sleep() {
		try {
			// Waits 100 to 199 ms; an interruption is only printed and the loop goes on.
			Thread.sleep(r.nextInt(100) + 100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
