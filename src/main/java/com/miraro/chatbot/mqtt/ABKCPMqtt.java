/*
 * Runs one MQTT session over KCP on a single-thread Netty event loop. The session goes connect,
 * CONNACK, subscribe, SUBACK and then login. Commands are published on the client topic plus their
 * name, and replies come back by name to the command waiting in sendList. The singleton's channel
 * field marks the current session, and every asynchronous callback compares against it so that a
 * stale channel cannot change state. Any failure (connect, CONNACK refused or late, a build
 * exception) ends the session and hands the same kind of chat to NetMQTT.
 */
package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.utils.ABJsonUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.jpower.kcp.netty.ChannelOptionHelper;
import io.jpower.kcp.netty.UkcpChannel;
import io.jpower.kcp.netty.UkcpClientChannel;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttVersion;

/**
 * The chat client over KCP: MQTT packets on a reliable KCP session over UDP to the init reply's
 * kcpServer and svrport. It keeps the same URL store as NetMQTT. When no session can be had, or a
 * reply carries an errorCode, the chat moves to the TCP client.
 */
public class ABKCPMqtt {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * How long to wait for the broker's CONNACK before giving up on KCP.
	 */
	private static final int CONNACK_TIMEOUT_SECONDS = 5;
	/**
	 * Delay before the channel is closed after a logout is written, so that the queued KCP data
	 * can still go out.
	 */
	private static final int LOGOUT_LINGER_MS = 1000;

	/**
	 * Set true only by an accepted CONNACK, and set false by endSession or when the current
	 * channel goes inactive. It is volatile because the event loop writes it and callers on other
	 * threads read it.
	 */
	public static volatile boolean connected;
	/**
	 * Set by CBLoginCommand when a login reply carries evaluation settings.
	 */
	public static boolean isReceiveEvaluationInfo = false;

	/**
	 * Empty means no KCP server is known, and startConnect then goes straight to the TCP client.
	 */
	private static String kcpIp = "";
	private static int port = 1883;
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
	private static boolean isReward = false;
	/**
	 * Once a reconnect has begun, further reConnect calls do nothing until
	 * setReConnectStarted(false) is called.
	 */
	private static boolean reConnectStarted;

	/**
	 * Pending commands by name, as in NetMQTT: one per name, removed once its reply is handled.
	 */
	private static final Map<String, AbstractMsgCommand> sendList = new ConcurrentHashMap<String, AbstractMsgCommand>();

	/**
	 * One event loop group shared by every session, created on first use by eventLoop().
	 */
	private static EventLoopGroup group;
	/**
	 * The current session, or null when there is none. Callbacks holding an older channel compare
	 * against this and then do nothing.
	 */
	private volatile Channel channel;
	private TopicInfo topicInfo;
	/**
	 * sendLoginCommand does nothing until init() has been called, so a session can connect and
	 * subscribe without ever logging in.
	 */
	private boolean isInited;
	/**
	 * True for an agent chat. The login params and the TCP fallback both read it, so connect and
	 * reConnect set it before starting.
	 */
	private volatile boolean vipChat;

	private ABKCPMqtt() {
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class LazyHolder {
		private static final ABKCPMqtt instance = new ABKCPMqtt();
	}

	public static ABKCPMqtt getInstance() {
		return LazyHolder.instance;
	}

	public void init() {
		isInited = true;
	}

	public boolean isInited() {
		return isInited;
	}

	public void connect(boolean isHuman) {
		vipChat = isHuman;
		startConnect(false);
	}

	/**
	 * The guard only blocks a second reconnect. A plain connect still passes through to
	 * startConnect.
	 */
	public void reConnect(boolean isHuman) {
		vipChat = isHuman;
		if (!reConnectStarted) {
			startConnect(true);
		}
	}

	/**
	 * synchronized only serializes the setup steps. The connect itself finishes later on the event
	 * loop, so connected stays false until the CONNACK arrives, and a second call made before that
	 * point goes on to open another channel.
	 */
	private synchronized void startConnect(final boolean isReconnected) {
		// Marks KCP as the active client for this attempt; fallBack switches the value to 1.
		ABKCPMqttHelper.mqttType = 0;
		ABMqttUtil.setUseLocalWelcomeText(false);
		// Both checks must hold. A connected flag without a channel still goes on to reconnect.
		if (connected && channel != null) {
			return;
		}
		if (CommonUtils.isEmpty(kcpIp)) {
			sendNetMqttConnReq();
			return;
		}
		String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
		String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
		// A user without an id is identified by the device id, both in the client id and in the
		// topic.
		if (CommonUtils.isEmpty(gameUid)) {
			gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}
		// With useDeviceId set, the topics belong to the device even when a user id is known.
		topicInfo = new TopicInfo(ElvaServiceController.getInstance().useDeviceId
				? ElvaServiceController.getInstance().getDeviceInfo().getDeviceId() : gameUid, appId);
		if (isReconnected) {
			reConnectStarted = true;
		}
		try {
			ABMqttUtil.setLocalWelcomeText(vipChat, isReconnected);
			// The client id is "android_" + appId + "_" + uid, for example appId "A1" and uid "u9"
			// give "android_A1_u9". The will publishes {'type':3} on the logout topic if the
			// session drops without a disconnect, keepAlive is 30 s, and cleanSession discards
			// earlier subscriptions.
			final MqttConnectMessage connectMessage = MqttMessageBuilders.connect()
					.clientId("android_" + appId + "_" + gameUid)
					.protocolVersion(MqttVersion.MQTT_3_1_1)
					.username(appId)
					.password(CommonUtils.md5(appId).getBytes(UTF8))
					.willFlag(true)
					.willTopic(topicInfo.getClientNormalTopic() + "/logout")
					.willMessage("{'type':3}".getBytes(UTF8))
					.cleanSession(true)
					.keepAlive(30)
					.build();
			Bootstrap b = new Bootstrap();
			// The MQTT codec sits ahead of KcpHandler, so the handler receives decoded MqttMessage
			// objects and writes MqttMessage objects.
			b.group(eventLoop()).channel(UkcpClientChannel.class).handler(new ChannelInitializer<UkcpChannel>() {
				@Override
				protected void initChannel(UkcpChannel ch) {
					ch.pipeline().addLast(MqttEncoder.INSTANCE, new MqttDecoder(), new KcpHandler());
				}
			});
			// KCP fast mode: nodelay on, a 20 ms internal update interval, fast resend after 2
			// skipped acknowledgements, and congestion control turned off.
			ChannelOptionHelper.nodelay(b, true, 20, 2, true);
			// KCP runs over UDP, so a successful connect does not show that the server answers.
			// The CONNACK timer below covers that case.
			b.connect(kcpIp, port).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) {
					if (!future.isSuccess()) {
						Log.e("Elva", "kcp connect onFailure!");
						fallBack();
						return;
					}
					channel = future.channel();
					channel.writeAndFlush(connectMessage);
					final Channel ch = channel;
					// After CONNACK_TIMEOUT_SECONDS without an accepted CONNACK, the chat moves to
					// TCP. The check channel == ch keeps an old timer from dropping a newer
					// session.
					ch.eventLoop().schedule(new Runnable() {
						@Override
						public void run() {
							if (!connected && channel == ch) {
								Log.e("Elva", "kcp connack timeout");
								fallBack();
							}
						}
					}, CONNACK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building the message or the bootstrap also moves the chat to TCP.
			fallBack();
		}
	}

	private static synchronized EventLoopGroup eventLoop() {
		if (group == null) {
			group = new NioEventLoopGroup(1);
		}
		return group;
	}

	/**
	 * logout closes any half-open KCP channel first, so that only the TCP client stays active.
	 */
	private void fallBack() {
		logout();
		ABKCPMqttHelper.mqttType = 1;
		sendNetMqttConnReq();
	}

	/**
	 * Runs on the event loop thread, the same thread that sends the login, so a login reply cannot
	 * be read before the login is stored in sendList.
	 */
	private class KcpHandler extends SimpleChannelInboundHandler<MqttMessage> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) {
			MqttMessageType type = msg.fixedHeader().messageType();
			if (type == MqttMessageType.CONNACK) {
				// An accepted connection subscribes to the client topic at QoS 0 with message id
				// 1. Any other return code moves the chat to TCP.
				if (((MqttConnAckMessage) msg).variableHeader().connectReturnCode() == MqttConnectReturnCode.CONNECTION_ACCEPTED) {
					connected = true;
					ctx.writeAndFlush(MqttMessageBuilders.subscribe().messageId(1)
							.addSubscription(MqttQoS.AT_MOST_ONCE, topicInfo.getClientSubTopic()).build());
				} else {
					fallBack();
				}
			} else if (type == MqttMessageType.SUBACK) {
				Log.o().out1("Elva kcp subscribe onSuccess " + topicInfo.getClientSubTopic());
				sendLoginCommand();
			} else if (type == MqttMessageType.PUBLISH) {
				MqttPublishMessage publish = (MqttPublishMessage) msg;
				String topic = publish.variableHeader().topicName();
				String data = publish.payload().toString(UTF8);
				Log.o().out1("Elva kcp onPublish topic : " + topic + " ------ message : " + data);
				try {
					// ABMqttUtil turns the topic and payload into {cmd, params}, and null means
					// nothing to act on. Exceptions are caught here so that one bad message is
					// only logged.
					Map<String, Object> message = ABMqttUtil.getKcpMqttPublishResult(topic, data);
					if (message != null) {
						onResponse(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			// Only the current channel clears connected. For example, an old channel closed 1000
			// ms after a logout may go inactive after a new session is up, and it leaves that
			// session alone.
			if (channel == ctx.channel()) {
				connected = false;
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			// Errors are only logged; connection state changes come from channelInactive and the
			// CONNACK timer.
			Log.o().out1("Elva kcp error: " + cause);
		}
	}

	private void sendLoginCommand() {
		if (!isInited) {
			return;
		}
		Map<String, Object> map = ABMqttUtil.getLoginCommand(vipChat);
		if (map != null) {
			CBLoginCommand loginCommand = new CBLoginCommand(map);
			sendToServer(loginCommand);
			// The command is stored after it is sent. That is safe only because this runs on the
			// event loop that reads the reply.
			sendList.put(loginCommand.getCommandName(), loginCommand);
		}
	}

	/**
	 * Publishes the command on the client topic plus its name. Only login goes out before the
	 * session is up; a published logout closes the session.
	 */
	public void sendToServer(final AbstractMsgCommand command) {
		// Read once into a local, so that a concurrent endSession nulling the field cannot affect
		// this send.
		Channel ch = channel;
		// Before CONNACK only a login may be written. No channel means the command is dropped
		// without notice.
		if (ch == null || !(connected || command instanceof CBLoginCommand)) {
			return;
		}
		String message = ABJsonUtil.getGameInfoJson(command.getParam());
		// For example, a client normal topic T and command "chat.send" give the topic T +
		// "/chat.send".
		String topic = topicInfo.getClientNormalTopic() + "/" + command.getCommandName();
		Log.o().out1("Elva kcp sendToServer topic:" + topic + " json:" + message);
		// QoS 0 means the broker never acknowledges. Success of the write future only means the
		// data was written to the KCP channel.
		MqttPublishMessage publish = MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
				.retained(false).payload(Unpooled.copiedBuffer(message, UTF8)).build();
		ch.writeAndFlush(publish).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					ElvaServiceController.getInstance().setIsNotConnected(false);
					// A logout that was written ends the session, with a delay so that it still
					// reaches the server.
					if (command instanceof CBLogoutCommand) {
						logoutAfterDelivery();
					}
				}
			}
		});
	}

	public void addToSendList(AbstractMsgCommand command) {
		// Logout gets no reply, so storing it would leave it in the map for good.
		if (!(command instanceof CBLogoutCommand)) {
			sendList.put(command.getCommandName(), command);
		}
	}

	private void onResponse(Map<String, Object> message) {
		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		String cmd = (String) message.get("cmd");
		// With no chat screen open, only a session-ending command acts. Other messages are
		// dropped, and pending commands stay in sendList.
		if (null == chatActivity && null == chatFragment) {
			if ("alice.message.complete".equals(cmd) || "logout".equals(cmd)) {
				logout();
			}
			return;
		}
		ResponseData params = (ResponseData) message.get("params");
		if ("pushChat".equals(cmd)) {
			ABMqttUtil.responsePushChat(chatActivity, chatFragment, params);
		} else if ("pushFormChat".equals(cmd)) {
			ABMqttUtil.responsePushFormChat(chatActivity, chatFragment, params);
		} else if ("pushOverflagChat".equals(cmd)) {
			ABMqttUtil.responsePushOverflagChat(chatActivity, chatFragment, params);
		} else {
			// remove makes each reply reach its command once. A reply with no pending command, or
			// a second reply, is ignored.
			AbstractMsgCommand command = sendList.remove(cmd);
			if (command != null) {
				command.handleResponse(params);
			}
		}
	}

	public void logout() {
		endSession(0);
	}

	/**
	 * Ends the session at once but closes the KCP channel a moment later, so that the logout just
	 * written is still delivered.
	 */
	private void logoutAfterDelivery() {
		endSession(LOGOUT_LINGER_MS);
	}

	/**
	 * connected and channel are cleared before the close so that sends stop at once and callbacks
	 * treat the old channel as stale. The close runs on the channel's own event loop after
	 * closeDelayMs, and 0 closes it at the next turn of that loop.
	 */
	private void endSession(long closeDelayMs) {
		connected = false;
		final Channel ch = channel;
		channel = null;
		if (ch != null) {
			ch.eventLoop().schedule(new Runnable() {
				@Override
				public void run() {
					ch.close();
				}
			}, closeDelayMs, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Moves the chat to the TCP client, as the same kind of chat (bot or agent).
	 */
	public void sendNetMqttConnReq() {
		NetMQTT.getInstance().connect(vipChat);
	}

	/**
	 * "" while connected, "disconnect" otherwise.
	 */
	public String getE_type() {
		return connected ? "" : "disconnect";
	}

	public static void setReConnectStarted(boolean started) {
		reConnectStarted = started;
	}

	public static boolean getIsReward() {
		return isReward;
	}

	public static void setIsReward(boolean reward) {
		isReward = reward;
	}

	public static String getApiDomain() {
		return apiDomain;
	}

	public static void setApiDomain(String domain) {
		apiDomain = domain;
	}

	public static String getVipChatDomain() {
		return vipChatDomain;
	}

	public static void setVipChatDomain(String domain) {
		vipChatDomain = domain;
	}

	public static void setShowUrl(String url) {
		showUrl = url;
	}

	public static String getForumUrl() {
		return forumUrl;
	}

	public static void setForumUrl(String url) {
		forumUrl = url;
	}

	public static String getForumBestUrl() {
		return forumBestUrl;
	}

	public static void setForumBestUrl(String url) {
		forumBestUrl = url;
	}

	/**
	 * Setting an empty value makes later connect calls go straight to the TCP client.
	 */
	public static void setKcpIp(String ip) {
		kcpIp = ip;
	}

	public static void setPort(int mPort) {
		port = mPort;
	}

	public static String getUploadUrl() {
		return uploadUrl;
	}

	public static void setUploadUrl(String url) {
		uploadUrl = url;
	}

	public static String getUploadpingUrl() {
		return uploadpingUrl;
	}

	public static void setUploadpingUrl(String url) {
		uploadpingUrl = url;
	}

	public static String getUploadpingCallbackUrl() {
		return uploadpingCallbackUrl;
	}

	public static void setUploadpingCallbackUrl(String url) {
		uploadpingCallbackUrl = url;
	}

	public static String getFaqDataUrl() {
		return faqDataUrl;
	}

	public static void setFaqDataUrl(String url) {
		faqDataUrl = url;
	}

	public static String getFaqYYDataUrl() {
		return faqYYDataUrl;
	}

	public static void setFaqYYDataUrl(String url) {
		faqYYDataUrl = url;
	}

	public static String getFaqDataUrlForm() {
		return faqDataUrlForm;
	}

	public static void setFaqDataUrlForm(String url) {
		faqDataUrlForm = url;
	}

	public static String getLogUrl() {
		return logUrl;
	}

	public static void setLogUrl(String url) {
		logUrl = url;
	}

	public static String getFAQsUrl() {
		return getFAQUrl(1);
	}

	public static String getFAQSectionUrl(String sectionId) {
		return getFAQUrl(2) + "&sectionid=" + sectionId;
	}

	public static String getSingleFAQUrl(String faqId) {
		return getFAQUrl(3) + "&faqid=" + faqId;
	}

	/**
	 * type 1 is the FAQ list, 2 a section and 3 a single FAQ. For example getFAQSectionUrl("7")
	 * gives showUrl + "?type=2&l=" + language + "&appid=" + appId + "&sectionid=7".
	 */
	private static String getFAQUrl(int type) {
		return showUrl + "?type=" + type + "&l=" + ElvaData.getInstance().getUserLanguage() + "&appid="
				+ ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
	}
}
