/*
 * Sends a user's VIP info as a JSON post to the vipinfo endpoint: name, user id, custom tags, app
 * id, SDK version and language. The reply is only printed, with nothing parsed or stored. Every
 * failure is printed and swallowed, so callers get no result or error back.
 */
package com.miraro.chatbot.core.sfsapi;

import android.text.TextUtils;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import org.json.JSONObject;

public class SendSetVIPTask implements Runnable {

	private String userName;
	private String userId;
	private String customData;
	private String appid;

	public SendSetVIPTask(String userName, String userId, String customData, String appid){
		this.userName = userName;
		this.userId = userId;
		this.customData = customData;
		this.appid = appid;
	}

	@Override
	public void run() {

		try{
			sendNetReq();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendNetReq() {
		try{
			String responseStr = setInitReqData();
			if (TextUtils.isEmpty(responseStr)) {
		      System.out.println("Elva SendSetVIPTask result: null " + responseStr);

				return;
			}
			System.out.println("Elva SendSetVIPTask result:" + responseStr);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * customData is sent under the key tags. Any exception while building or sending returns an
	 * empty string, which sendNetReq treats the same as an empty reply.
	 */
	private String setInitReqData() {
		try{
		  JSONObject json = new JSONObject();
		  json.put("userName", userName);
          json.put("uId", userId);
          json.put("tags", customData);
          json.put("appId", appid);
		  json.put("sdkVersion", Constants.SDK_VERSION);
		  json.put("lan", ElvaData.getInstance().getUserLanguage());

		  HttpURLData httpURLData = new HttpURLData("https://cs30.net/elva/api/vipinfo");
		  httpURLData.sendPostHttpRequestJson(json);
		  String result = httpURLData.getResponseData();
		  return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
