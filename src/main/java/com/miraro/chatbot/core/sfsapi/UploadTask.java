/*
 * Runnable that passes its file to ABUploadFileUtil.uploadFile, so the upload happens on whatever
 * thread runs it.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.utils.ABUploadFileUtil;

import java.io.File;

public class UploadTask implements Runnable {

	private File uploadFile;

	public UploadTask(File uploadFile){
		this.uploadFile = uploadFile;
	}

	@Override
	public void run() {
		ABUploadFileUtil.uploadFile(uploadFile);
	}
}
