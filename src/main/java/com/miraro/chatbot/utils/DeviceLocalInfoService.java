/*
 * Reports network facts about the device: the local and route IP addresses, the carrier, the Wi-Fi
 * name and access point, and the connection type. Readings that need a context go through
 * ChatServiceActivity's current activity, so they only work while that activity is set. Each
 * getter catches its own failures, a missing context included, and turns them into "". The class
 * keeps no state, so one shared instance is enough.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.miraro.chatbot.view.ChatServiceActivity;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

/**
 * The device's network details for the ping report, read through the host activity. Every value
 * is "" when it cannot be read.
 */
public class DeviceLocalInfoService {
	private static final DeviceLocalInfoService instance = new DeviceLocalInfoService();

	public static DeviceLocalInfoService getInstance() {
		return instance;
	}

	private Context context() {
		return ChatServiceActivity.getActivity();
	}

	/**
	 * The first IPv4 address of an interface that is up and not loopback.
	 */
	public String getIP() {
		try {
			// getNetworkInterfaces can return null, which surfaces as an exception here and ends
			// in "".
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Four address bytes mean IPv4; IPv6 addresses have 16 bytes and are passed
					// over. The first match in the system's interface order wins.
					if (address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The address traffic to the support backend leaves from: the local end of a route to the API
	 * host (no packet is sent).
	 */
	public String getNetIp() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// Connecting a UDP socket only picks a route, and port 443 just completes the address;
			// the host comes from HttpURLData's API URL.
			socket.connect(new InetSocketAddress(new URL(HttpURLData.apiUrl("/")).getHost(), 443));
			InetAddress local = socket.getLocalAddress();
			// A wildcard local address means no route was chosen, which is reported as "".
			return local.isAnyLocalAddress() ? "" : local.getHostAddress();
		} catch (Exception e) {
			return "";
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	private TelephonyManager telephony() {
		Context context = context();
		return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getCarrier() {
		try {
			// With no activity, telephony() returns null, and the NullPointerException that
			// follows is caught here.
			return nonNull(telephony().getNetworkOperatorName());
		} catch (Exception e) {
			return "";
		}
	}

	public String getCarrierCode() {
		try {
			// The operator code is the numeric MCC followed by the MNC.
			return nonNull(telephony().getNetworkOperator());
		} catch (Exception e) {
			return "";
		}
	}

	private WifiInfo wifiInfo() {
		Context context = context();
		// WifiManager is taken from the application context so that it does not hold on to the
		// activity.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo();
	}

	public String getWifi() {
		try {
			// The SSID may come wrapped in double quotes, and these are passed on unchanged.
			return nonNull(wifiInfo().getSSID());
		} catch (Exception e) {
			return "";
		}
	}

	public String getWifiCode() {
		try {
			return nonNull(wifiInfo().getBSSID());
		} catch (Exception e) {
			return "";
		}
	}

	public String getNetworkType() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// With no active network the result is ""; otherwise it is a type name such as "WIFI"
			// or "MOBILE".
			return info == null ? "" : nonNull(info.getTypeName());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The gateway's hardware address is not readable by apps, so this is the address of the
	 * access point the device is joined to.
	 */
	public String getWifiGatewayMac() {
		return getWifiCode();
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
