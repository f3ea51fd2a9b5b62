/*
 * Gathers one ping run's results for a host: packet loss and min, average, max and deviation times
 * as strings, accumulated output and error text, and user, device and network details pulled from
 * shared singletons, all in public fields that toString joins into one line.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.DeviceLocalInfoService;

public class PingObj {
	public String hostip;
	/**
	 * The statistics default to "0", so toString prints 0 until a caller stores real values.
	 */
	public String packet_loss_rate = "0";
	public String avgtime = "0";
	public String mintime = "0";
	public String maxtime = "0";
	public String mdevtime = "0";
	
	public String pingresult;
	public String pingresult_errors;
	
	public String clientip = "";
	public String clientip1 = "";
	
	public String mnc = "";
	public String mnc_name = "";
	public String wifi = "";
	public String wifi_name = "";
	public String networktype = "";
	
	public String wifi_gateway_mac = "";
	
	public String uid = "";
	public String deviceid = "";
	
	public PingObj(String hostip)
	{
		// Starting both logs as "" keeps += from producing a leading "null".
		this.pingresult = "";
		this.pingresult_errors = "";
		this.hostip = hostip;
	}
	

	
	public void GetUserInfo()
	{
		// Overwrites uid and deviceid on each call, and needs the controller to hold user info.
		UserInfo mUserInfo = ElvaServiceController.getInstance().getUserInfo();
		String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        uid = mUserInfo.getUserId();
        deviceid = deviceId;
	}
	
	
	public void GetNetworkInfo()
	{
		
		clientip = DeviceLocalInfoService.getInstance().getIP();
		clientip1 = DeviceLocalInfoService.getInstance().getNetIp();
		
		mnc_name = DeviceLocalInfoService.getInstance().getCarrier();
		mnc = DeviceLocalInfoService.getInstance().getCarrierCode();
		
		wifi_name = DeviceLocalInfoService.getInstance().getWifi();
		wifi = DeviceLocalInfoService.getInstance().getWifiCode();
		
		
		networktype = DeviceLocalInfoService.getInstance().getNetworkType();
		
		wifi_gateway_mac = DeviceLocalInfoService.getInstance().getWifiGatewayMac();
		
	}
	
	public void AddDetail(String detail)
	{
		pingresult+= detail;
	}
	
	public void AddErrorDetail(String detail)
	{
		pingresult_errors+= detail;
	}
	
	
    @Override
    public String toString() {
        return String.format(
                "wifi:%s,wifi_name:%s,mnc:%s,mnc_name:%s,networktype:%s,clientip:%s,clientip1:%s,丢包率%s,最小/平均/最大/偏差延迟:%s/%s/%s/%s,详细日志输出：%s,错误日志输出：%s",
                wifi,wifi_name,mnc,mnc_name,networktype,clientip, clientip1, packet_loss_rate,mintime,avgtime,maxtime,mdevtime,pingresult,pingresult_errors);
    }
	
}
