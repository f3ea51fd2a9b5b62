/*
 * Process-wide singleton that holds the user, device and manufacturer info and the SDK's flags and
 * counters. init copies the caller's params into ManufacturerInfo. When an Activity is given, init
 * also stores it, initialises ElvaData, sets the device id, saves the appId and calls startInit,
 * which starts both MQTT clients through NetController and looks up the advertising id on a
 * separate thread. sendInitRequest later sets the download path and starts the HTTP init request,
 * and onInitalized reports completion to the Java callback and to the registered Unity object. The
 * class also turns tag lists from config maps into comma-joined strings and starts the
 * unread-fetch and VIP tasks on new threads.
 */
package com.miraro.chatbot.controller;

import android.app.Activity;

import com.miraro.chatbot.bot.AIBotConfigUtil;
import com.miraro.chatbot.core.sfsapi.SendFetchMsgTask;
import com.miraro.chatbot.core.sfsapi.SendSetVIPTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.sdk.MainLifecycleCallback;
import com.miraro.chatbot.utils.AdvertisingIdClient;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ElvaServiceController {
	/**
	 * The LazyHolder idiom creates the single instance when getInstance is first called, and JVM
	 * class initialisation runs that creation only once.
	 */
	private ElvaServiceController() {
	}

	private UserInfo userInfo = new UserInfo();
	private DeviceInfo deviceInfo = new DeviceInfo();
	private ManufacturerInfo manufacturerInfo = new ManufacturerInfo();
	/**
	 * Stays null until setEvaluationInfo is called.
	 */
	private EvaluationInfo evaluationInfo;
	private String accelerateDomain = "";
	/**
	 * Becomes true only in onInitalized, and only if an initialization callback was registered.
	 */
	private boolean isElvaServiceInitialized;
	private ELvaChatServiceSdk.OnInitializationCallback mOnInitializationCallback;
	private boolean evaluationFlag;
	private boolean storeReviewFlag;
	private int unReadMsgAmount;
	private boolean isNotConnected;
	/**
	 * Written by setUnreadMessageFetchUid immediately before it starts a SendFetchMsgTask thread.
	 */
	public static String unityUnreadMessageFetchUid = "";
	/**
	 * This and the next three fields stay empty until the matching register method runs; while the
	 * object name is empty, no Unity message is sent.
	 */
	private String unityInitGameObject = "";
	private String unityMessageArrivedGameObject = "";
	private String unityInitCallback = "";
	private String unityMessageArriveCallback = "";
	public boolean permissionFlag = true;
	public boolean hasSaveFaq = true;
	public boolean hasSaveFaqYY = true;
	public boolean hasSaveFaqForm = true;
	public int evaluateStar;
	public String SSIUrl = "";
	public boolean SSIFlag;
	public boolean hasSendConversation;

	public boolean useDeviceId;

	private static class LazyHolder {
		private static final ElvaServiceController instance = new ElvaServiceController();
	}

	public static ElvaServiceController getInstance() {
		return LazyHolder.instance;
	}

	/**
	 * Keys missing from params are stored as null. Without an Activity, only ManufacturerInfo is
	 * filled in, and startInit does not run.
	 */
	public void init(Activity activity, Map<String, String> params) {

		String appSecret = params.get("appSecret");
		String domain = params.get("domain");
		String appId = params.get("appId");
		String hostPackageName = params.get("hostPackageName");
		String hostAppVersion = params.get("hostAppVersion");
		String hostApplicationName = params.get("hostApplicationName");

		getManufacturerInfo().setAppKey(appSecret);
		getManufacturerInfo().setDomain(domain);
		getManufacturerInfo().setAppId(appId);
		getManufacturerInfo().setHostAppName(hostApplicationName);
		getManufacturerInfo().setHostAppVersion(hostAppVersion);
		getManufacturerInfo().setHostPackageName(hostPackageName);
		if (null != activity) {
			ChatServiceActivity.setActivity(activity);
			ElvaData elvaData = ElvaData.getInstance();
			try {
				elvaData.init();
				// 抬头具有唯一性的UUID放到DeviceInfo中
				getDeviceInfo().setDeviceId(elvaData.getSysUUID());

				// 保存客户的appid值
				if (!CommonUtils.isEmpty(appId)) {
					elvaData.saveAppId(appId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			startInit();
		}
	}

	/**
	 * Sets isElvaServiceInitialized back to false, so a repeated init counts as not initialised
	 * until onInitalized runs again.
	 */
	private void startInit() {
		// 初始化网络连接mqtt
		NetController.getInstance().init();
		System.out.println("Elva init------");
		isElvaServiceInitialized = false;

		// 线程获取google廣告標誌符
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(ChatServiceActivity
									.getActivity());
					String advertisingId = adInfo.getId();
					getDeviceInfo().setAdvertiseId(advertisingId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * For example, an external files dir "/x" and appId "42" give
	 * "/x/AIHlepSDK/DownloadFiles/42/". The AIBot file setup starts only when that path exists,
	 * but the HTTP init request is sent whenever an Activity is present.
	 */
	public void sendInitRequest() {
		if (null != ChatServiceActivity.getActivity()) {
			File file = ChatServiceActivity.getActivity().getExternalFilesDir(
					null);
			if (file != null) {
				String downloadFilePath = file.toString() + "/AIHlepSDK/DownloadFiles/"
						+ getInstance().getManufacturerInfo().getAppId() + "/";
				getManufacturerInfo().setDownloadFilePath(downloadFilePath);
				// 下载各个文件
				AIBotConfigUtil.initAIBotSupportXMLFile();
			} else {
				getManufacturerInfo().setDownloadFilePath("");
			}
			NetController.getInstance().sendHttpRequest(
					ChatServiceActivity.getActivity());
		} else {
			System.out.println("Elva sendInitRequest currentActivity null ----");
		}
	}

	/**
	 * 初始化登入SDK回呼方法
	 * 
	 * @param callback
	 */
	public void setOnInitializedCallback(
			ELvaChatServiceSdk.OnInitializationCallback callback) {
		mOnInitializationCallback = callback;
	}

	/**
	 * The Unity message is sent even when no Java callback is registered; in that case the
	 * initialised flag stays false.
	 */
	public void onInitalized() {
		if (mOnInitializationCallback != null) {
			mOnInitializationCallback.onInitialized();
			isElvaServiceInitialized = true;
		}
		sendInitDoneUnityMessage();
	}

	/**
	 * 註冊Unity初始化完成回呼
	 * 
	 * @param unityGameObject
	 */
	public void registerUnityOnInitializedCallback(String unityGameObject) {
		setUnityCallback(unityGameObject, "OnAIHelpInitialized");
	}

	public void registerUnityOnMessageArrivedCallback(String unityGameObject) {
		setUnityCallback(unityGameObject, "OnAIHelpMessageArrived");
	}

	/**
	 * 記錄Unity回呼的GameObject與方法名
	 * 
	 * @param unityGameObject
	 * @param methodName
	 */
	private void setUnityCallback(String unityGameObject, String methodName) {
		// Only these two method names are recognised; any other name is ignored.
		if (methodName.equals("OnAIHelpInitialized")) {
			unityInitGameObject = unityGameObject;
			unityInitCallback = methodName;
		} else if (methodName.equals("OnAIHelpMessageArrived")) {
			unityMessageArrivedGameObject = unityGameObject;
			unityMessageArriveCallback = methodName;
		}
	}

	/**
	 * 在啟動SendFetchMsgTask前進行uid判定
	 * 
	 * @param uid
	 */
	public void setUnreadMessageFetchUid(String uid) {
		// Acts only in Unity mode, and only when both uid and appId are non-empty; otherwise
		// nothing is stored and no task starts.
		if (MainLifecycleCallback.isUnity) {
			String appid = getInstance().getManufacturerInfo().getAppId();
			if (!CommonUtils.isEmpty(uid) && !CommonUtils.isEmpty(appid)) {
				unityUnreadMessageFetchUid = uid;
				new Thread((new SendFetchMsgTask())).start();
			}
		}
	}

	public void setVIP(final String userName, final String userId, final String customData) {
		String appId = getInstance().getManufacturerInfo().getAppId();
		// The VIP task needs an appId, so before init sets one the call only logs.
		if (!CommonUtils.isEmpty(appId)) {
			new Thread((new SendSetVIPTask(userName, userId, customData, appId))).start();
		}else {
			System.out.println("Elva setVIP appid null");
		}

	}

	private void sendInitDoneUnityMessage() {
		if (MainLifecycleCallback.isUnity) {
			if (!CommonUtils.isEmpty(unityInitGameObject)) {
				UnityPlayer.UnitySendMessage(unityInitGameObject, unityInitCallback, "");
			}
		}
	}

	public void sendMessageArrivedUnityMessage() {

		if (MainLifecycleCallback.isUnity) {
			if (!CommonUtils.isEmpty(unityMessageArrivedGameObject)) {
				UnityPlayer.UnitySendMessage(unityMessageArrivedGameObject, unityMessageArriveCallback, "");
			}
		}
		return;
	}

	/**
	 * newConfig is the caller's map, so the input is changed in place and then returned. Values
	 * must be a HashMap and ArrayLists, or the casts throw ClassCastException.
	 */
	public HashMap parseConfigDictionary(HashMap config) {
		HashMap newConfig = new HashMap();

		if (config == null)
			return newConfig;
		newConfig = config;

		// 获取hs-tags
		HashMap hsCustomMeta = (HashMap) newConfig.get("hs-custom-metadata");
		HashMap ElvaCustomMeta = (HashMap) newConfig
				.get("elva-custom-metadata");
		// "hs-custom-metadata" takes priority; "elva-custom-metadata" is used only when it is
		// absent. The result is still written back under "hs-custom-metadata".
		if (hsCustomMeta == null) {
			hsCustomMeta = ElvaCustomMeta;
		}

		if (hsCustomMeta != null) {
			ArrayList<String> tags1 = (ArrayList<String>) hsCustomMeta
					.get("hs-tags");
			ArrayList<String> tags = (ArrayList<String>) hsCustomMeta
					.get("elva-tags");
			// A non-empty "elva-tags" list wins over "hs-tags". For example, elva-tags
			// ["VIP","Pay"] becomes "vip,pay" and is stored under "hs-tags".
			if (tags == null || tags.size() == 0) {
				tags = tags1;
			}
			if (tags != null && tags.size() > 0) {
				String tagsArray[] = tags.toArray(new String[tags
						.size()]);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < tagsArray.length; i++) {
					if (i > 0)
						sb.append(",");
					sb.append(tagsArray[i].toLowerCase());
				}
				String tags_str = sb.toString();
				hsCustomMeta.put("hs-tags", tags_str);
			}
			// The metadata map is replaced by a JSONObject even when neither tag list was present.
			newConfig.put("hs-custom-metadata", new JSONObject(hsCustomMeta));
		}
		return newConfig;
	}

	/**
	 * Uses the same metadata and tag selection as parseConfigDictionary, but only returns the
	 * lowercase comma-joined string and does not write it into the map. It returns "" for a null
	 * config or when there are no tags.
	 */
	public String parseConfigVIPDictionary(HashMap config) {
		String tagsVIP = "";
		HashMap newConfig = new HashMap();
		String tags_str = "";

		if (config == null)
			return "";
		newConfig = config;

		// 获取hs-tags
		HashMap hsCustomMeta = (HashMap) newConfig.get("hs-custom-metadata");
		HashMap ElvaCustomMeta = (HashMap) newConfig
				.get("elva-custom-metadata");
		if (hsCustomMeta == null) {
			hsCustomMeta = ElvaCustomMeta;
		}

		if (hsCustomMeta != null) {
			ArrayList<String> tags1 = (ArrayList<String>) hsCustomMeta
					.get("hs-tags");
			ArrayList<String> tags = (ArrayList<String>) hsCustomMeta
					.get("elva-tags");
			if (tags == null || tags.size() == 0) {
				tags = tags1;
			}
			if (tags != null && tags.size() > 0) {
				String tagsArray[] = tags.toArray(new String[tags
						.size()]);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < tagsArray.length; i++) {
					if (i > 0)
						sb.append(",");
					sb.append(tagsArray[i].toLowerCase());
				}
				tags_str = sb.toString();
				tagsVIP = tags_str;
			}
		}
		return tagsVIP;
	}

	/**
	 * get fcm token request
	 */
	public void sendFcmTokenRequest() {
		NetController.getInstance().SendFcmTokenRequest();
	}

	public boolean isEvaluationFlag() {
		return evaluationFlag;
	}

	public void setEvaluationFlag(boolean evaluationFlag) {
		this.evaluationFlag = evaluationFlag;
	}

	public void setStoreReviewFlag(boolean storeReview) {
		this.storeReviewFlag = storeReview;
	}

	public boolean isStoreReviewNeed() {
		return storeReviewFlag;
	}

	public EvaluationInfo getEvaluationInfo() {
		return this.evaluationInfo;
	}

	public void setEvaluationInfo(EvaluationInfo evaluationInfo) {
		this.evaluationInfo = evaluationInfo;
	}

	public void setIsNotConnected(boolean isNotConnected) {
		this.isNotConnected = isNotConnected;
	};

	public boolean isNotConnected() {
		return this.isNotConnected;
	};

	public boolean getIsElvaServiceInitilized() {
		return isElvaServiceInitialized;
	}

	public int getUnReadMsgAmount() {
		return unReadMsgAmount;
	}

	public void setUnReadMsgAmount(int unReadMsgAmount) {
		this.unReadMsgAmount = unReadMsgAmount;
	}

	/**
	 * Adds count with no bounds check, so a negative count lowers the total.
	 */
	public void addUnReadMsgAmount(int count) {
		unReadMsgAmount += count;
	}

	public ManufacturerInfo getManufacturerInfo() {
		return manufacturerInfo;
	}

	public void setManufacturerInfo(ManufacturerInfo manufacturerInfo) {
		this.manufacturerInfo = manufacturerInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setGameInfo(String gameName) {
		getManufacturerInfo().setGameName(gameName);
	}

	public void setAppId(String appid) {
		getManufacturerInfo().setAppId(appid);
	}

	public void setAccelerateDomain(String domain) {
		accelerateDomain = domain;
	}

	public String getAccelerateDomain() {
		return accelerateDomain;
	}

	/**
	 * Stored in ElvaData, which is where SendSwitchLanRequestTask reads the language for its
	 * request.
	 */
	public void setUserLanguage(String lanCode) {
		ElvaData.getInstance().setUserLanguage(lanCode);
	}
}
