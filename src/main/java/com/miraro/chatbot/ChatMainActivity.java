/*
 * An Android activity that runs a chat screen in two modes that share one ListView: a bot chat
 * backed by msgDataList and a human-agent conversation backed by conversationDataList. The flag
 * isShowConversation picks the mode, and each list's refresh method returns early while the other
 * mode is active. A message the user types is shown locally first. It is then sent to the server
 * through NetController commands, or answered on the device by AIBotManager when
 * AIBotManager.isLocalGetData is set. onCreate reads the launch extras, builds and wires the
 * views, then starts a background RunTask for the chosen mode. Leaving the screen sends logout
 * commands that carry the tags collected from server replies.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.PhotoView.PhotoView;
import com.miraro.chatbot.adapter.ABFaqAdapter;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.net.command.CBEvaluationCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.CBPlayerSendMsgCommand;
import com.miraro.chatbot.reward.ABPopManager;
import com.miraro.chatbot.reward.CBReadBalanceRewardCommand;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.NetWorkStateReceiver;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Methods that server-side code calls back into, such as refreshMsgListFromServr,
 * hideMainConversationShowButton and getUploadResult, post their view work through runOnUiThread.
 */
public class ChatMainActivity extends Activity {

	// layout
	public ListView msgListView;
	private EditText contentEditText;

	private TextView mainTitle;

	private TextView conversationShowButton;

	private LinearLayout ll_uploadImgButton;
	private ImageButton uploadImgButton;
	private ImageButton sendButton;

	// parent
	public RelativeLayout rl1;
	public RelativeLayout rl2;
	public PhotoView fullImage;

	private ImageButton wordVoiceImgButton;

	private Bundle bundle;

	/**
	 * Bot-chat messages in display order, drawn by refresListView; exitActivity also serialises
	 * this list into the logout command when the bot data is local.
	 */
	private ArrayList<ChatMsg> msgDataList = new ArrayList<ChatMsg>();

	/**
	 * Tags appended by refreshMsgListFromServr and sent as a JSON array with every
	 * CBLogoutCommand; it is cleared in initView and again in onDestroy.
	 */
	private ArrayList<ChatMsg> tagList = new ArrayList<ChatMsg>();

	/**
	 * Human-agent conversation rows, including the evaluation placeholder rows (direct 10) that
	 * refreshConversationEvaluation appends.
	 */
	private ArrayList<ChatMsg> conversationDataList = new ArrayList<ChatMsg>();

	private ABFaqAdapter adapter;
	private ElvaDbData elvaDbData;
	private List<Faq> faqList = new ArrayList<Faq>();
	private ListView listView;

	/**
	 * Length of the FAQ title last copied into the input box; alertFaqInfo hides the suggestion
	 * list while the input length equals it, so picking a 10-character title does not reopen the
	 * list for that same text.
	 */
	private int inputEditLength;

	/**
	 * goShowVip is set when an evaluation is requested and cleared on exit or after switching back
	 * to the bot view; conversationType marks a conversation entered from the bot chat, so back
	 * returns to the bot chat instead of finishing.
	 */
	public boolean goShowVip;
	public boolean isShowConversation;
	public boolean conversationType;

	public boolean isShowConversationBtn;
	private boolean isSuccessEvaluateSubmit;
	private boolean isEvaluation;
	private boolean isShowRewardIcon;
	/**
	 * Size of conversationDataList when the last evaluation was sent; setNeedElvaOpenValue only
	 * scans rows from this index onward.
	 */
	private int conversationDataListSize;

	/**
	 * Filled by setActionReplyList from pipe-separated strings and emptied whenever a message is
	 * sent.
	 */
	private ArrayList<String> actionList = new ArrayList<String>();
	private ArrayList<String> replyList = new ArrayList<String>();

	/**
	 * While true, showConversation does nothing; exitActivity resets it when leaving the
	 * conversation.
	 */
	public static boolean isShowReqForm;
	/**
	 * Saved to shared preferences as the unread count each time the conversation view is opened.
	 */
	public static int cs_message_count;
	private boolean isAIBotLogin;
	private boolean openElvaFaq;
	private boolean openElvaWeb;
	private int showType;
	private boolean canVoice;
	private boolean isOnlyVip;
	/**
	 * Set by refreshConversationFlag(3) and cleared when the conversation is entered; while set,
	 * an unread count above zero shows the red dot.
	 */
	private boolean isFlick;

	/**
	 * Request codes used to tell apart results in onActivityResult; WRITE_EXTERNAL_STORAGE is
	 * passed on to the permission check after an image is picked.
	 */
	private static final int OPEN_ALBUM = 1;
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 2;

	private static final int WRITE_EXTERNAL_STORAGE = 3;
	private NetWorkStateReceiver netWorkStateReceiver;

	private ImageView iv_conversation_reward;
	private ImageView iv_reddot_alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: the locale is set in initBundleData before initView inflates the
		// layout, the views must be found before initControlView uses them, and initShowMainView
		// starts the background task last.
		initBundleData();
		initView();
		initLayoutView();
		initControlView();
		initShowMainView();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger-down the keyboard is hidden when ABMobileUtil decides the touch is
		// outside the focused input; any exception is swallowed and the event is reported as not
		// handled.
		try {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				View v = getCurrentFocus();
				if (ABMobileUtil.isShouldHideInput(v, ev)) {
					ABMobileUtil.hideIMM(this);
				}
			}
			return super.dispatchTouchEvent(ev);
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}

	}

	private void initBundleData() {
		// The extras are copied into a new Bundle; with no extras nothing below runs and showType
		// keeps its default value.
		Bundle bd = this.getIntent().getExtras();
		if (null != bd) {
			this.bundle = new Bundle(bd);
		}
		if (null != bundle) {
			// The user's language is applied here, before setContentView, so the layout inflates
			// with the right strings.
			ResUtils.setResourcesByLocale(this, ABMobileUtil.getDefaultForLocalLanguage(ElvaData
					.getInstance().getUserLanguage()));
			if (bundle.containsKey("showType")) {
				showType = bundle.getInt("showType");
			} else {
				showType = ELvaChatServiceSdk.BOT_CHAT;
			}

			UserInfo userInfo = ElvaServiceController.getInstance()
					.getUserInfo();
			if (null != userInfo) {
				// Fallbacks used when the bundle has no value: the stored user id or else the
				// device id, server id "1", and user name "anonymous".
				String userId;
				if (userInfo.getUserId() != null
						&& !userInfo.getUserId().equals("")) {
					userId = userInfo.getUserId();
				} else {
					userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
				}
				String serverId = "1";
				if (userInfo.getServerId() != null
						&& !userInfo.getServerId().equals("")) {
					serverId = userInfo.getServerId();
				}

				String userName = "anonymous";
				if (userInfo.getUserName() != null
						&& !userInfo.getUserName().equals("")) {
					userName = userInfo.getUserName();
				}

				// Only the bot and human modes rewrite the shared UserInfo; any other showType
				// leaves it untouched, and initShowMainView then starts nothing.
				if (ELvaChatServiceSdk.HUMAN_CHAT == showType || ELvaChatServiceSdk.BOT_CHAT == showType) { // 仅会话、聊天
					userInfo.setUserPic("default_player_elva");
					if (bundle.containsKey("userName")) {
						userInfo.setUserName(bundle.getString("userName"));
					} else {
						userInfo.setUserName(userName);
					}
					if (bundle.containsKey("userId")) {
						userInfo.setUserId(bundle.getString("userId"));
					} else {
						userInfo.setUserId(userId);
					}
					if (bundle.containsKey("serverId")) {
						userInfo.setServerId(bundle.getString("serverId"));
					} else {
						userInfo.setServerId(serverId);
					}
					// customData and parseId are set to "" when missing, so values left on the
					// shared UserInfo by an earlier launch are replaced.
					if (bundle.containsKey("customData")) {
						userInfo.setCustomData(bundle.getString("customData"));
					} else {
						userInfo.setCustomData("");
					}
					if (bundle.containsKey("parseId")) {
						userInfo.setParseId(bundle.getString("parseId"));
					} else {
						userInfo.setParseId("");
					}

					if (bundle.containsKey("openElvaFaq")) {
						openElvaFaq = bundle.getBoolean("openElvaFaq");
					}

					if (bundle.containsKey("openElvaWeb")) {
						openElvaWeb = bundle.getBoolean("openElvaWeb");
					}

					// The conversation-flag extra is read only in bot mode and defaults to "0".
					if (ELvaChatServiceSdk.BOT_CHAT == showType) {// ELVA
						if (bundle.containsKey("showConversationFlag")) {
							String scFlag = bundle
									.getString("showConversationFlag");
							userInfo.setShowConversationFlag(scFlag);
						} else {
							userInfo.setShowConversationFlag("0");
						}
					}
				}
			}
		}
	}

	private void initView() {

		// 沉浸式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(ResUtils.getId(this, "layout", "ab__main_message"));
		ImageLoaderConfiguration config = ImageLoaderConfiguration
				.createDefault(this);
		ImageLoader.getInstance().init(config); // 设置全局imageloader

		// Registers this activity with ChatServiceActivity; onDestroy removes it again.
		ChatServiceActivity.setChatActivity(this);

		NetController.getInstance().init();
		// Static state is reset for a fresh session; the welcome-text and local-data flags are
		// reset again in onDestroy.
		ABKCPMqttHelper.mqttType = -1;

		tagList.clear();
		ABMqttUtil.setUseLocalWelcomeText(false);
		AIBotManager.isInitLocalData = false;
		elvaDbData = new ElvaDbData();
		adapter = new ABFaqAdapter(this);
	}

	private void initLayoutView() {
		// Every view is looked up by resource name through ResUtils.getId rather than by generated
		// R constants.
		ll_uploadImgButton = (LinearLayout) this.findViewById(ResUtils.getId(
				this, "id", "ab__open_albumParent"));
		msgListView = (ListView) findViewById(ResUtils.getId(this, "id",
				"ab__msg_list"));
		mainTitle = (TextView) findViewById(ResUtils.getId(this, "id",
				"ab__main_title"));
		conversationShowButton = (TextView) findViewById(ResUtils.getId(
				this, "id", "ab__btn_conversation"));
		iv_reddot_alert = (ImageView) this.findViewById(ResUtils.getId(this, "id", "iv_reddot_alert"));
		iv_conversation_reward = (ImageView) findViewById(ResUtils.getId(
				this, "id", "iv_conversation_reward"));
		sendButton = (ImageButton) findViewById(ResUtils.getId(this, "id",
				"ab__input_send_btn"));
		uploadImgButton = (ImageButton) findViewById(ResUtils.getId(this,
				"id", "ab__open_album"));
		wordVoiceImgButton = (ImageButton) findViewById(ResUtils.getId(
				this, "id", "ab__chat_word_voice"));
		contentEditText = (EditText) findViewById(ResUtils.getId(this, "id",
				"ab__input_edit"));

		// 放大图片
		rl1 = (RelativeLayout) findViewById(ResUtils.getId(this, "id",
				"rl_id1"));
		rl2 = (RelativeLayout) findViewById(ResUtils.getId(this, "id",
				"rl_id2"));
		fullImage = (PhotoView) findViewById(ResUtils.getId(this, "id",
				"imageViewFull"));

		listView = (ListView) findViewById(ResUtils.getId(this, "id",
				"lv_alert_faq"));
	}

	private void initControlView() {
		// The title uses the game name when it is non-null and falls back to the host app name.
		if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
			mainTitle.setText(ElvaServiceController.getInstance()
					.getManufacturerInfo().getGameName()); // 设置标题
		} else {
			mainTitle.setText(ElvaServiceController.getInstance()
					.getManufacturerInfo().getHostAppName()); // 设置标题
		}

		// The voice button is shown only when a speech-recognition activity exists; canVoice
		// records this so setBottomArena(true) never shows the button otherwise.
		if (ABMobileUtil.isSpeechRecognitionActivityPresented(this)) {
			canVoice = true;
			wordVoiceImgButton.setVisibility(View.VISIBLE);
		} else {
			wordVoiceImgButton.setVisibility(View.GONE);
		}

		// Tapping the reward icon first sends the read-reward request and then opens the reward
		// pop-up.
		iv_conversation_reward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CBReadBalanceRewardCommand cmd = new CBReadBalanceRewardCommand();
				NetController.getInstance().sendClientRequest(cmd);

				ABPopManager.getInstance().showReward(ChatMainActivity.this);

			}
		});

		fullImage.enable();
		// Tapping the full-size image closes it by hiding rl2 and the image and showing rl1 again.
		fullImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fullImage.getVisibility() == View.VISIBLE) {
					rl1.setVisibility(View.VISIBLE);
					rl2.setVisibility(View.GONE);
					fullImage.setVisibility(View.GONE);
				}
			}
		});

		// Picking a suggestion copies its title into the input with the cursor at the end, hides
		// the list and empties faqList; the stored length lets alertFaqInfo keep the list hidden
		// for that text.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				if (faqList != null && faqList.size() > 0) {
					Faq item = faqList.get(position);
					String title = item.getTitle();
					inputEditLength = title.length();
					contentEditText.setText(title);
					contentEditText.setSelection(inputEditLength);
					listView.setVisibility(View.GONE);
					faqList.clear();
				}
			}
		});

		// 输入框
		contentEditText.addTextChangedListener(new TextWatcher() {

			private CharSequence charSequence;
			private boolean tooLong;

			@Override
			public void afterTextChanged(Editable s) {
				try {

					if (charSequence.length() > ElvaData.getChatLength()
							&& !tooLong) {
						ABMobileUtil.showToastNoMoreThanChars(ChatMainActivity.this);
						contentEditText.setTextColor(Color.RED);
						tooLong = true;
					}
					if (charSequence.length() < 800) {
						tooLong = false;
						contentEditText.setTextColor(Color.BLACK);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				this.charSequence = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				refreshSendButton();
				// FAQ suggestions are only looked up in bot mode, never inside the human
				// conversation.
				if (!s.equals("") && !isShowConversation) {
					alertFaqInfo(charSequence.toString());
				}
			}
		});

		// Runs once at setup so the send button starts disabled while the input is empty.
		refreshSendButton();
	}

	/**
	 * Runs on the UI thread. Empty text, or text as long as the last chosen title, hides the list.
	 * Otherwise it searches the local FAQ store, removes duplicates, keeps the top three results
	 * and shows them. The item click handler indexes faqList by position, so faqList must stay the
	 * same list the adapter shows.
	 */
	private void alertFaqInfo(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					if (CommonUtils.isEmpty(msg)
							|| msg.length() == inputEditLength) {
						listView.setVisibility(View.GONE);
					} else {
						// The static input text is set before the adapter is refreshed so the rows
						// can use the current query.
						ABFaqAdapter.faqInputText = msg;
						faqList = elvaDbData.getSearchFaqByMsg(msg);

						if (null != faqList && faqList.size() > 0) {
							listView.setVisibility(View.VISIBLE);

							faqList = CommonUtils.removeDuplicate(faqList);
							faqList = CommonUtils.showTopThreeInfo(faqList);

							adapter.refreshListData(faqList);
							listView.setAdapter(adapter);
						} else {
							listView.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void onChangeWordVoice(View v) {
		ABMobileUtil.startVoiceRecognitionActivity(this, VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * 显示发送按钮
	 */
	private void refreshSendButton() {
		// The send button is enabled only for trimmed lengths from 1 to ElvaData.getChatLength().
		// For example, "   " trims to 0 and disables it. The state and alpha change only when the
		// enabled state flips; 80 dims the button.
		int len = contentEditText.getText().toString().trim().length();
		if (len == 0 || len > ElvaData.getChatLength()) {
			if (sendButton.isEnabled()) {
				sendButton.setEnabled(false);
				sendButton.getBackground().setAlpha(80);// 背景透明度,0(完全透明)-255(完全不透明)
			}
		} else {
			if (!sendButton.isEnabled()) {
				sendButton.setEnabled(true);
				sendButton.getBackground().setAlpha(255);
			}
		}
	}

	private void initShowMainView() {
		// Only the bot and human modes start a view; any other value shows nothing.
		switch (showType) {
			case ELvaChatServiceSdk.BOT_CHAT:
				showChatView();
				break;
			case ELvaChatServiceSdk.HUMAN_CHAT:
				showConversationView();
				break;
			default:
				break;
		}
	}

	public void showChatView() {
		// When the bot data is local, the default action reply is shown before the bot-chat task
		// starts on its own thread.
		if (AIBotManager.isLocalGetData) {
			AIBotManager.replyDefaultActionData();
		}
		RunTask task = new RunTask(ELvaChatServiceSdk.BOT_CHAT);
		Thread t = new Thread(task, "窗口一");
		t.start();
	}


	public void showConversationView() {
		// isOnlyVip stops setConversationEvaluation from switching this session back to the bot
		// chat.
		setShowUploadImgButton();
		isOnlyVip = true;
		ABSharePreferenceUtil.saveInt(ABSharePreferenceUtil.AB_SQLITE_UNREADCOUNT, cs_message_count);
		RunTask task = new RunTask(ELvaChatServiceSdk.HUMAN_CHAT);
		Thread t = new Thread(task, "窗口一");
		t.start();
	}

	/**
	 * 发送消息
	 *
	 * @param v
	 */
	public void onSendMsgClick(View v) {
		// Routes the send: the human conversation uses doSendConversationMsg, a local bot answers
		// on the device through doAIBotReply, and otherwise doSendMsg sends to the server.
		if (!sendButton.isEnabled()) {
			return;
		}
		if (isShowConversation) {
			doSendConversationMsg(false,"");
		} else {
			if (AIBotManager.isLocalGetData) {
				doAIBotReply(false,"");
			} else {
				doSendMsg(false,"");
			}
		}
	}


	/**
	 * Returns early when ABMqttUtil.checkDisConnect reports false. Text is read from the input,
	 * which is then emptied, and shown at once as the user's own row (direction 0). An image URL
	 * goes out with imgFlag "1" and gets no local row here. Both then go out as a
	 * CBConversationCommand.
	 */
	private void doSendConversationMsg(boolean isImg, String exString) {
		if (!ABMqttUtil.checkDisConnect(this)) {
			return;
		}
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

		String contents = "";
		String imgFlag = "0";

		Map<String, String> contentMap = new HashMap<String, String>();

		if (!isImg) {
			if (null == contentEditText) {
				return;
			}
			contents = contentEditText.getText().toString();
			contentEditText.setText("");// sent success then clear
			actionList.clear();
			replyList.clear();
		} else {
			contents = exString;
			contentMap.put("imgFlag",  "1");
			imgFlag = "1";
		}
		contentMap.put("msg", contents);

		if (!isImg) {
			showConversationInList(userInfo.getUserName(),
					userInfo.getUserPic(), contentMap, 0);
		}

		ABMobileUtil.hideIMM(this);
		CBConversationCommand cmd = new CBConversationCommand(contents,imgFlag);
		NetController.getInstance().sendClientRequest(cmd);
	}

	/**
	 * @Title: doAIBotReply
	 * @Description: msg show in list
	 */
	private void doAIBotReply(boolean isImg, String exString) {
		// Same local echo as doSendMsg, but the answer comes from AIBotManager.replyActionData;
		// there is no connection check and no server command.
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

		Map<String, String> contentMap = new HashMap<String, String>();
		String contents = "";

		if (!isImg) {
			if (null == contentEditText) {
				return;
			}
			contents = contentEditText.getText().toString();
			contentEditText.setText("");// sent success then clear
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
			actionList.clear();
			replyList.clear();
		} else {
			contents = exString;
			contentMap.put("imgFlag",  "1");
		}
		contentMap.put("msg", contents);

		int type = 0;
		if (!isImg) {
			 showMsgInList(userInfo.getUserName(),
					userInfo.getUserPic(), contentMap, type);
		}

		ABMobileUtil.hideIMM(this);
		AIBotManager.replyActionData(contents);

	}

	/**
	 * Echoes the chosen action text as the user's row, sends it with the last flag false, then
	 * clears the input and suggestions on the UI thread.
	 */
	public void sendActionMsg(String msgInAction) {
		if (!ABMqttUtil.checkDisConnect(this)) {
			return;
		}
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("msg", msgInAction);

		showMsgInList(ElvaServiceController.getInstance().getUserInfo()
				.getUserName(), ElvaServiceController.getInstance()
				.getUserInfo().getUserPic(), contentMap, 0);

		String imgFlag = "0";
		CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(msgInAction,imgFlag,false);
		NetController.getInstance().sendClientRequest(cmd);// send message to server

		clearEditText();
		actionList.clear();
		replyList.clear();
	}

	/**
	 * Posted to the UI thread; it also hides the suggestion list and empties faqList so a stale
	 * position cannot be clicked.
	 */
	private void clearEditText() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					contentEditText.setText("");// sent success then clear
					listView.setVisibility(View.GONE);
					faqList.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * @Title: replyActionMsg
	 * @Description: 在AIBot 发送消息
	 */
	public void replyActionMsg(String msgInAction) {
		// The local counterpart of sendActionMsg: it echoes the text and lets AIBotManager answer,
		// without a connection check or server command.
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("msg", msgInAction);

		showMsgInList(ElvaServiceController.getInstance().getUserInfo()
				.getUserName(), ElvaServiceController.getInstance()
				.getUserInfo().getUserPic(), contentMap, 0);

		AIBotManager.replyActionData(msgInAction);
		actionList.clear();
		replyList.clear();
	}

	/**
	 * @Title: doAIBOTSendMsg
	 * @Description: 发送AIBot消息到sever
	 */
	public void doAIBOTSendMsg(String exString) {

		// Sends exString with the last flag true and adds no row to the list; the input and option
		// lists are still cleared.
		if (!ABMqttUtil.checkDisConnect(this)) {
			return;
		}
		if (null == contentEditText) {
			return;
		}
		String imgFlag = "0";
		contentEditText.setText("");// sent success then clear
		actionList.clear();
		replyList.clear();
		ABMobileUtil.hideIMM(this);
		CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(exString, imgFlag,true);
		NetController.getInstance().sendClientRequest(cmd);
	}


	private void doSendMsg(boolean isImg, String exString) {
		// Server-backed bot send, the same steps as doSendConversationMsg but into msgDataList and
		// as a CBPlayerSendMsgCommand.
		if (!ABMqttUtil.checkDisConnect(this)) {
			return;
		}
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

		String contents = "";
		String imgFlag = "0";

		Map<String, String> contentMap = new HashMap<String, String>();

		if (!isImg) {
			if (null == contentEditText) {
				return;
			}
			contents = contentEditText.getText().toString();
			contentEditText.setText("");
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
			actionList.clear();
			replyList.clear();
		} else {
			contents = exString;
			contentMap.put("imgFlag",  "1");
			imgFlag = "1";
		}
		contentMap.put("msg", contents);

		int type = 0;
		if (!isImg) {
			showMsgInList(userInfo.getUserName(),
					userInfo.getUserPic(), contentMap, type);
		}

		ABMobileUtil.hideIMM(this);
		CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents,imgFlag,false);
		NetController.getInstance().sendClientRequest(cmd);
	}

	public void setMsgCommentFlag(String seqId, int status,
								  String feedback) {
		// Every message whose id equals seqId is checked, so seqId must be non-null. Only rows
		// still at comment status 1 change: status 2 maps to 3 and any other status to 2. For
		// example, status 2 on a pending row sets 3, while a row already at 2 stays unchanged.
		for (int i = 0; i < msgDataList.size(); i++) {
			ChatMsg msg = msgDataList.get(i);
			if (seqId.equals(msg.getMsgId())) {
				if (1 == msg.getCommentStatus()) {

					if (1 == status) {
						msg.setCommentStatus(2);
					} else if (2 == status) {
						msg.setCommentStatus(3);

					} else {
						msg.setCommentStatus(2);
					}

					if (null != feedback && !feedback.equals("")) {
						msg.setFeedbackFlag(1);
						msg.setFeedbackStr(feedback);
					}
				}
			}
		}

		refresListView();
	}

	/**
	 * @Title: setConversationEvaluation
	 * @Description: 会话评價回调
	 */
	public void setConversationEvaluation(String feedback, String storeRateStr) {
		// All pending rows (status 1) become 2; a store rating is recorded only together with
		// non-empty feedback.
		isEvaluation = true;
		for (int i = 0; i < conversationDataList.size(); i++) {
			ChatMsg msg = conversationDataList.get(i);
			if (1 == msg.getCommentStatus()) {
				msg.setCommentStatus(2);
				if (null != feedback && !feedback.equals("")) {
					msg.setFeedbackFlag(1);
					msg.setFeedbackStr(feedback);
					if (null != storeRateStr && !storeRateStr.equals("")) {
						msg.setStoreRateStr(storeRateStr);
					}
				}
			}
		}
		refresConversationListView();

		// With openElvaFaq the screen closes. Otherwise it goes back to the bot chat only when the
		// session did not open straight into the conversation, an evaluation was requested, and no
		// store review is needed.
		if (openElvaFaq) {
			finish();
			return;
		} else {
			if (!isOnlyVip && goShowVip && !ElvaServiceController.getInstance().isStoreReviewNeed()) {
				goShowVip = false;
				refreshConversationFlag(1);
				refresListView();
				setBottomArena(true);
			}
		}
	}

	public void refreshMsgListFromServr(final Map<String, String> contentMap,
										ArrayList<ChatMsg> list) {
		// Tags are added on the calling thread; the bot's row (direction 1, shown as "Bot") is
		// added on the UI thread.
		if (list != null && list.size() > 0) {
			tagList.addAll(list);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMsgInList("Bot", "", contentMap, 1);
			}
		});
	}

	public void refreshMsgListFromClient(final Map<String, String> contentMap) {
		// The user name and picture are read on the calling thread before the row is posted.
		final String userName = ElvaServiceController.getInstance()
				.getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance()
				.getUserInfo().getUserPic();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMsgInList(userName, userPic, contentMap,
						0);
			}
		});
	}

	/**
	 * 显示文本消息
	 */
	public void showMsgInList(String name, String headPic,
							  Map<String, String> contentMap, int direction) {
		// The message is always appended; refresListView draws it only while the bot view is
		// showing.
		ChatMsg item = CommonUtils.getBotChatNewMsg(name, headPic,
				contentMap, direction);
		msgDataList.add(item);
		refresListView();
	}

	/**
	 * 刷新消息panel
	 */
	private void refresListView() {
		if (isShowConversation) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A new adapter is built on each refresh and the list scrolls to its last row;
					// the reward icon is hidden in the bot view.
					ChatBotMsgListNewAdapter adapter = new ChatBotMsgListNewAdapter(
							ChatMainActivity.this, msgDataList);

					iv_conversation_reward.setVisibility(View.GONE);
					msgListView.setAdapter(adapter);
					msgListView.setSelection(msgListView.getCount() - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void refreshConversationListFromServr(
			final Map<String, String> contentMap) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The agent's nickname comes from the map and is empty when missing.
				String nickname = "";
				if (contentMap.containsKey("nickname")) {
					nickname = contentMap.get("nickname");
				}

				showConversationInList(nickname, "", contentMap,
						1);
			}
		});
	}


	public void refreshConversationListFromClient(final int direct,
												  final Map<String, String> contentMap) {

		final String userName = ElvaServiceController.getInstance()
				.getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance()
				.getUserInfo().getUserPic();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Rows from the client side are always added as the user's own (direction 0).
				showConversationInList(userName, userPic, contentMap,
						0);
			}
		});
	}

	public void showConversationInList(String name, String headPic,
									   Map<String, String> contentMap, int direction) {
		ChatMsg item = CommonUtils.getConversationChatNewMsg(name,
				headPic, contentMap, direction);
		conversationDataList.add(item);
		refresConversationListView();
	}

	/**
	 * 刷新消息panel
	 */
	private void refresConversationListView() {
		// Only draws while the conversation is showing, and leaves the adapter untouched while the
		// list is empty. The reward check runs first when either MQTT client reports a reward.
		if (!isShowConversation) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (ABKCPMqtt.getIsReward() || NetMQTT.getIsReward()) {
						setNeedElvaOpenValue();
					}

					if (null != conversationDataList
							&& conversationDataList.size() > 0) {
						ChatBotMsgListNewAdapter adapter = new ChatBotMsgListNewAdapter(
								ChatMainActivity.this, conversationDataList);
						msgListView.setAdapter(adapter);
						msgListView.setSelection(msgListView.getCount() - 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setNeedElvaOpenValue() {
		// Nothing happens with one row or fewer. If the size equals the one recorded at the last
		// evaluation, nothing new arrived and the icon is hidden. Otherwise the rows after the
		// recorded size are scanned, or all rows when none was recorded. For example, recorded 3
		// and size 5 scans indices 3 and 4. This branch can show the icon but never hides it.
		int size = conversationDataList.size();
		if (size > 1) {// 大于一条消息
			if (size == conversationDataListSize) {
				isSuccessEvaluateSubmit = true;
			} else {
				isSuccessEvaluateSubmit = false;
			}
			if (isSuccessEvaluateSubmit) {
				iv_conversation_reward.setVisibility(View.GONE);
			} else {
				if (conversationDataListSize > 0) {
					for (int i = conversationDataListSize; i < size; i++) {
						setShowRewardStatus(i);
					}
				} else {
					for (int i = 0; i < size; i++) {
						setShowRewardStatus(i);
					}
				}

				if (isShowRewardIcon) {
					iv_conversation_reward.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void setShowRewardStatus(int i) {
		// Only agent rows (direct 1) other than index 0 change the field; a name of "System" in
		// any case clears it and any other name, including null, sets it. Rows with other
		// directions leave the earlier value.
		ChatMsg chatMsg = conversationDataList.get(i);
		if (null != chatMsg) {
			int direct = chatMsg.getDirect();

			if (1 == direct && i != 0) {// 从CS发的消息
				String gmName = chatMsg.getGmName();
				if (null == gmName) {
					gmName = "";
				}
				if (gmName.equalsIgnoreCase("System")) {
					isShowRewardIcon = false;

				} else {
					isShowRewardIcon = true;
				}
			}
		}
	}

	public void refreshConversationEvaluation() {
		// Appends a placeholder row (direct 10, comment status 1); setConversationEvaluation later
		// marks it status 2.
		ElvaServiceController.getInstance().setEvaluationFlag(true);
		goShowVip = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChatMsg msg = new ChatMsg();
				msg.setDirect(10);
				msg.setCommentStatus(1);
				conversationDataList.add(msg);
				refresConversationListView();
			}
		});

	}

	/**
	 *
	 * @Title: setActionReplyList
	 * @Description: 设置可选反馈列表
	 */
	public void setActionReplyList(String actionNameJoined,
								   String replyNameJoined) {
		// Each list is replaced only when its string is non-empty, otherwise the old items stay.
		// Splitting "A|B|C" gives three items, and String.split drops trailing empty parts, so
		// "A|B|" gives two.
		if (null != actionNameJoined && !actionNameJoined.equals("")) {
			String[] tempStr = actionNameJoined.split("\\|");
			actionList.clear();
			for (int i = 0; i < tempStr.length; i++) {
				actionList.add(tempStr[i]);
			}
		}
		if (null != replyNameJoined && !replyNameJoined.equals("")) {
			String[] tempStr = replyNameJoined.split("\\|");
			replyList.clear();
			for (int i = 0; i < tempStr.length; i++) {
				replyList.add(tempStr[i]);
			}
		}
	}

	/**
	 *
	 * @Title: refreshConversationFlag
	 * @Description: 设置对话窗和聊天窗的转换标示
	 */
	public void refreshConversationFlag(int isShowType) {
		// The locale is reapplied first. 0 means bot chat without the button. 1 means bot chat
		// with the button, but a pending evaluation raises the unread count to at least 1 and
		// re-enters as 3. 3 means button with flicker. Any other value, such as the 2 that callers
		// pass, opens the human conversation and resets the unread count.
		ResUtils.setResourcesByLocale(this, ABMobileUtil.getDefaultForLocalLanguage(ElvaData
				.getInstance().getUserLanguage()));

		if (isShowType == 0) { // 切换为对话窗
			isShowConversation = false;
			isShowConversationBtn = false;
		} else if (isShowType == 1) { // 切换为聊天窗
			if (ElvaServiceController.getInstance().isEvaluationFlag()) {
				if (ElvaServiceController.getInstance().getUnReadMsgAmount() == 0) {
					ElvaServiceController.getInstance().setUnReadMsgAmount(1);
				}
				refreshConversationFlag(3);
				return;
			}
			isShowConversation = false;
			isShowConversationBtn = true;
		} else if (isShowType == 3) { // 切换为聊天窗并接到提示，显示闪烁
			isShowConversation = false;
			isShowConversationBtn = true;
			isFlick = true;
		} else { // 切换为CS聊天窗
			isShowConversation = true;
			isShowConversationBtn = false;
			ElvaServiceController.getInstance().setUnReadMsgAmount(0);
		}

		startRefreshConversationFlag(isShowType);
	}

	private void startRefreshConversationFlag(final int isShowType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The red dot follows mode 3 only, though setShowConversation below can show
					// it again.
					if (isShowType == 3) {
						// 显示小红点
						iv_reddot_alert.setVisibility(View.VISIBLE);
					} else {
						iv_reddot_alert.setVisibility(View.GONE);
					}

					// The button appears only when it is wanted and either MQTT client has
					// received evaluation info; after an evaluation it also needs
					// CommonUtils.isShowConversation().
					if (isShowConversationBtn
							&&( ABKCPMqtt.isReceiveEvaluationInfo||NetMQTT.isReceiveEvaluationInfo)) {
						if (isEvaluation) {
							if (CommonUtils.isShowConversation()) {
								setShowConversation();
							} else {
								setHideConversation();
							}
						} else {
							setShowConversation();
						}
					} else {
						setHideConversation();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setShowConversation() {
		conversationShowButton.setVisibility(View.VISIBLE);
		conversationShowButton.setText(ResUtils.getId(this, "string",
				"goto_Elva"));

		// The red dot is shown only while flickering with unread messages and while the button has
		// no animation running.
		if (isFlick
				&& ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
			if (null == conversationShowButton.getAnimation()) {
				iv_reddot_alert.setVisibility(View.VISIBLE);
			}
		}

	}

	private void setHideConversation() {
			conversationShowButton.setVisibility(View.GONE);
			iv_reddot_alert.setVisibility(View.GONE);

	}

	public void hideMainConversationShowButton(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Even with show set to true, the button stays hidden until evaluation info
					// has arrived.
					if (show&& (ABKCPMqtt.isReceiveEvaluationInfo||NetMQTT.isReceiveEvaluationInfo)) {
						conversationShowButton.setVisibility(View.VISIBLE);

						if (isFlick
								&& ElvaServiceController.getInstance()
								.getUnReadMsgAmount() > 0) {

							iv_reddot_alert.setVisibility(View.VISIBLE);
						}
					} else {
						conversationShowButton.setVisibility(View.GONE);

						iv_reddot_alert.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void runRefreshConversationView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					refreshConversationView();

					// The timestamp of the last conversation row is stored so later code can tell
					// which agent messages were already seen.
					if (conversationDataList.size() > 0) {
						ElvaData.getInstance().setGMChatTimeStamp(
								conversationDataList.get(
										conversationDataList.size() - 1)
										.getDateStamp());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 *
	 * @Title: onConversationShowClick
	 * @Description: 切换为CS聊天窗： 1,首页转入的点击GOTO ELVA; 2,聊天页面点击右上角的CS转为聊天窗CS头像
	 */
	public void onConversationShowClick(View obj) {
		refreshConversationView();

		CommonUtils.stopFlick(obj);

		// The timestamp is recorded only when the click came from a real view.
		if (null != obj && conversationDataList.size() > 0) {
			ElvaData.getInstance().setGMChatTimeStamp(
					conversationDataList.get(conversationDataList.size() - 1)
							.getDateStamp());
		}
	}

	private void refreshConversationView() {
		// Remembers whether the bot data is local, so showConversation can set conversationType
		// from it later. conversationType is set to true so back returns to the bot chat.
		ABSharePreferenceUtil.saveInt(ABSharePreferenceUtil.AB_SQLITE_UNREADCOUNT, cs_message_count);
		if (AIBotManager.isLocalGetData) {
			isAIBotLogin = true;
		} else {
			isAIBotLogin = false;
		}

		showType = ELvaChatServiceSdk.HUMAN_CHAT;
		setShowUploadImgButton();
		refreshConversationFlag(2);
		refresConversationListView();

		conversationType = true;
		isFlick = false;
	}

	/**
	 * 退出当前界面的backarrow 按钮
	 * */
	public void onBackArrowClick(View v) {
		exitActivity();
	}

	/**
	 * 退出当前窗口 1，当前页面为 Main页，点击返回键时，切换到游戏窗口 2，当前页面为 Convcersation页
	 * ，点击返回键时，切换为Main页，隐藏软键盘 3，获取AIBot 对话历史，退出AIBot对话
	 * */
	private void exitActivity() {
		// From a conversation opened out of the bot chat, back switches views without closing.
		// Otherwise a type-2 logout is sent and the activity finishes. From the bot view a type-1
		// logout is sent, carrying the full message list only when the bot data is local. Since
		// onDestroy also sends a type-2 logout, finishing sends two logout commands.
		if (isShowConversation) {
			isShowReqForm = false;
			goShowVip = false;// 退出CS，不显示评价渐变闪烁

			if (conversationType) {// aibot
				refreshConversationFlag(1);
				refresListView();
				setBottomArena(true);
				showType = ELvaChatServiceSdk.BOT_CHAT;
			} else {
				CBLogoutCommand cmd = new CBLogoutCommand(
						2, "",
						null, CommonUtils.list2JsonArrayTags(tagList));

				NetController.getInstance().sendClientRequest(cmd);

				finish();
			}
		} else {
			// 退出游戏
			goShowVip = false;

			String contents = ABLogoutCommentTypeUtil
					.getLogoutCommentType(msgDataList);
			CBLogoutCommand cmd;
			if (AIBotManager.isLocalGetData) {
				cmd = new CBLogoutCommand(1, contents,
						CommonUtils.list2JsonArray(msgDataList),
						CommonUtils.list2JsonArrayTags(tagList));
			} else {
				cmd = new CBLogoutCommand(1, contents,
						null, CommonUtils.list2JsonArrayTags(tagList));
			}

			NetController.getInstance().sendClientRequest(cmd);

			finish();
		}
	}

	public void setBottomArena(final boolean can) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// true shows the input and send button, the upload button only inside the
				// conversation, and voice only when canVoice; false hides everything and the
				// keyboard.
				if (can) {
					if (isShowConversation) {
						setShowUploadImgButton();
					} else {
						setHideUploadImgButton();
					}
					if (contentEditText.getVisibility() != View.VISIBLE) {
						contentEditText.setVisibility(View.VISIBLE);
					}
					if (sendButton.getVisibility() != View.VISIBLE) {
						sendButton.setVisibility(View.VISIBLE);
					}

					if (canVoice) {
						if (wordVoiceImgButton.getVisibility() != View.VISIBLE) {
							wordVoiceImgButton.setVisibility(View.VISIBLE);
						}
					}

				} else {
					ABMobileUtil.hideIMM(ChatMainActivity.this);
					if (contentEditText.getVisibility() != View.GONE) {
						contentEditText.setVisibility(View.GONE);
					}

					setHideUploadImgButton();

					if (sendButton.getVisibility() != View.GONE) {
						sendButton.setVisibility(View.GONE);
					}

					if (wordVoiceImgButton.getVisibility() != View.GONE) {
						wordVoiceImgButton.setVisibility(View.GONE);
					}
				}
			}
		});

	}


	/**
	 * 选择本地图片
	 */
	public void onOpenAlbum(View v) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, OPEN_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case OPEN_ALBUM:
				// A picked image goes through the helper's permission check under the
				// WRITE_EXTERNAL_STORAGE request code.
				ABMobileUtil.onActivityResultCheckSelfPermission(this, data, WRITE_EXTERNAL_STORAGE);

				break;
			case VOICE_RECOGNITION_REQUEST_CODE:
				// The first recognition result is appended to the current text and the cursor is
				// moved to the end; for example "hi " plus "hello" gives "hi hello".
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (null != matches && matches.size() > 0) {
					StringBuffer sb = new StringBuffer(contentEditText
							.getText().toString());
					sb.append(matches.get(0));
					contentEditText.setText(sb.toString());
					contentEditText.setSelection(sb.length());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 发送图片
	 *
	 * @param getImgUrl
	 *            发送图片的路径
	 */
	public void getUploadResult(final String getImgUrl) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Outside the conversation, images always go through doSendMsg, even when the
					// bot data is local.
					if (isShowConversation) {
						doSendConversationMsg(true,getImgUrl);
					} else {
						doSendMsg(true,getImgUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showConversation() {
		if (!isShowReqForm) {
			if (conversationDataList.size() > 0) {
				ElvaData.getInstance()
						.setGMChatTimeStamp(
								conversationDataList.get(
										conversationDataList.size() - 1)
										.getDateStamp());
			}
			refreshConversationFlag(2);
			refresConversationListView();

			// isAIBotLogin is used only once here: it sets conversationType and is then cleared.
			if (isAIBotLogin) {
				conversationType = true;
				isAIBotLogin = false;
			} else {
				conversationType = false;
			}
			isFlick = false;
		}
	}

	/**
	 * send evaluation info to server
	 *
	 * @param star_index
	 * @param jsonArray
	 * @param else_msg
	 */
	public void sendEvaluation(int star_index, JSONArray jsonArray,
							   String else_msg) {
		if (!ABMqttUtil.checkDisConnect(this)) {
			return;
		}

		CBEvaluationCommand command = new CBEvaluationCommand(star_index,
				jsonArray, else_msg);
		NetController.getInstance().sendClientRequest(command);

		// The recorded size lets setNeedElvaOpenValue skip the rows that were already evaluated.
		conversationDataListSize = conversationDataList.size(); // 记录上次打开Elva时conversationList大小
		iv_conversation_reward.setVisibility(View.GONE);
		ElvaServiceController.getInstance().setEvaluationFlag(false);
	}

	public int getShowType() {
		return showType;
	}

	public boolean getisShowConversation() {
		return isShowConversation;
	}

	private void setShowUploadImgButton(){
		ll_uploadImgButton.setVisibility(View.VISIBLE);
		if (uploadImgButton.getVisibility() != View.VISIBLE){
			uploadImgButton.setVisibility(View.VISIBLE);
		}
	}
	private void setHideUploadImgButton(){
		ll_uploadImgButton.setVisibility(View.GONE);
		if (uploadImgButton.getVisibility() != View.GONE){
			uploadImgButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String pers[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, pers, grantResults);

		List<String> permissions = new ArrayList<>();

		// Collects the permissions that were denied; the settings dialog opens only if the helper
		// reports one of them as permanently denied.
		for (int i = 0; i < pers.length; i++) {
			String permission = pers[i];
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				permissions.add(permission);
			}
		}

		if (!permissions.isEmpty()
				&& ABMobileUtil.somePermissionPermanentlyDenied(this, permissions)) {
			ABMobileUtil.showMessageOKCancel(this, getString(ResUtils.getId(
					getApplicationContext(), "string", "permission_denied_message")),
					getString(ResUtils.getId(getApplicationContext(), "string",
							"setting")), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ABMobileUtil.startAppSettings(ChatMainActivity.this);
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		// The system back key behaves like the back arrow.
		exitActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The conversation button can show only in bot mode, only when wanted or when CommonUtils
		// allows it, and only when evaluation info has arrived.
		if (showType == ELvaChatServiceSdk.BOT_CHAT) { // 聊天页面
			if (isShowConversationBtn
					|| CommonUtils.isShowConversation()) {
				if ((ABKCPMqtt.isReceiveEvaluationInfo||NetMQTT.isReceiveEvaluationInfo)) {
					hideMainConversationShowButton(true);
				} else {
					hideMainConversationShowButton(false);
				}
			} else {
				hideMainConversationShowButton(false);
			}
		} else {
			hideMainConversationShowButton(false);
		}

		// The receiver is registered on every resume and unregistered in onPause, so the two calls
		// stay paired.
		if (netWorkStateReceiver == null) {
			netWorkStateReceiver = new NetWorkStateReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netWorkStateReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(netWorkStateReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The user's chosen language is reapplied after each configuration change.
		ResUtils.setResourcesByLocale(this, ABMobileUtil.getDefaultForLocalLanguage(ElvaData
				.getInstance().getUserLanguage()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The evaluation-info flags are kept only when openElvaWeb is set. The other static state
		// and the comment-type markers are reset, a type-2 logout is sent with the tags, and the
		// tags are cleared afterwards.
		if (!openElvaWeb) {
			// 重置入口
			ABKCPMqtt.isReceiveEvaluationInfo = false;
			NetMQTT.isReceiveEvaluationInfo = false;

		}
		ABMqttUtil.setUseLocalWelcomeText(false);
		AIBotManager.isInitLocalData = false;
		ChatServiceActivity.removeChatActivity(this);

		conversationDataList.clear();

		ABLogoutCommentTypeUtil.logoutCommentType_star = "0";
		ABLogoutCommentTypeUtil.logoutCommentType_url_click = "0";
		ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "0";

		CBLogoutCommand cmd = new CBLogoutCommand(2,
				"", null, CommonUtils.list2JsonArrayTags(tagList));
		NetController.getInstance().sendClientRequest(cmd);
		tagList.clear();
	}
}
