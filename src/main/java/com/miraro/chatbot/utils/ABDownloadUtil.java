/*
 * Fetches remote AIML files into local storage and decides their local names. download opens an
 * HTTP connection and streams the body through copy into a side file, then renames that file onto
 * dest. getSWFileName gives the two fixed local names that the story and FAQ files use.
 */
package com.miraro.chatbot.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Local names of the downloaded AIML files.
 */
public class ABDownloadUtil {
	/**
	 * The name a server AIML file is saved under: the story and the FAQ file each keep one fixed
	 * name, so a new download replaces the old one. An empty name stays empty.
	 */
	public static String getSWFileName(String serverFileName, boolean isStory) {
		if (CommonUtils.isEmpty(serverFileName)) {
			return "";
		}
		// Beyond the emptiness check, the server's own name plays no part in the result.
		return isStory ? "story.aiml" : "faq.aiml";
	}

	/**
	 * Copies in to out and closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop; each pass writes
			// exactly the n bytes that were read.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closing in finally frees both streams even when a read or write throws, so the
			// caller must not use either stream afterwards.
			in.close();
			out.close();
		}
	}

	/**
	 * Fetches url into dest, creating its folder. Returns false, leaving any earlier file in
	 * place, when the fetch fails.
	 */
	public static boolean download(String url, File dest) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both limits are 15 seconds; a timeout throws into the catch, which returns false.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != 200) {
				Log.o().out1("Elva download " + url + " status " + conn.getResponseCode());
				return false;
			}
			dest.getParentFile().mkdirs();
			// The body is written to dest's path plus ".part", so dest changes only once the whole
			// body has arrived.
			File part = new File(dest.getPath() + ".part");
			copy(conn.getInputStream(), new FileOutputStream(part));
			// The result is whether the rename worked, so a complete body that cannot be moved
			// still gives false.
			return part.renameTo(dest);
		} catch (Exception e) {
			Log.o().out1("Elva download " + url + " failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
