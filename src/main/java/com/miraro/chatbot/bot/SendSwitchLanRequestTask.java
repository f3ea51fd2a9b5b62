/*
 * Runnable that asks the server which FAQ files match the current user language, then has
 * ABAimlJsonUtil fetch and process them. run clears AIBotManager.isLocalGetData, and sendNetReq
 * posts the appId and language to the URL from getReqUrl. If the reply is empty or is not valid
 * JSON, it calls sendFaqTask and sendFaqOPTask instead. Otherwise parseResponseData reads a CDN
 * base and four file names and passes them to the download and dispose helpers.
 */
package com.miraro.chatbot.bot;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.utils.ABAimlJsonUtil;
import com.miraro.chatbot.utils.ABDownloadUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSwitchLanRequestTask implements Runnable{

	@Override
	public void run() {
		try {
			// Cleared before the request is sent; any exception from the request or the parsing is
			// only printed, so the thread ends without rethrowing.
			AIBotManager.isLocalGetData = false;
			sendNetReq();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendNetReq() {
		String responseStr = setInitReqData();
		System.out.println("Elva SendSwitchLanRequestTask result:" + responseStr);
		// TextUtils.isEmpty is true for null as well as "", so a request that returns no body also
		// takes this path.
		if(TextUtils.isEmpty(responseStr)){
			ABAimlJsonUtil.sendFaqTask();
			ABAimlJsonUtil.sendFaqOPTask();
		}else{
			parseResponseData(responseStr);
		}
	}
	
	private String setInitReqData(){
		Map<String,String> dataMap = new HashMap<String, String>();
		dataMap.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
		dataMap.put("lan", ElvaData.getInstance().getUserLanguage());
		HttpURLData httpURLData = new HttpURLData(getReqUrl());
		httpURLData.sendPostHttpRequest(dataMap);
		System.out.println("Elva SendSwitchLanRequestTask setInitReqData getReqUrl:"+getReqUrl()+ 
				"appId:"+ElvaServiceController.getInstance().getManufacturerInfo().getAppId()+
				"lan:"+ElvaData.getInstance().getUserLanguage());
		return httpURLData.getResponseData();
	}
	
	private String getReqUrl(){
		String apiDomain = "";
		// mqttType 0 或 -1 使用 ABKCPMqtt 的域名，其余使用 NetMQTT
		if (ABKCPMqttHelper.mqttType != 0 && ABKCPMqttHelper.mqttType != -1) {
			apiDomain = NetMQTT.getApiDomain();
		} else {
			apiDomain = ABKCPMqtt.getApiDomain();
		}
		if (CommonUtils.isEmpty(apiDomain)) {
			apiDomain = "api.example";
		}
		String url = "https://" + apiDomain + "/elva/form/GetFaqFileNames";
		return url;
	}
	
	private void parseResponseData(String responseStr) {
		try {
			// 获取不同语种FaqAimlFileName
			JSONObject resultObj = new JSONObject(responseStr);
			// optString returns "" for an absent key, so a reply without cdnUrl falls back to the
			// default CDN base.
			String cdnUrl = resultObj.optString("cdnUrl");
			if (CommonUtils.isEmpty(cdnUrl)) {
				cdnUrl = "https://cdn.example/Elva";
			}
			
			// Double-quote characters are removed from each name; absent keys yield "" rather than
			// null, so replace always has a string to work on.
			String faqFileName = resultObj.optString("faqFileName").replace("\"", "");
			String faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
			String storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
			String faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");
			// The two save names come from the same helper, with true for the story file and false
			// for the FAQ file.
			String storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true);
			String faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);
			
			System.out.println("Elva SendSwitchLanRequestTask result:" + responseStr);
			// 获取FAQ碎片
			if(!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqAimlFileName)){
				// cdnUrl was given a default above, so this download is skipped only when
				// faqAimlFileName is empty.
				ABAimlJsonUtil.getFaqAimlFile(cdnUrl, faqAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
			}
			
			// 解析本地FAQ图文混排相关数据
			ABAimlJsonUtil.disposeFaqFile(cdnUrl, faqFileName);
			
			// 解析本地FAQ运营相关数据
			ABAimlJsonUtil.disposeFaqYYFile(cdnUrl, faqyyFileName);
			
			// 解析本地FAQ碎片文件数据
			ABAimlJsonUtil.disposeStoryAimlFile(cdnUrl, storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
			
		} catch (JSONException e) {
			// Malformed JSON gets the same handling as an empty reply.
			ABAimlJsonUtil.sendFaqTask();
			ABAimlJsonUtil.sendFaqOPTask();
			e.printStackTrace();
		}
	}
	

}
