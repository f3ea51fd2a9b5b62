/*
 * Performs the direct SDK initialization. It posts app and device fields to the init endpoint,
 * parses the JSON reply into hosts, port, service URLs, file names and settings, pushes them into
 * the static ABKCPMqtt and NetMQTT settings, and hands the file names to ABAimlJsonUtil. An empty
 * reply is retried once, against the accelerate domain if the controller has one or else against
 * the default endpoint. If that retry is also empty, SendRequestProxyTask is started on a new
 * thread. After the reply is handled, the daily-active stats task is scheduled on the caller's
 * Timer at the period from the reply.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.http.SendDauStatTask;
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
import java.util.Timer;

import org.json.JSONObject;

public class SendRequestTask implements Runnable{

	private Context context;
	private Map<String, String> dataMap;

	/**
	 * Seconds between stats runs, taken from initPeriod in the reply; a missing key, or a failed
	 * init in a fresh instance, leaves it 0, which disables scheduling.
	 */
	private long initPeriod;

	/**
	 * Supplied by the caller and used only to schedule the stats task; a null timer disables
	 * scheduling, and nothing here cancels it.
	 */
	private Timer m_timer;

	private String gameInfo;

	public SendRequestTask(Context context, Timer timer){
		this.context = context;
		this.m_timer = timer;
	}

	@Override
	public void run() {
		try{
			// Marks this as the direct path; SendRequestProxyTask sets the same flag to true when
			// the fallback runs.
			ABMqttUtil.isProxyReq = false;
			AIBotManager.isLocalGetData = false;

			// Runs after the response is parsed, so it uses this reply's initPeriod. An exception
			// here, such as from a negative period, is caught below.
			sendNetReq();
			sendDauStatTask();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When both attempts fail, this method returns without touching any settings; the proxy task
	 * takes over on its own thread, and neither this method nor run waits for it.
	 */
	private void sendNetReq() {
		try{
			String responseStr = getInitReqData();
			// The retry reuses dataMap as filled by getInitReqData, so the same fields are posted
			// again.
			if (TextUtils.isEmpty(responseStr)) {
				String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
				HttpURLData httpURLData;
				// With an accelerate domain, the retry URL is https plus that host plus the same
				// init path; without one, the default init endpoint is simply tried a second time.
				if(!CommonUtils.isEmpty(accelerateDomain)){
					String fallbackUrl = String.format("https://%s/elva/api/init", accelerateDomain);
					System.out.println("Elva sendHttpRequest fallbackUrl is:" + fallbackUrl);;
					httpURLData = new HttpURLData(fallbackUrl);
				}else{
					httpURLData = new HttpURLData("https://cs30.net/elva/api/init");
					System.out.println("Elva sendHttpRequest SDK_INIT_URL_FALLBACK is:https://cs30.net/elva/api/init");
				}
				httpURLData.sendPostHttpRequest(dataMap);
				responseStr = httpURLData.getResponseData();
				// Only an empty second reply hands off to the proxy path; a non-empty one
				// continues below like a first-try success.
				if(TextUtils.isEmpty(responseStr)){
					sendProxyIranReq();
					return;
				}
			}
			JSONObject resultObj = new JSONObject(responseStr);
			System.out.println("Elva SendRequestNewTask result:" + responseStr);

			SendLogUtil.setGameInfo(gameInfo);
			// Any exception from parsing or from the steps below, such as a non-numeric svrport,
			// is printed here and skips the rest, including onInitalized.
			setNetResponseData(resultObj);
			disponseAllData();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Posts the same fields as the proxy task, but to the direct init endpoint. dataMap is created
	 * once and refilled, so the retry in sendNetReq posts exactly these values.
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

		HttpURLData httpURLData = new HttpURLData("https://cs30.net/elva/api/init");
		httpURLData.sendPostHttpRequest(dataMap);
		
		return httpURLData.getResponseData();
	}
	
	/**
	 * Filled by setNetResponseData and read by disponseAllData and the two set...AssembleData
	 * methods; the port stays a string until parsed for each client.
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
	 * Unlike the proxy task, every host and URL comes from the reply. optString turns a missing
	 * key into an empty string. Empty forum URLs, CDN base and domains get defaults later in
	 * disposeAssembleData; other empty URLs are passed on as they are.
	 */
	private void setNetResponseData(JSONObject resultObj) {

		svrip = resultObj.optString("svrip");
		svrKcpIp = resultObj.optString("kcpServer");
		faqDataUrl = resultObj.optString("faqdata");
		faqYYDataUrl = resultObj.optString("faqYYdata");
		faqDataUrlForm = resultObj.optString("faqdataForm");

		svrport = resultObj.optString("svrport");
		uploadImgUrl = resultObj.optString("upload");
		showUrl = resultObj.optString("show_url");
		logUrl = resultObj.optString("point");
		forumUrl = resultObj.optString("forumUrl");
		forumBestUrl = resultObj.optString("forumBestUrl");
		apiDomain = resultObj.optString("apiDomain");
		vipChatDomain = resultObj.optString("vipChatDomain");
		// Double quotes are stripped from each file name, so a quoted name from the reply ends up
		// bare.
		faqFileName = resultObj.optString("faqFileName").replace("\"", "");
		faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
		storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
		faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");

		topic = resultObj.optString("topic");
		isReward = resultObj.optBoolean("isReward");

		storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true);
		faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);

		cdnUrl = resultObj.optString("cdnUrl");
		// optLong returns 0 for a missing key; a value of 300 later schedules the stats task every
		// 300 seconds.
		initPeriod = resultObj.optLong("initPeriod");
		// Chat length is applied only when present and non-empty; a non-numeric value makes
		// parseInt throw and aborts the rest of init.
		if(resultObj.has("chatLength")) {
			String chatLength = resultObj.optString("chatLength");
			if (!TextUtils.isEmpty(chatLength)){
				ElvaData.setChatLength(Integer.parseInt(chatLength));
			}
		}
		ABAimlJsonUtil.sendNetSpeed(resultObj);
	}

	/**
	 * disposeAssembleData runs first so the file handlers below see the default CDN base when the
	 * reply gave none.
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

		// Defaults fill a missing cdnUrl and forum URLs before they are pushed to the clients and
		// used by the file handlers.
		if(CommonUtils.isEmpty(cdnUrl))
			cdnUrl = "https://cdn.aihelp.net/Elva";

		if(CommonUtils.isEmpty(forumUrl))
			forumUrl = "https://aihelp.net/forum";

		if(CommonUtils.isEmpty(forumBestUrl))
			forumBestUrl = "https://aihelp.net/forum/home/index/bestlist";

		// Both clients are configured before the FAQ form task starts and before onInitalized is
		// called.
		setKcpMqttDisposeAssembleData();
		setMqttDisposeAssembleData();

		new Thread(new SendFaqTaskForm()).start();

		ElvaServiceController.getInstance().onInitalized();
	}

	private void setKcpMqttDisposeAssembleData() {
		// An empty apiDomain or vipChatDomain from the reply falls back to a fixed domain,
		// separately for each client.
		if(!CommonUtils.isEmpty(apiDomain))
			ABKCPMqtt.setApiDomain(apiDomain);
		else
			ABKCPMqtt.setApiDomain("cs30.net");

		if(!CommonUtils.isEmpty(vipChatDomain))
			ABKCPMqtt.setVipChatDomain(vipChatDomain);
		else
			ABKCPMqtt.setVipChatDomain("aihelp.net");

		TopicInfo.setTopic(topic);
		ABKCPMqtt.setShowUrl(showUrl);
		ABKCPMqtt.setForumUrl(forumUrl);
		ABKCPMqtt.setForumBestUrl(forumBestUrl);

		ABKCPMqtt.setKcpIp(svrKcpIp);
		// parseInt throws for an empty or non-numeric svrport, which stops here before NetMQTT is
		// configured and before onInitalized.
		ABKCPMqtt.setPort(Integer.parseInt(svrport));
		ABKCPMqtt.setIsReward(isReward);
		ABKCPMqtt.setUploadUrl(uploadImgUrl);
		ABKCPMqtt.setFaqDataUrl(faqDataUrl);
		ABKCPMqtt.setFaqYYDataUrl(faqYYDataUrl);
		ABKCPMqtt.setFaqDataUrlForm(faqDataUrlForm);
		ABKCPMqtt.setLogUrl(logUrl);
	}

	private void setMqttDisposeAssembleData() {
		if(!CommonUtils.isEmpty(apiDomain))
			NetMQTT.setApiDomain(apiDomain);
		else
			NetMQTT.setApiDomain("cs30.net");
		if(!CommonUtils.isEmpty(vipChatDomain))
			NetMQTT.setVipChatDomain(vipChatDomain);
		else
			NetMQTT.setVipChatDomain("aihelp.net");

		TopicInfo.setTopic(topic);
		NetMQTT.setShowUrl(showUrl);
		NetMQTT.setForumUrl(forumUrl);
		NetMQTT.setForumBestUrl(forumBestUrl);

		// NetMQTT connects to svrip, while ABKCPMqtt uses the separate kcpServer host from the
		// reply.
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
	 * Schedules only when the reply gave a non-zero period and a timer was supplied. Delay and
	 * period are both initPeriod converted to milliseconds, so 60 gives a first run after 60000 ms
	 * and then one every 60000 ms. Every call adds a new repeating task to the timer.
	 */
	private void sendDauStatTask() {
		if(initPeriod!=0 && m_timer != null){
			SendDauStatTask sendDauStatTask = new SendDauStatTask(context);
			m_timer.schedule(sendDauStatTask, initPeriod * 1000, initPeriod * 1000);
		}
	}

	/**
	 * Starts the proxy init on a new thread and returns at once. setNetResponseData is skipped on
	 * this path, so this run leaves initPeriod unchanged.
	 */
	private void sendProxyIranReq(){
		SendRequestProxyTask sendRequestProxyTask = new SendRequestProxyTask(context);
		Thread testThread = new Thread(sendRequestProxyTask, "窗口一");
		testThread.start();
	}
}
