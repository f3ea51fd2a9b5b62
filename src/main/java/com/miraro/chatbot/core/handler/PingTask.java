/*
 * Runs a ping probe against one host and hands the results to two upload tasks. run creates a
 * PingObj for the host set by setHostIP and fills its network info. startPingTask then launches
 * the system ping with four packets, copies every output line into the PingObj, and parses the
 * loss rate and the round-trip summary from those lines. SendPingTask and SendPingCallbackTask are
 * started, each on its own thread and sharing the same PingObj, only when the whole read ends
 * without an exception.
 */
package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.model.PingObj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingTask implements Runnable {
	/**
	 * Kept as fields so the finally block can end the process and close both readers.
	 */
	private Process process;
	private BufferedReader successReader;
	private BufferedReader errorReader;

	private String hostip;
	/**
	 * Seconds between echo requests; it is passed to -i and also sets the pause after each output
	 * line.
	 */
	private int pingdelaytime = 1;

	@Override
	public void run() {
		PingObj pingObj = new PingObj(hostip);
		pingObj.GetNetworkInfo();
		startPingTask(pingObj);
	}

	private void startPingTask(PingObj pingObj) {
		try {
			// The arguments go in as an array, so the host stays one argument and is not split by
			// a shell.
			process = Runtime.getRuntime().exec(getPingCommandArgs());
			InputStream in = process.getInputStream();
			successReader = new BufferedReader(new InputStreamReader(in));
			errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String lineStr;
			int i;
			int j;
			while ((lineStr = successReader.readLine()) != null) {
				pingObj.AddDetail(lineStr);
				if (lineStr.contains("packet loss")) {
					i = lineStr.indexOf("received");
					j = lineStr.indexOf("%");
					// For "4 packets transmitted, 4 received, 0% packet loss", "received" starts
					// at 25; 25 + 10 skips "received, " and the slice up to "%" at 36 is "0".
					pingObj.packet_loss_rate = lineStr.substring(i + 10, j);
				}
				if (lineStr.contains("min/avg/max/mdev")) { // 第二行
					// For "rtt min/avg/max/mdev = 0.045/0.052/0.061/0.007 ms", the space after "="
					// is at 22 and the next space after 23 ends the numbers, so the slice is
					// "0.045/0.052/0.061/0.007".
					i = lineStr.indexOf(" ", 21);
					j = lineStr.indexOf(" ", 23);
					String ResultTimeStr = lineStr.substring(i + 1, j);

					String[] times = ResultTimeStr.split("/");
					pingObj.mintime = times[0];
					pingObj.avgtime = times[1];
					pingObj.maxtime = times[2];
					pingObj.mdevtime = times[3];
				} // end of if
				Thread.sleep(pingdelaytime * 1000);
			} // end of while
			// Stderr is read only after stdout reaches end of stream.
			while ((lineStr = errorReader.readLine()) != null) {
				pingObj.AddErrorDetail(lineStr);
			} // end of while
			new Thread(new SendPingTask(pingObj)).start();
			new Thread(new SendPingCallbackTask(pingObj)).start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not parsing failed, so the process is ended and both readers are
			// closed.
			if (process != null) {
				process.destroy();
			}
			try {
				if (successReader != null) {
					successReader.close();
				}
				if (errorReader != null) {
					errorReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // end of finally
	}

	private String getPingCommand() {
		String countCmd = " -c 4 ";
		String sizeCmd = " -s 64 ";
		String timeCmd = " -i " + pingdelaytime + " ";

		String ip_adress = hostip;
		String cmdStr = "ping" + countCmd + timeCmd + sizeCmd + ip_adress;
		return cmdStr;
	}

	private String[] getPingCommandArgs() {
		String host = hostip == null ? null : hostip.trim();
		// A leading "-" would make ping read the host as an option, so it is rejected; a null host
		// becomes the text "null".
		if (host != null && host.startsWith("-")) {
			throw new IllegalArgumentException("Invalid host: " + host);
		}
		return new String[] { "ping", "-c", "4", "-i", String.valueOf(pingdelaytime), "-s", "64",
				String.valueOf(host) };
	}

	/**
	 * Must be called before run, because the value feeds both the PingObj and the command.
	 */
	public void setHostIP(String hostip) {
		this.hostip = hostip;
	}
}
