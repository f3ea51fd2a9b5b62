/*
 * Runs the SDK initialization through a fixed proxy host; SendRequestTask starts it after both of
 * its direct init attempts come back empty. On run it sets two shared static flags and starts the
 * daily-active stats task on its own thread. It then posts the app and device fields to the proxy
 * init endpoint. From the JSON reply it takes the port, file names, topic, reward flag, CDN base
 * and chat length, while every server host and service URL is fixed to the proxy host. Those
 * values go into the static ABKCPMqtt and NetMQTT settings, and the file names go to
 * ABAimlJsonUtil.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.http.SendDauStatNewProxyTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.utils.ABAimlJsonUtil;
import com.miraro.chatbot.utils.ABDownloadUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendRequestProxyTask implements Runnable{

	/**
	 * Created lazily in getInitReqData and refilled on each call, so keys are overwritten rather
	 * than added.
	 */
	private Map<String, String> dataMap;
	
	private Context context;

	/**
	 * Set by getInitReqData and read later in sendNetReq for SendLogUtil, so it only holds a value
	 * after the request has been built.
	 */
	private String gameInfo;

	public SendRequestProxyTask(Context context){
		this.context = context;
	}


	@Override
	public void run() {
		try{
			// Shared static flags: this path sets isProxyReq to true while SendRequestTask sets it
			// to false, so whichever init ran last decides the value other code reads.
			ABMqttUtil.isProxyReq = true;
			AIBotManager.isLocalGetData = false;

			// The stats task starts on its own thread before the init request, so it runs
			// alongside it and neither waits for nor uses the proxy reply.
			sendDauStatTask();
			sendNetReq();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendNetReq() {
		try{
			// A null or empty reply ends the run here: no settings are pushed, onInitalized is not
			// called, and this class has no further fallback.
			String responseStr = getInitReqData();
			if (TextUtils.isEmpty(responseStr)) {
			    System.out.println("Elva SendRequestProxyTask responseStr is still null!! ");
				return;
			}
			JSONObject resultObj = new JSONObject(responseStr);
			System.out.println("Elva SendRequestProxyTask result:" + responseStr);

			// gameInfo was filled by getInitReqData above, which is why this call comes after it.
			SendLogUtil.setGameInfo(gameInfo);

			// Any exception from parsing or from the steps below, such as an empty or non-numeric
			// svrport reaching Integer.parseInt, lands in the catch and skips every remaining
			// step, including onInitalized.
			setNetResponseData(resultObj);
			disponseAllData();
		}catch (Exception e){
			System.out.println("Elva sendHttpProxyRequest responseStr is still Exception!!");
			e.printStackTrace();
		}
	}

	/**
	 * Fills the form fields from the manufacturer info, device id, SDK version, collected game and
	 * phone info and user language, posts them to the proxy init endpoint and returns the raw
	 * response body. Manufacturer and device info come from the controller singleton and are
	 * dereferenced directly, so a null there throws out to the catch in sendNetReq.
	 */
	private String getInitReqData() {
		if(dataMap==null)
			dataMap = new HashMap<String, String>();
		
		ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
		gameInfo = DeviceUtils.getGameInfoPhoneInfoForWeb(context);
		
		dataMap.put("appId", manufacturerInfo.getAppId());
		dataMap.put("appKey", manufacturerInfo.getAppKey());
		dataMap.put("domain", manufacturerInfo.getDomain());
		dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
		dataMap.put("sdkVersion", Constants.SDK_VERSION);
		dataMap.put("gameInfo", gameInfo);
		dataMap.put("lan", ElvaData.getInstance().getUserLanguage());

		HttpURLData httpURLData = new HttpURLData("https://proxy.aihelp.net/elva/api/init");
		httpURLData.sendPostHttpRequest(dataMap);
		
		return httpURLData.getResponseData();
	}
	
	/**
	 * Filled by setNetResponseData and read by disponseAllData and the two set...AssembleData
	 * methods; the port stays a string until each client setup parses it.
	 */
	private String svrport; 	// 端口
	private String svrip; 	
	private String svrKcpIp; 
	private String faqFileName; // 存储faq文件名称
	private String faqyyFileName; // 存储faq文件名称
	private String storyAimlFileName;
	private String storyAimlFileNameSave;
	private String faqAimlFileName;
	private String faqAimlFileNameSave;
	private String faqDataUrl;
	private String faqDataUrlForm;
	private String faqYYDataUrl;
	private String showUrl;
	private String logUrl;
	private String forumUrl;
	private String forumBestUrl;
	private String uploadImgUrl;
	private String apiDomain;
	private String vipChatDomain;
	private boolean isReward;
	
	private String topic;
	private String cdnUrl;
	
	/**
	 * Server hosts and all service URLs are fixed to the proxy host here rather than read from the
	 * reply; only the port, file names, topic, reward flag, CDN base and chat length come from the
	 * reply.
	 */
	private void setNetResponseData(JSONObject resultObj) {

		svrip = "app1.im.studio.example";
		svrKcpIp = "app1.im.studio.example";
		faqDataUrl = "https://proxy.aihelp.net/elva/api/faqs";
		faqYYDataUrl = "https://proxy.aihelp.net/elva/api/faqs1";
		faqDataUrlForm = "https://proxy.aihelp.net/elva/api/faqs2";
		uploadImgUrl = "https://proxy.aihelp.net/FileService/api/upload";
		showUrl = "https://proxy.aihelp.net/elva/mFAQ/show.aspx";
		logUrl = "https://proxy.aihelp.net/elva/api/point";
		forumUrl = "https://proxy.aihelp.net/forum";
		forumBestUrl = "https://proxy.aihelp.net/forum/home/index/bestlist";
		apiDomain = "proxy.aihelp.net";
		vipChatDomain = "proxy.aihelp.net";

		svrport = resultObj.optString("svrport");
		// optString yields an empty string for a missing key, and double quotes are stripped from
		// file names, so the reply value "faq.json" with its quotes becomes faq.json.
		faqFileName = resultObj.optString("faqFileName").replace("\"", "");
		faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
		storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
		faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");

		topic = resultObj.optString("topic");
		// optBoolean gives false when the key is missing.
		isReward = resultObj.optBoolean("isReward");

		// The saved names are derived from the raw names with a different boolean flag for the
		// story file and the FAQ file; both feed the AIML handlers in disponseAllData.
		storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true);
		faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);

		cdnUrl = resultObj.optString("cdnUrl");

		// Chat length is applied only when the key exists and its value is non-empty; a value of
		// 200 sets it to 200, while a non-numeric value makes parseInt throw and aborts init
		// through the catch in sendNetReq.
		if(resultObj.has("chatLength")) {
			String chatLength = resultObj.optString("chatLength");
			if (!TextUtils.isEmpty(chatLength)){
				ElvaData.setChatLength(Integer.parseInt(chatLength));
			}
		}
		// Receives the whole reply object, after every field has been read from it.
		ABAimlJsonUtil.sendNetSpeed(resultObj);
	}

	/**
	 * disposeAssembleData must run first because it replaces an empty cdnUrl with the default CDN
	 * base that the four file handlers below depend on.
	 */
	private void disponseAllData() {
		disposeAssembleData();

		// 两个FAQ AIML文件处理
		ABAimlJsonUtil.disposeFaqAimlFile(cdnUrl,faqAimlFileName, storyAimlFileNameSave,faqAimlFileNameSave);
		// FAQjson数据
		ABAimlJsonUtil.disposeFaqFile(cdnUrl, faqFileName);
		//在线运营数据
		ABAimlJsonUtil.disposeFaqYYFile(cdnUrl, faqyyFileName);
		// 噩梦剧情AIML文件处理
		ABAimlJsonUtil.disposeStoryAimlFile(cdnUrl, storyAimlFileName,storyAimlFileNameSave,faqAimlFileNameSave);
	}
	
	/**
	 * 从网络获取信息之后做相关处理
	 */
	private void disposeAssembleData(){

		// A missing or empty cdnUrl in the reply is replaced by the default CDN base here.
		if(CommonUtils.isEmpty(cdnUrl))
			cdnUrl = "https://cdn.aihelp.net/Elva";

		if(CommonUtils.isEmpty(forumUrl))
			forumUrl = "https://proxy.aihelp.net/forum";

		if(CommonUtils.isEmpty(forumBestUrl))
			forumBestUrl = "https://proxy.aihelp.net/forum/home/index/bestlist";

		// Both clients are configured before the FAQ form task starts and before onInitalized, so
		// the settings are already in place when the controller is notified.
		setKcpMqttDisposeAssembleData();
		setMqttDisposeAssembleData();

		new Thread(new SendFaqTaskForm()).start();
		// onInitalized is called before disponseAllData hands the files to ABAimlJsonUtil, so
		// initialization is reported before those file steps run.
		ElvaServiceController.getInstance().onInitalized();
	}

	/**
	 * Pushes the reply values into the static ABKCPMqtt settings with svrKcpIp as host. Because
	 * the port goes through parseInt, an empty port throws partway through and leaves NetMQTT
	 * unconfigured.
	 */
	private void setKcpMqttDisposeAssembleData() {
		if(!CommonUtils.isEmpty(apiDomain))
			ABKCPMqtt.setApiDomain(apiDomain);
		else
			NetMQTT.setApiDomain("proxy.aihelp.net");
		if(!CommonUtils.isEmpty(vipChatDomain))
			ABKCPMqtt.setVipChatDomain(vipChatDomain);
		else
			NetMQTT.setVipChatDomain("proxy.aihelp.net");

		// TopicInfo is set here and again in setMqttDisposeAssembleData with the same value.
		TopicInfo.setTopic(topic);
		ABKCPMqtt.setShowUrl(showUrl);
		ABKCPMqtt.setForumUrl(forumUrl);
		ABKCPMqtt.setForumBestUrl(forumBestUrl);

		ABKCPMqtt.setKcpIp(svrKcpIp);
		ABKCPMqtt.setPort(Integer.parseInt(svrport));
		ABKCPMqtt.setIsReward(isReward);
		ABKCPMqtt.setUploadUrl(uploadImgUrl);
		ABKCPMqtt.setFaqDataUrl(faqDataUrl);
		ABKCPMqtt.setFaqYYDataUrl(faqYYDataUrl);
		ABKCPMqtt.setFaqDataUrlForm(faqDataUrlForm);
		ABKCPMqtt.setLogUrl(logUrl);
	}

	/**
	 * Mirrors the KCP setup for NetMQTT with svrip as host; both hosts hold the same fixed proxy
	 * host in this class.
	 */
	private void setMqttDisposeAssembleData() {
		if(!CommonUtils.isEmpty(apiDomain))
			NetMQTT.setApiDomain(apiDomain);
		else
			NetMQTT.setApiDomain("proxy.aihelp.net");
		if(!CommonUtils.isEmpty(vipChatDomain))
			NetMQTT.setVipChatDomain(vipChatDomain);
		else
			NetMQTT.setVipChatDomain("proxy.aihelp.net");

		TopicInfo.setTopic(topic);
		NetMQTT.setShowUrl(showUrl);
		NetMQTT.setForumUrl(forumUrl);
		NetMQTT.setForumBestUrl(forumBestUrl);

		NetMQTT.setIP(svrip);
		NetMQTT.setPort(Integer.parseInt(svrport));
		NetMQTT.setIsReward(isReward);
		NetMQTT.setUploadUrl(uploadImgUrl);
		NetMQTT.setFaqDataUrl(faqDataUrl);
		NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
		NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
		NetMQTT.setLogUrl(logUrl);
	}

	/**
	 * Fire-and-forget: the thread is not joined, and failures inside it never reach the catch in
	 * run.
	 */
	private void sendDauStatTask() {
		SendDauStatNewProxyTask sendHttpProxyTask = new SendDauStatNewProxyTask();
		Thread testThread = new Thread(sendHttpProxyTask, "窗口一");
		testThread.start();
	}

}
