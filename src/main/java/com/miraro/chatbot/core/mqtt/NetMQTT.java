/*
 * Keeps one MQTT callback connection per process for the chat client and routes commands over it.
 * connect or reConnect builds a TopicInfo from the user or device id, opens the connection with
 * MsgListener attached and subscribes to the client's wildcard topic. Once that subscription
 * succeeds, a login command is published, provided init() ran first. Outgoing commands go to the
 * normal topic plus the command name, and commands awaiting a reply wait in the static sendList
 * under that name. Incoming messages are parsed and dispatched on their cmd value to the pending
 * command of the same name, which is then removed.
 */
package com.miraro.chatbot.core.mqtt;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.utils.ABJsonUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class NetMQTT {

	/**
	 * Rebuilt on every startConnect that gets past the early return; it supplies both the
	 * subscribe topic and the prefix of every published topic.
	 */
	private TopicInfo topicInfo;

	/**
	 * Static, so these can be set through setIP/setPort before the instance exists and apply to
	 * every caller.
	 */
	private static int mPort = 1883;
	private static String mIp = "203.0.113.10";

	/**
	 * Base of every FAQ page URL built by getFAQUrl; setShowUrl replaces it for all later calls.
	 */
	private static String showUrl = "https://support.example/faq/show.aspx";
	private static String uploadUrl = "";
	private static String uploadpingUrl = "";
	private static String uploadpingCallbackUrl = "";

	private static String forumUrl = "";
	private static String forumBestUrl = "";
	private static String apiDomain = "";
	private static String vipChatDomain = "";

	private static String faqDataUrl = "";
	private static String faqYYDataUrl = "";

	private static String faqDataUrlForm = "";

	private static String logUrl = "";
	
	/**
	 * Null while disconnected; set in mqttConnect and cleared by disconnect. sendToServer drops
	 * commands while it is null.
	 */
	private CallbackConnection connection;
	/**
	 * True after MsgListener.onConnected and false after any disconnect or connect failure;
	 * startConnect skips reconnecting only when this is true and connection is non-null.
	 */
	private boolean connected;
	/**
	 * Counts onConnected calls and is never reset, so the first connection counts as one.
	 */
	private int reConnectCount;
	/**
	 * Gate for sendLoginCommand: unless init() ran before the subscription succeeds, no login is
	 * sent for that connection.
	 */
	private boolean isInited;
	/**
	 * Passed on to the welcome-text and login-command helpers, so it must be set before
	 * startConnect runs.
	 */
	private boolean vipChat;
	/**
	 * Set when a reconnect is issued, not when it succeeds, and cleared only through
	 * setReConnectStarted; while it is true, reConnect does nothing.
	 */
	private static boolean reConnectStarted;
	private static boolean isReward=false;
	
	public static boolean isReceiveEvaluationInfo = false;
	/**
	 * Pending commands keyed by command name, shared statically: a second command with the same
	 * name replaces the first, and only the newest gets the reply.
	 */
	private static Map<String, AbstractMsgCommand> sendList = new HashMap<String, AbstractMsgCommand>();

	private NetMQTT() {
	}

	/**
	 * The instance is created once, on first use, when the JVM initialises LazyHolder.
	 */
	public static synchronized NetMQTT getInstance() {
		return LazyHolder.instance;
	}

	private static class LazyHolder {
		private static final NetMQTT instance = new NetMQTT();
	}

	public void init() {
		isInited = true;
	}
	
	/**
	 * Always attempts a connection and leaves reConnectStarted untouched.
	 */
	public void connect(boolean isHuman) {
		vipChat = isHuman;
		startConnect(false);
	}

	public void reConnect(boolean isHuman) {
		vipChat = isHuman;
		if (!isReConnectStarted()) {
			startConnect(true);
		}
	}

	/**
	 * Returns early while a live connection exists; a dropped one is closed before it is replaced.
	 * topicInfo must be built before getCreateMqtt and mqttSubscribe, because both read it.
	 */
	private void startConnect(boolean isReconnected) {
		ABKCPMqttHelper.mqttType = 1;
		ABMqttUtil.setUseLocalWelcomeText(false);
		if (connected && connection != null) {
			return;
		}
		disconnect();
		String appId = ElvaServiceController.getInstance().getManufacturerInfo()
				.getAppId();
		String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
		// Without a user id, the device id is used both as the MQTT identity passed to
		// getCreateMqtt and as the fallback topic key.
		if (gameUid == null || gameUid.equals("")) {
			gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}
		// With useDeviceId set, topics are keyed by the device id even when a user id exists,
		// while gameUid still goes to getCreateMqtt.
		if (ElvaServiceController.getInstance().useDeviceId) {
			topicInfo = new TopicInfo(ElvaServiceController.getInstance()
					.getDeviceInfo().getDeviceId(), appId);
		} else {
			topicInfo = new TopicInfo(gameUid, appId);
		}
		// Failures while creating, connecting or subscribing are only printed; the caller gets no
		// signal.
		try {
			MQTT mqtt = ABMqttUtil.getCreateMqtt(topicInfo, appId, gameUid);
			ABMqttUtil.setLocalWelcomeText(vipChat, isReconnected);
			mqttConnect(mqtt, isReconnected);
			mqttSubscribe();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void mqttConnect(MQTT mqtt, boolean isReconnected) {
		final CallbackConnection current = mqtt.callbackConnection();
		connection = current;
		connection.listener(new MsgListener());
		// connect returns before its outcome is known; startConnect then calls mqttSubscribe right
		// away rather than from onSuccess.
		connection.connect(new Callback<Void>() {
			public void onSuccess(Void v) {
				Log.o().out1("Elva connect onSuccess!");
			}

			@Override
			public void onFailure(Throwable value) {
				Log.e("Elva", "connect onFailure!");
				value.printStackTrace();
				// disconnect() nulls the connection, so the next startConnect builds a fresh one
				// instead of returning early. A connection that startConnect already closed and
				// replaced fails here too, and leaves its successor alone.
				if (connection == current) {
					disconnect();
					connected = false;
				}
			}
		});
		// Marks that a reconnect has begun, so further reConnect calls are ignored until something
		// clears the flag.
		if (isReconnected) {
			setReConnectStarted(true);
		}
	}

	private void mqttSubscribe() {
		// Subscribes to the sub topic, which ends in the "#" wildcard, at most-once delivery.
		Topic[] topics = { new Topic(topicInfo.getClientSubTopic(),
				QoS.AT_MOST_ONCE) };
		connection.subscribe(topics, new Callback<byte[]>() {
			public void onSuccess(byte[] qoses) {
				Log.o().out1(
						"Elva MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题成功..."
								+ topicInfo.getClientSubTopic());
				// Login goes out only after the subscription succeeds, so MsgListener can receive
				// the reply on the subscribed topic.
				sendLoginCommand();
			}

			public void onFailure(Throwable value) {
				Log.o().out1(
						"Elva MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题失败!"
								+ value.getMessage());
				value.printStackTrace();
			}
		});
	}

	private void sendLoginCommand() {
		if (!isInited) {
			return;
		}
		// A null map means no login is sent and nothing is stored.
		Map<String, Object> map = ABMqttUtil.getLoginCommand(vipChat);
		if (map != null) {
			CBLoginCommand loginCommand = new CBLoginCommand(map);
			sendToServer(loginCommand);
			// Stored under its command name so onResponse can match the reply to it and call
			// handleResponse.
			sendList.put(loginCommand.getCommandName(), loginCommand);// 数据发送列表
		}
	}

	public void logout() {
		disconnect();
	}

	/**
	 * Marks the connection down and drops the reference at once, without waiting for the
	 * asynchronous disconnect, whose callbacks only log. It does nothing when there is no
	 * connection, so repeated calls are harmless.
	 */
	public void disconnect() {
		if (connection != null) {
			connected =false;
			connection.disconnect(new Callback<Void>() {
				@Override
				public void onSuccess(Void value) {
					Log.o().out1("Elva disconnect onSuccess");
				}

				@Override
				public void onFailure(Throwable value) {
					Log.o().out1("Elva disconnect onFailure");
				}
			});
			connection = null;
		}
	}

	/**
	 * Inner class, so its callbacks write the outer instance's connected and reConnectCount.
	 */
	class MsgListener implements Listener {
		public void onConnected() {
			connected = true;
			reConnectCount++;
		}

		public void onDisconnected() {
			connected =false;
			// Example: after six onConnected calls the count is 6, so the next drop calls logout,
			// which nulls the connection and stops all sends.
			if (reConnectCount > 5) {
				logout();
			}
		}

		@Override
		public void onPublish(UTF8Buffer topic, final Buffer buffer,
				Runnable onComplete) {
			Log.o().out1("Elva Mqtt onPublish Listener 接收成功! topic : " + topic.toString()
					+ " ------ message : " + new String(buffer.toByteArray()));
			try {
				// Completes delivery before parsing, so a message whose parsing throws is still
				// acknowledged.
				onComplete.run();
				Map<String, Object> message = ABMqttUtil.getMqttPublishResult(
						topic, buffer);
				if (message != null) {
					onResponse(message);
				}
			} catch (Exception e) {
				Log.o().out1("Elva Mqtt onPublish response error:"
						+ e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable value) {
			Log.o().out1("Elva Mqtt onPublish Listener onFailure"
					+ value.getMessage());
		}
	}

	/**
	 * Publishes the command as JSON to the normal topic plus "/" and the command name.
	 */
	public void sendToServer(final AbstractMsgCommand command) {
		if (connection == null ) {
			return;
		}
		// While not connected, only a login command goes out; other commands are dropped, not
		// queued.
		if (connected||command instanceof CBLoginCommand) {
			String message = ABJsonUtil.getGameInfoJson(command.getParam());// 返回json对象toString
			Log.o().out1("Elva sendToServer topic:"
					+ topicInfo.getClientNormalTopic() + "/"
					+ command.getCommandName());
			Log.o().out1("Elva sendToServer json:" + message);
			try {
				connection.publish(topicInfo.getClientNormalTopic() + "/"
						+ command.getCommandName(), message.getBytes(),
						QoS.AT_MOST_ONCE, false, new Callback<Void>() {
							public void onSuccess(Void v) {
								Log.o().out1(
										"Elva sendToServer onSuccess "
												+ command.getCommandName());
								// A successful publish clears the controller's not-connected flag;
								// a logout command then closes the connection only after its own
								// publish succeeds.
								ElvaServiceController.getInstance()
										.setIsNotConnected(false);
								if (command instanceof CBLogoutCommand) {
									logout();
								}
							}

							public void onFailure(Throwable value) {
								Log.o().out1(
										"Elva sendToServer onFailure "
												+ command.getCommandName());
								value.printStackTrace();// 输出异常信息
							}
						});
			} catch (IllegalStateException e) {
				// An IllegalStateException from publish tears the connection down; any other
				// exception is only printed.
				logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logout commands are never stored; any other command replaces a pending command of the same
	 * name.
	 */
	public void addToSendList(AbstractMsgCommand command) {
		if (command instanceof CBLogoutCommand) {
			return;
		}
		sendList.put(command.getCommandName(), command);
	}

	private void onResponse(Map<String, Object> message) {
		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		// With neither chat activity nor fragment open, the message is not dispatched; only
		// "alice.message.complete" or "logout" has an effect, which is to disconnect.
		if (message == null || (null == chatActivity && null == chatFragment)) {
			if (message != null) {
				String cmd = (String) message.get("cmd");
				if (cmd.equals("alice.message.complete") || cmd.equals("logout")) {
					logout();
				}
			}
			return;
		}
		// params is cast to ResponseData, so the parser must put one there.
		ResponseData params = (ResponseData) message.get("params");
		String cmd = (String) message.get("cmd");
		switch (cmd) {
		case "login":
			responseLogin(cmd, params);
			break;
		case "pushChat":
			ABMqttUtil.responsePushChat(chatActivity, chatFragment, params);
			break;
		case "pushFormChat":
			ABMqttUtil.responsePushFormChat(chatActivity, chatFragment, params);
			break;
		case "pushOverflagChat":
			ABMqttUtil.responsePushOverflagChat(chatActivity,
					chatFragment, params);
			break;
		case "points.read.balance":
			responseReadBalance(cmd, params);
			break;
		case "points.send.reward":
			responsePointsSendReward(cmd, params);
			break;
		default:
			responseOtherMsg(cmd, params);
			break;
		}
	}

	/**
	 * Hands the reply to the pending command of that name and removes it; a reply with no pending
	 * command is ignored.
	 */
	private void responseLogin(String cmd, ResponseData params) {
		AbstractMsgCommand command = sendList.get(cmd);
		if (command != null) {
			command.handleResponse(params);
			sendList.remove(cmd);
		}
	}

	private void responseReadBalance(String cmd, ResponseData params) {
		AbstractMsgCommand commmand = sendList.get(cmd);
		if (commmand != null) {
			commmand.handleResponse(params);
			sendList.remove(cmd);
		}
	}

	private void responsePointsSendReward(String cmd, ResponseData params) {
		AbstractMsgCommand commmand = sendList.get(cmd);
		if (commmand != null) {
			commmand.handleResponse(params);
			sendList.remove(cmd);
		}
	}

	private void responseOtherMsg(String cmd, ResponseData params) {
		// Map keys are unique, so the loop handles at most one entry before it is removed.
		if (sendList.containsKey(cmd)) {
			for (Map.Entry<String, AbstractMsgCommand> entry : sendList
					.entrySet()) {
				if (entry.getKey().equals(cmd)
						&& null != entry.getValue()) {
					entry.getValue().handleResponse(params);
				}
			}
			sendList.remove(cmd);
		}
	}

	/**
	 * The URL and domain settings below are plain static fields: the last setter wins for every
	 * caller, and each returns an empty string until set.
	 */
	public static void setForumUrl(String url) {
		forumUrl = url;
	}

	public static String getForumUrl() {
		return forumUrl;
	}

	public static void setForumBestUrl(String url) {
		forumBestUrl = url;
	}

	public static String getForumBestUrl() {
		return forumBestUrl;
	}

	public static String getApiDomain() {
		return apiDomain;
	}

	public static void setApiDomain(String apiDomain) {
		NetMQTT.apiDomain = apiDomain;
	}

	public static String getVipChatDomain() {
		return vipChatDomain;
	}

	public static void setVipChatDomain(String vipChatDomain) {
		NetMQTT.vipChatDomain = vipChatDomain;
	}

	public static boolean getIsReward(){
		return isReward;
	}	
	public static void setIsReward(boolean setReward){
		isReward=setReward;
	}

	private static boolean isReConnectStarted() {
		return reConnectStarted;
	}

	/**
	 * The only way to clear the flag set by mqttConnect, so reConnect can run again.
	 */
	public static void setReConnectStarted(boolean reConnectStart) {
		NetMQTT.reConnectStarted = reConnectStart;
	}

	public static void setUploadUrl(String url) {
		uploadUrl = url;
	}

	public static String getUploadUrl() {
		return uploadUrl;
	}

	public static void setUploadpingUrl(String url) {
		uploadpingUrl = url;
	}

	public static String getUploadpingUrl() {
		return uploadpingUrl;
	}

	public static void setUploadpingCallbackUrl(String url) {
		uploadpingCallbackUrl = url;
	}

	public static String getUploadpingCallbackUrl() {
		return uploadpingCallbackUrl;
	}

	public static String getFaqDataUrlForm() {
		return faqDataUrlForm;
	}

	public static void setFaqDataUrlForm(String faqDataUrl) {
		NetMQTT.faqDataUrlForm = faqDataUrl;
	}

	public static String getFaqDataUrl() {
		return faqDataUrl;
	}

	public static void setFaqDataUrl(String faqDataUrl) {
		NetMQTT.faqDataUrl = faqDataUrl;
	}

	public static String getFaqYYDataUrl() {
		return faqYYDataUrl;
	}

	public static void setFaqYYDataUrl(String faqDataUrl) {
		NetMQTT.faqYYDataUrl = faqDataUrl;
	}

	public static String getLogUrl() {
		return logUrl;
	}

	public static void setLogUrl(String url) {
		NetMQTT.logUrl = url;
	}

	public static String getFAQsUrl() {
		return getFAQUrl(1);
	}

	/**
	 * Adds sectionid after the base query from getFAQUrl.
	 */
	public static String getFAQSectionUrl(String sectionid) {
		return getFAQUrl(2) + "&sectionid="
				+ sectionid;
	}

	public static String getSingleFAQUrl(String faqid) {
		return getFAQUrl(3) + "&faqid=" + faqid;
	}

	/**
	 * Callers pass 1 for the FAQ list, 2 for a section and 3 for a single FAQ. Example: showUrl +
	 * "?type=2&l=en&appid=A" then "&sectionid=7". Values are appended without URL encoding.
	 */
	private static String getFAQUrl(int type) {
		// Language and app id are read on every call, so a language change shows in the next URL
		// built.
		String language = ElvaData.getInstance().getUserLanguage();
		String appID = ElvaServiceController.getInstance().getManufacturerInfo()
				.getAppId();
		return showUrl + "?type=" + type + "&l=" + language + "&appid=" + appID;
	}

	public static void setShowUrl(String url) {
		showUrl = url;
	}

	/**
	 * Reflects only the connected flag, not whether a connection object exists.
	 */
	public String getE_type() {
		if (connected) {
			return "";
		} else {
			return "disconnect";
		}
	}

	public boolean isInited() {
		return isInited;
	}
	public static String getIP() {
		return mIp;
	}

	public static void setIP(String mIp) {
		NetMQTT.mIp = mIp;
	}

	public static int getPort() {
		return mPort;
	}

	public static void setPort(int mPort) {
		NetMQTT.mPort = mPort;
	}

}
