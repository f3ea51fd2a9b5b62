/*
 * Runs a chat screen that switches between a bot chat and a human-agent conversation, which share
 * one input bar and one message ListView. onCreate copies the fragment arguments into the shared
 * UserInfo, onViewCreated wires the views once, and initShowMainView starts a RunTask thread for
 * the chosen mode. Typed text goes through sendMessage to a conversation command, a local
 * AIBotManager reply or a player-message command sent by NetController. Network callbacks call the
 * public refresh methods, which append ChatMsg entries to msgDataList or conversationDataList and
 * rebuild the list on the UI thread. The isShowConversation flag, set by refreshConversationFlag,
 * decides which list is drawn and which send path runs, and leaving the screen sends a
 * CBLogoutCommand carrying the tags collected from bot replies.
 */
package com.miraro.chatbot;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.miraro.chatbot.view.BackHandledFragment;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FragmentAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * onCreateView casts the host activity to OPActivity, so this fragment must be hosted by an
 * OPActivity; any other host fails there with a ClassCastException.
 */
public class ChatMainFragment extends BackHandledFragment {
    public ListView msgListView;
    private EditText contentEditText;
    private ImageView iv_conversation_reward;
    private ImageButton sendButton, uploadImgButton, wordVoiceImgButton, faqlistShowButton;
    /**
     * Static, so the value outlives a single fragment instance; it is written to the unread-count
     * preference each time the conversation view is opened.
     */
    public static int cs_message_count;
    /**
     * While true, showConversation does nothing; exitActivity sets it back to false when the user
     * leaves the conversation view.
     */
    public static boolean isShowReqForm;
    private static final int OPEN_ALBUM = 1; // upload pictures request code
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 2; // voice request code
    /**
     * Bot-chat messages in display order; showMsgInList appends here even while the conversation
     * view is up, so they are still there when the bot view is redrawn.
     */
    private ArrayList<ChatMsg> msgDataList = new ArrayList<ChatMsg>();
    /**
     * Entries received with server bot replies; they accumulate for the whole session and are
     * serialized into every logout command.
     */
    private ArrayList<ChatMsg> tagList = new ArrayList<ChatMsg>();
    /**
     * Human-conversation messages; besides real messages it can hold the evaluation entry added by
     * refreshConversationEvaluation.
     */
    private ArrayList<ChatMsg> conversationDataList = new ArrayList<ChatMsg>();
    private TextView conversationShowButton;
    private TextView mainTitle;
    private View view;
    /**
     * showType is the current mode (bot or human chat); showTypeLast is the last state code passed
     * to refreshConversationFlag, and while it is 2 hideConversationShowButton keeps the contact
     * button hidden.
     */
    private int showType, showTypeLast;
    /**
     * Filled from pipe-joined strings by setActionReplyList and emptied again after every send or
     * reply.
     */
    private ArrayList<String> actionList = new ArrayList<>();
    private ArrayList<String> replyList = new ArrayList<>();
    /**
     * Tapping fullImage makes rl1 visible and hides rl2 and the image.
     */
    public RelativeLayout rl1, rl2;
    public PhotoView fullImage;
    /**
     * True while the human conversation is drawn in msgListView; each refresh method checks it so
     * only one of the two lists is rendered.
     */
    public boolean isShowConversation;
    private ImageView iv_reddot_alert_op;
    /**
     * Set by state 3 and cleared when the conversation opens; while set, an unread count above
     * zero turns on the red dot next to the contact button.
     */
    private boolean isFlick;
    /**
     * True when the conversation was entered from the bot view; exitActivity then returns to bot
     * chat instead of logging out and finishing.
     */
    public boolean conversationType;
    /**
     * Static; initControlView replaces it on each fresh view. Any message posted to it makes the
     * contact button visible.
     */
    public static Handler mHander;
    public boolean isShowConversationBtn;
    private LinearLayout ll_uploadImgButton;
    private ElvaDbData elvaDbData;
    private List<Faq> faqList = new ArrayList<Faq>();
    private ListView listView;
    private ABFaqAdapter adapter;
    /**
     * Length of the last FAQ title copied into the input box; alertFaqInfo hides the suggestions
     * when the text length equals it, so picking a title does not reopen the list.
     */
    private int inputEditLength;
    private boolean isSuccessEvaluateSubmit;
    private boolean canVoice;
    private boolean isAIBotLogin;
    /**
     * Conversation size when the last evaluation was sent; setNeedElvaOpenValue only scans
     * messages from this index onward.
     */
    private int conversationDataListSize;
    public boolean goShowVip;
    /**
     * Once an evaluation has been stored, showing the contact button also needs
     * CommonUtils.isShowConversation() to be true.
     */
    private boolean isEvaluation;
    private NetWorkStateReceiver netWorkStateReceiver;
    private static final int WRITE_EXTERNAL_STORAGE = 3; // storage permission request code

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so UserInfo already holds the caller's identity when
        // initShowMainView starts its RunTask.
        initBundleData();
    }

    /**
     * With no arguments nothing is changed and showType keeps the int default. Otherwise defaults
     * are built (stored user id or the device id, server "1", name "anonymous") and each bundle
     * key overrides its default. For example, a bundle with only showType set to bot chat and
     * "serverId" set to "7" leaves the stored id and name in place, sets server "7", clears
     * customData and parseId, and sets showConversationFlag to "0".
     */
    private void initBundleData() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (getActivity() != null) {
                // Applies the user's language to the resources before any string is read for this
                // screen.
                ResUtils.setResourcesByLocale(getActivity(), ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));
            }

            if (bundle.containsKey("showType")) {
                showType = bundle.getInt("showType");
            } else {
                showType = ELvaChatServiceSdk.BOT_CHAT;
            }

            String userId;
            UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
            // An empty id counts as missing, so the device id is used in that case too.
            if (userInfo != null && userInfo.getUserId() != null && !userInfo.getUserId().equals("")) {
                userId = userInfo.getUserId();
            } else {
                userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
            }
            String serverId = "1";
            if (userInfo != null && userInfo.getServerId() != null && !userInfo.getServerId().equals("")) {
                serverId = userInfo.getServerId();
            }
            String userName = "anonymous";
            if (userInfo != null && userInfo.getUserName() != null && !userInfo.getUserName().equals("")) {
                userName = userInfo.getUserName();
            }
            // Only the two known modes update UserInfo, and only when it exists; otherwise the
            // defaults computed above are discarded.
            if (ELvaChatServiceSdk.HUMAN_CHAT == showType || ELvaChatServiceSdk.BOT_CHAT == showType) {
                if (userInfo != null) {
                    // The picture is reset to the same resource name on every entry, whatever was
                    // stored before.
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
                    // Absent keys set "" rather than leaving the old value, so data from an
                    // earlier session does not carry over.
                    if (bundle.containsKey("customData")) {
                        userInfo.setCustomData(bundle.getString("customData"));
                    } else {
                        userInfo.setCustomData("");
                    }
                    if (bundle.containsKey("parseId")){
                        userInfo.setParseId(bundle.getString("parseId"));
                    } else {
                        userInfo.setParseId("");
                    }
                    // showConversationFlag is only written in bot mode and defaults to "0".
                    if (ELvaChatServiceSdk.BOT_CHAT == showType) {
                        if (bundle.containsKey("showConversationFlag")) {
                            userInfo.setShowConversationFlag(bundle.getString("showConversationFlag"));
                        } else {
                            userInfo.setShowConversationFlag("0");
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        OPActivity.MyTouchListener myTouchListener = new OPActivity.MyTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent ev) {
                // Hide the soft keyboard when touching outside the input
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getActivity() != null) {
                        View v = getActivity().getCurrentFocus();
                        if (ABMobileUtil.isShouldHideInput(v, ev)) {
                            ABMobileUtil.hideIMM(getActivity());
                        }
                    }
                }
            }
        };

        // Transferred touch event activity to the fragment
        if (getActivity() != null) {
            ((OPActivity) getActivity()).registerMyTouchListener(myTouchListener);
        }

        // Inflate the layout only the first time; reuse the view afterwards
        if (view == null) {
            return inflater.inflate(ResUtils.getId(getActivity(), "layout", "ab__main_message_fragment"), container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated is called again when the kept view is reused; returning here stops
        // listeners and shared state from being set up twice.
        if (this.view != null) {
            return;
        }
        this.view = view;
        // The order matters: initView resets shared state, initLayoutView finds the views,
        // initControlView wires them and initShowMainView starts loading messages.
        initView();
        initLayoutView();
        initControlView();
        initShowMainView();
    }

    /**
     * Resets static flags (mqttType to -1, the local welcome text, AIBotManager.isInitLocalData)
     * and clears tagList so values from an earlier session do not leak into this one, then
     * registers this fragment with ChatServiceActivity.
     */
    private void initView() {
        if (getActivity() != null) {
            getActivity().setTheme(16974105);
        }

        // UILImageLoader initialization for picture display
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));

        ChatServiceActivity.setChatFragment(this);

        NetController.getInstance().init();

        ABKCPMqttHelper.mqttType = -1;

        tagList.clear();

        ABMqttUtil.setUseLocalWelcomeText(false);
        AIBotManager.isInitLocalData = false;

        elvaDbData = new ElvaDbData();

        // One adapter instance serves every FAQ search; alertFaqInfo only refreshes its data.
        adapter = new ABFaqAdapter(getActivity());
    }

    /**
     * The title, contact button, red dot, reward icon and FAQ button are looked up in the
     * activity's layout; the input bar, lists and image views come from this fragment's own view.
     */
    private void initLayoutView() {

        if (getActivity() != null) {
            mainTitle = (TextView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__main_title_op"));
        }

        conversationShowButton = (TextView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_conversation_op"));
        iv_reddot_alert_op = (ImageView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "iv_reddot_alert_op"));
        iv_conversation_reward = (ImageView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "iv_conversation_reward"));
        faqlistShowButton = (ImageButton) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_faqlist"));
        ll_uploadImgButton = (LinearLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__open_albumParent"));
        msgListView = (ListView) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__msg_list"));
        sendButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_send_btn"));
        uploadImgButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__open_album"));
        wordVoiceImgButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__chat_word_voice"));
        contentEditText = (EditText) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_edit"));
        rl1 = (RelativeLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id1"));
        rl2 = (RelativeLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id2"));
        fullImage = (PhotoView) view.findViewById(ResUtils.getId(getActivity(), "id", "imageViewFull"));
        listView = (ListView) view.findViewById(ResUtils.getId(getActivity(), "id", "lv_alert_faq"));
    }

    /**
     * Needs initLayoutView first, since every field it touches is assigned there.
     */
    private void initControlView() {
        // Main title shows the game name, or the host app name
        if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        } else {
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
        }

        // canVoice is remembered so setBottomArena brings the voice button back only when a speech
        // recognizer is present.
        if (getActivity() != null && ABMobileUtil.isSpeechRecognitionActivityPresented(getActivity())) {
            canVoice = true;
            wordVoiceImgButton.setVisibility(View.VISIBLE);
        } else {
            wordVoiceImgButton.setVisibility(View.GONE);
        }

        wordVoiceImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start voice recognition activity
                ABMobileUtil.startVoiceRecognitionActivity(getActivity(), VOICE_RECOGNITION_REQUEST_CODE);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        uploadImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks any app that offers image content for a picture; the pick comes back in
                // onActivityResult under OPEN_ALBUM.
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("image/*");
                startActivityForResult(intent, OPEN_ALBUM);
            }
        });

        iv_conversation_reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance request and the reward popup start together; the popup does not wait
                // for the reply.
                CBReadBalanceRewardCommand cmd = new CBReadBalanceRewardCommand();
                NetController.getInstance().sendClientRequest(cmd);
                ABPopManager.getInstance().showReward(getActivity());
            }
        });

        fullImage.enable();

        fullImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the full-size image closes it and shows rl1 again.
                if (fullImage.getVisibility() == View.VISIBLE) {
                    rl1.setVisibility(View.VISIBLE);
                    rl2.setVisibility(View.GONE);
                    fullImage.setVisibility(View.GONE);
                }
            }
        });

        // Copies the chosen FAQ title into the box, puts the cursor at its end and records its
        // length so the text change this causes keeps the list hidden.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (faqList != null && faqList.size() > 0) {
                    // position indexes faqList directly, so the list must hold the same items as
                    // the adapter.
                    Faq faq = faqList.get(position);
                    String title = faq.getTitle();
                    inputEditLength = title.length();
                    contentEditText.setText(title);
                    contentEditText.setSelection(inputEditLength);
                    listView.setVisibility(View.GONE);
                    faqList.clear();
                }
            }
        });

        // charSequence is captured in beforeTextChanged and read by the two later callbacks.
        contentEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence charSequence;
            private boolean tooLong;

            public void afterTextChanged(Editable s) {
                try {
                    // The warning fires once when the length passes ElvaData.getChatLength();
                    // tooLong and the black color are only restored once the length drops below
                    // 800.
                    if (charSequence.length() > ElvaData.getChatLength() && !tooLong) {
                        ABMobileUtil.showToastNoMoreThanChars(getActivity());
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

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.charSequence = s;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is rechecked on every change, so it follows the current length.
                refreshSendButton();
                // FAQ suggestions are only looked up while the bot view is shown, not in the human
                // conversation.
                if (!s.equals("") && !isShowConversation) {
                    alertFaqInfo(charSequence.toString());
                }
            }
        });

        // Created during view setup on the main thread, so its messages are handled there and may
        // touch views; returning false leaves normal dispatch to run after.
        mHander = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                conversationShowButton.setVisibility(View.VISIBLE);
                if (isFlick) {
                    if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
                        iv_reddot_alert_op.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
        // The box is empty at start, so length 0 disables and dims the send button before the
        // first keystroke.
        refreshSendButton();
    }

    /**
     * Runs on the UI thread. Empty text, or text as long as the last picked title, hides the list;
     * otherwise the FAQ store is searched and up to three results are shown after duplicates are
     * removed.
     */
    private void alertFaqInfo(final String msg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (CommonUtils.isEmpty(msg) || msg.length() == inputEditLength) {
                            listView.setVisibility(View.GONE);
                        } else {
                            // The adapter reads the typed text from this static field, so it is
                            // set before the list is refreshed.
                            ABFaqAdapter.faqInputText = msg;
                            faqList = elvaDbData.getSearchFaqByMsg(msg);
                            if (faqList != null && faqList.size() > 0) {
                                listView.setVisibility(View.VISIBLE);
                                // Duplicates are removed before trimming, so the three shown
                                // entries are distinct.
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
    }

    /**
     * Uses the trimmed length, so text of only spaces counts as empty. Lengths 1 to
     * ElvaData.getChatLength() enable the button at full alpha (255); 0 or longer disables it at
     * alpha 80. The state only changes when it flips.
     */
    private void refreshSendButton() {
        int length = contentEditText.getText().toString().trim().length();
        if (length == 0 || length > ElvaData.getChatLength()) {
            if (sendButton.isEnabled()) {
                sendButton.setEnabled(false);
                sendButton.getBackground().setAlpha(80);
            }
        } else {
            if (!sendButton.isEnabled()) {
                sendButton.setEnabled(true);
                sendButton.getBackground().setAlpha(255);
            }
        }
    }

    /**
     * Any showType other than bot or human chat starts nothing.
     */
    private void initShowMainView() {
        switch (showType) {
            case ELvaChatServiceSdk.BOT_CHAT:
                showChatView();
                break;
            case ELvaChatServiceSdk.HUMAN_CHAT:
                showConversationView();
                break;
        }
    }

    /**
     * With local bot data the default action reply is produced first, then RunTask for bot chat
     * runs on a new background thread.
     */
    public void showChatView() {
        if (AIBotManager.isLocalGetData) {
            AIBotManager.replyDefaultActionData();
        }
        RunTask task = new RunTask(ELvaChatServiceSdk.BOT_CHAT);
        Thread t = new Thread(task, "窗口一");
        t.start();
    }

    /**
     * Shows the upload button, saves cs_message_count as the unread count, then starts RunTask for
     * human chat on a background thread.
     */
    public void showConversationView() {
        setShowUploadImgButton();
        ABSharePreferenceUtil.saveInt(ABSharePreferenceUtil.AB_SQLITE_UNREADCOUNT, cs_message_count);
        RunTask task = new RunTask(ELvaChatServiceSdk.HUMAN_CHAT);
        Thread t = new Thread(task, "窗口一");
        t.start();
    }

    // Send message
    private void sendMessage() {
        // Returns early when the button is disabled, so empty or too-long text is never sent.
        if (!sendButton.isEnabled()) return;
        // The conversation view sends to the agent; in the bot view local bot data is answered by
        // AIBotManager, otherwise the server is asked.
        if (isShowConversation) {
            doSendConversationMsg(false, "");
        } else {
            if(AIBotManager.isLocalGetData) {
                doAIBotReply(false, "");
            } else {
                doSendMsg(false, "");
            }
        }
    }

    /**
     * Returns early when ABMqttUtil.checkDisConnect reports false. Text is taken from the box and
     * echoed into the conversation list; an image passes its URL in exString with imgFlag "1" and
     * is not echoed here. Both paths hide the keyboard and send a CBConversationCommand.
     */
    public void doSendConversationMsg(boolean isImg, String exString) {

        if (!ABMqttUtil.checkDisConnect(getActivity())) {
            return ;
        }
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        String contents;
        Map<String, String> contentMap = new HashMap<String, String>();
        String imgFlag = "0";

        if (!isImg) {
            if (null == contentEditText) return;
            contents = contentEditText.getText().toString();
            // Clearing the box fires the TextWatcher, which disables the send button again.
            contentEditText.setText("");
            actionList.clear();
            replyList.clear();
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1");
            imgFlag = "1";
        }
        contentMap.put("msg", contents);

        if (!isImg) {
            showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }
        if (getActivity() != null) {
            ABMobileUtil.hideIMM(getActivity());
        }

        CBConversationCommand cmd = new CBConversationCommand(contents, imgFlag);
        NetController.getInstance().sendClientRequest(cmd);
    }

    /**
     * Needs no connection: the user's text is echoed into the bot list and AIBotManager builds the
     * reply from local data without any network command.
     */
    private void doAIBotReply(boolean isImg, String exString) {
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        String contents;
        Map<String, String> contentMap = new HashMap<String, String>();
        if (!isImg) {
            if (null == contentEditText) return;
            contents = contentEditText.getText().toString();
            contentEditText.setText("");
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            actionList.clear();
            replyList.clear();
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1");
        }
        contentMap.put("msg", contents);
        if (!isImg) {
            showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }

        if (getActivity() != null) {
            ABMobileUtil.hideIMM(getActivity());
        }

        AIBotManager.replyActionData(contents);
    }

    /**
     * Sends the text of a tapped action: it is echoed into the bot list, sent as a player message
     * with the third argument false, and the input box and suggestions are cleared on the UI
     * thread.
     */
    public void sendActionMsg(String msgInAction) {

        if (!ABMqttUtil.checkDisConnect(getActivity())) {
            return;
        }

        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("msg", msgInAction);
        showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(), ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);
        CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(msgInAction, "0", false);
        NetController.getInstance().sendClientRequest(cmd);
        clearEditText();
        actionList.clear();
        replyList.clear();
    }

    /**
     * Runs on the UI thread so callers on other threads can use it; it also hides the FAQ list and
     * empties faqList.
     */
    private void clearEditText() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        contentEditText.setText("");
                        listView.setVisibility(View.GONE);
                        faqList.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Local counterpart of sendActionMsg: echoes the action and lets AIBotManager answer it, with
     * no connection check or network call.
     */
    public void replyActionMsg(String msgInAction) {
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("msg", msgInAction);
        showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(), ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);
        AIBotManager.replyActionData(msgInAction);
        actionList.clear();
        replyList.clear();
    }

    /**
     * Sends exString with the third argument true and without echoing it into the list, yet still
     * empties the input box and the action and reply lists.
     */
    public void doAIBOTSendMsg(String exString) {

        if (!ABMqttUtil.checkDisConnect(getActivity())) {
            return;
        }

        String contents;
        String imgFlag = "0";

        if (null == contentEditText) return;
        contents = exString;
        contentEditText.setText("");
        actionList.clear();
        replyList.clear();
        if (getActivity() != null) {
            ABMobileUtil.hideIMM(getActivity());
        }

        CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents, imgFlag, true);
        NetController.getInstance().sendClientRequest(cmd);
    }

    /**
     * Same flow as doSendConversationMsg but for the bot view: text is echoed into msgDataList and
     * the FAQ list is hidden, and a CBPlayerSendMsgCommand carries the text or image URL.
     */
    public void doSendMsg(boolean isImg, String exString) {

        if (!ABMqttUtil.checkDisConnect(getActivity())) {
            return ;
        }

        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        String contents;
        Map<String, String> contentMap = new HashMap<String, String>();
        String imgFlag = "0";

        if (!isImg) {
            if (null == contentEditText) return;
            contents = contentEditText.getText().toString();
            contentEditText.setText("");
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            actionList.clear();
            replyList.clear();
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1");
            imgFlag = "1";
        }
        contentMap.put("msg", contents);
        if (!isImg) {
            showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }

        if (getActivity() != null) {
            ABMobileUtil.hideIMM(getActivity());
        }

        CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents, imgFlag, false);
        NetController.getInstance().sendClientRequest(cmd);
    }

    /**
     * Updates every bot message whose id equals seqId and whose comment status is 1. Status 1 maps
     * to 2, status 2 maps to 3, anything else to 2; for example seqId "a" with status 2 moves the
     * message from 1 to 3. seqId must not be null, since equals is called on it.
     */
    public void setMsgCommentFlag(String seqId, int status, String feedback) {
        for (int i = 0; i < msgDataList.size(); i++) {
            ChatMsg msg = msgDataList.get(i);
            if (seqId.equals(msg.getMsgId()) && 1 == msg.getCommentStatus()) {
                if (1 == status) {
                    msg.setCommentStatus(2);
                } else if (2 == status) {
                    msg.setCommentStatus(3);
                } else {
                    msg.setCommentStatus(2);
                }
                // Feedback is stored only when it is non-empty.
                if (null != feedback && !feedback.equals("")) {
                    msg.setFeedbackFlag(1);
                    msg.setFeedbackStr(feedback);
                }
            }
        }
        refresListView();
    }

    /**
     * Every conversation entry waiting at comment status 1 moves to 2; the store-rating text is
     * only kept when feedback is also non-empty.
     */
    public void setConversationEvaluation(String feedback, String storeRateStr) {
        isEvaluation = true;
        for (int i = 0; i < conversationDataList.size(); i++) {
            ChatMsg msg = conversationDataList.get(i);
            if (1 == msg.getCommentStatus()) {
                msg.setCommentStatus(2);
                if (null != feedback && !feedback.equals("")) {
                    msg.setFeedbackFlag(1);
                    msg.setFeedbackStr(feedback);
                    if(null != storeRateStr && !storeRateStr.equals("")) {
                        msg.setStoreRateStr(storeRateStr);
                    }
                }
            }
        }
        refresConversationListView();

        // After an evaluation started by refreshConversationEvaluation, and when no store review
        // is needed, the screen goes back to bot chat with the input bar enabled.
        if (goShowVip) {
            if(!ElvaServiceController.getInstance().isStoreReviewNeed()){
                goShowVip = false;
                refreshConversationFlag(1);
                refresListView();
                setBottomArena(true);
            }
        }
    }

    /**
     * Tags are added on the caller's thread; the reply itself is appended on the UI thread as an
     * incoming message (direction 1) named "Bot".
     */
    public void refreshMsgListFromServr(final Map<String, String> contentMap, ArrayList<ChatMsg> list) {
        if (list != null && list.size() > 0) {
            tagList.addAll(list);
        }
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMsgInList("Bot", "", contentMap, 1);
                }
            });
        }
    }

    /**
     * Name and picture are read now, before the UI-thread post, and the message is appended as
     * outgoing (direction 0).
     */
    public void refreshMsgListFromClient(final Map<String, String> contentMap) {
        final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMsgInList(userName, userPic, contentMap, 0);
                }
            });
        }
    }

    /**
     * Appends in either mode; the redraw is skipped while the conversation is shown, so the
     * message appears when the bot view returns.
     */
    public void showMsgInList(String name, String headPic, Map<String, String> contentMap, int direction) {
        msgDataList.add(CommonUtils.getBotChatNewMsg(name, headPic, contentMap, direction));
        refresListView();
    }

    /**
     * Skipped while the conversation is shown, since both lists share msgListView. Also hides the
     * reward icon and scrolls to the last item.
     */
    private void refresListView() {

        if (isShowConversation) {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        iv_conversation_reward.setVisibility(View.GONE);
                        // A new adapter is built over the whole list on every refresh.
                        msgListView.setAdapter(new ChatBotMsgListNewAdapter(getActivity(), msgDataList));
                        msgListView.setSelection(msgListView.getCount() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The sender name comes from the "nickname" key, or "" when it is missing; the message is
     * added as incoming.
     */
    public void refreshConversationListFromServr(final Map<String, String> contentMap) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String nickname = "";
                    if (contentMap.containsKey("nickname")) {
                        nickname = contentMap.get("nickname");
                    }
                    showConversationInList(nickname, "", contentMap, 1);
                }
            });
        }
    }

    /**
     * The message is always added as outgoing (direction 0) with the current user's name and
     * picture.
     */
    public void refreshConversationListFromClient(final int direct, final Map<String, String> contentMap) {
        final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConversationInList(userName, userPic, contentMap, 0);
                }
            });
        }
    }

    public void showConversationInList(String name, String headPic, Map<String, String> contentMap, int direction) {
        conversationDataList.add(CommonUtils.getConversationChatNewMsg(name, headPic, contentMap, direction));
        refresConversationListView();
    }

    /**
     * Only draws while the conversation is shown. The reward icon is checked first; an empty list
     * leaves the current adapter in place.
     */
    private void refresConversationListView() {
        if (!isShowConversation) {
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ABKCPMqtt.getIsReward() || NetMQTT.getIsReward()) {
                            setNeedElvaOpenValue();
                        }
                        if (conversationDataList != null && conversationDataList.size() > 0) {
                            msgListView.setAdapter(new ChatBotMsgListNewAdapter(getActivity(), conversationDataList));
                            msgListView.setSelection(msgListView.getCount() - 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Needs more than one message. If the size still equals the size saved at the last evaluation,
     * nothing new arrived and the icon is hidden; otherwise only newer messages are scanned. For
     * example, with 5 saved and 8 present, indexes 5, 6 and 7 are checked, and the last incoming
     * one among them decides the icon.
     */
    private void setNeedElvaOpenValue() {
        int size = conversationDataList.size();
        if (size > 1) {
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

    /**
     * Kept between calls; a scan with no qualifying incoming message leaves the previous value.
     */
    private boolean isShowRewardIcon;

    /**
     * Only incoming messages (direct 1) after the first are considered; a sender named "System",
     * in any case, turns the flag off and any other name turns it on. A null name counts as "".
     */
    private void setShowRewardStatus(int i) {
        ChatMsg chatMsg = conversationDataList.get(i);
        if (chatMsg != null) {
            int direct = chatMsg.getDirect();
            if (1 == direct && i != 0) {
                String gmName = chatMsg.getGmName();
                if (gmName == null) {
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

    /**
     * Marks an evaluation as pending, sets goShowVip, and appends a ChatMsg with direct 10 and
     * comment status 1, which setConversationEvaluation later moves to status 2.
     */
    public void refreshConversationEvaluation() {
        ElvaServiceController.getInstance().setEvaluationFlag(true);
        goShowVip = true;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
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
    }

    /**
     * Splits on the literal "|" (escaped because split takes a regex); a null or empty argument
     * leaves that list as it was. For example "A|B" gives [A, B], and "A|" gives [A] because split
     * drops trailing empty strings.
     */
    public void setActionReplyList(String actionNameJoined, String replyNameJoined) {
        if (actionNameJoined != null && !actionNameJoined.equals("")) {
            String[] tempStr = actionNameJoined.split("\\|");
            actionList.clear();
            for (int i = 0; i < tempStr.length; i++) {
                actionList.add(tempStr[i]);
            }
        }

        if (replyNameJoined != null && !replyNameJoined.equals("")) {
            String[] tempStr = replyNameJoined.split("\\|");
            replyList.clear();
            for (int i = 0; i < tempStr.length; i++) {
                replyList.add(tempStr[i]);
            }
        }
    }

    /**
     * State codes: 0 is bot view without a contact button, 1 is bot view with the button, 3 is the
     * button with the red dot, any other value opens the conversation and zeroes the unread count.
     * A 1 while an evaluation is pending becomes 3, with the unread count raised to at least 1, so
     * showTypeLast ends as 3.
     */
    public void refreshConversationFlag(int isShowType) {

        if (getActivity() != null) {
            ResUtils.setResourcesByLocale(getActivity(), ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));
        }

        showTypeLast = isShowType;
        if (isShowType == 0) {
            isShowConversation = false;
            isShowConversationBtn = false;
        } else if (isShowType == 1) {
            if (ElvaServiceController.getInstance().isEvaluationFlag()) {
                if (ElvaServiceController.getInstance().getUnReadMsgAmount() == 0) {
                    ElvaServiceController.getInstance().setUnReadMsgAmount(1);
                }
                refreshConversationFlag(3);
                return;
            }
            isShowConversation = false;
            isShowConversationBtn = true;
        } else if (isShowType == 3) {
            isShowConversation = false;
            isShowConversationBtn = true;
            isFlick = true;
        } else {
            isShowConversation = true;
            isShowConversationBtn = false;
            ElvaServiceController.getInstance().setUnReadMsgAmount(0);
        }
        startRefreshConversationFlag(isShowType);
    }

    /**
     * Runs on the UI thread. The red dot shows only for state 3 while the button is already
     * visible; the button shows only when allowed, while the FAQ button is not visible and after
     * evaluation info arrived; after an evaluation CommonUtils.isShowConversation() must also
     * agree.
     */
    private void startRefreshConversationFlag(final int isShowType) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isShowType == 3 && conversationShowButton.getVisibility() == View.VISIBLE) {
                            iv_reddot_alert_op.setVisibility(View.VISIBLE);
                        } else {
                            iv_reddot_alert_op.setVisibility(View.GONE);
                        }
                        if (isShowConversationBtn && faqlistShowButton.getVisibility() != View.VISIBLE) {
                            // The button is shown only after evaluation info has been received
                            if (ABKCPMqtt.isReceiveEvaluationInfo || NetMQTT.isReceiveEvaluationInfo) {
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
                        } else {
                            setHideConversation();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The button is made visible through mHander a moment later; the handler also shows the red
     * dot when flicking with unread messages, so the dot appears even if the button was still
     * hidden when the check below runs.
     */
    private void setShowConversation() {
        mHander.sendEmptyMessageDelayed(0, 1);
        // ResUtils.getId returns a resource id here, which setText resolves to the localized
        // string.
        conversationShowButton.setText(ResUtils.getId(getContext(), "string", "goto_Elva"));

        if (isFlick) {
            if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
                if (conversationShowButton.getAnimation() == null && conversationShowButton.getVisibility() == View.VISIBLE) {
                    iv_reddot_alert_op.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setHideConversation() {
        conversationShowButton.setVisibility(View.GONE);
        iv_reddot_alert_op.setVisibility(View.GONE);
    }

    // Show or hide the contact button
    public void hideConversationShowButton(final boolean show) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (show && showTypeLast != 2) {
                            // The button is shown only after evaluation info has been received
                            if (ABKCPMqtt.isReceiveEvaluationInfo || NetMQTT.isReceiveEvaluationInfo) {
                                if (isEvaluation) {
                                    if (CommonUtils.isShowConversation()) {
                                        mHander.sendEmptyMessageDelayed(0, 1);
                                    } else {
                                        setHideConversation();
                                    }
                                } else {
                                    mHander.sendEmptyMessageDelayed(0, 1);
                                }
                            } else {
                                setHideConversation();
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
    }

    /**
     * Opens the conversation on the UI thread and records the timestamp of its last message.
     */
    public void runRefreshConversationView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshConversationView();
                        if (conversationDataList.size() > 0) {
                            ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called from a click: opens the conversation, stops the button's flicking, and records the
     * last message's timestamp only when a view was passed.
     */
    public void onConversationShowClick(View v) {
        refreshConversationView();
        CommonUtils.stopFlick(v);
        if (v != null && conversationDataList.size() > 0) {
            ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
        }
    }

    /**
     * Records whether the bot used local data, switches to human chat with the upload button,
     * opens state 2 and draws the conversation. conversationType true makes back return to bot
     * chat.
     */
    private void refreshConversationView() {
        ABSharePreferenceUtil.saveInt(ABSharePreferenceUtil.AB_SQLITE_UNREADCOUNT, cs_message_count);
        if(AIBotManager.isLocalGetData) {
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
     * Three outcomes: a conversation entered from bot chat returns to bot chat; another
     * conversation sends logout type 2 and finishes; the bot view sends logout type 1 with the
     * comment type, adding the full message list only when the bot used local data. The fragment
     * unregisters from ChatServiceActivity before the activity finishes.
     */
    public void exitActivity() {
        if (getActivity() != null) {
            if (isShowConversation) {
                isShowReqForm = false;
                goShowVip = false;
                if (conversationType) {
                    // State 1 clears isShowConversation first; otherwise refresListView would
                    // return without drawing the bot list.
                    refreshConversationFlag(1);
                    refresListView();
                    setBottomArena(true);
                    showType = ELvaChatServiceSdk.BOT_CHAT;
                } else {
                    CBLogoutCommand cmd = new CBLogoutCommand(2, "", null, CommonUtils.list2JsonArrayTags(tagList));
                    NetController.getInstance().sendClientRequest(cmd);
                    ChatServiceActivity.setChatFragment(null);
                    getActivity().finish();
                }
            } else {
                goShowVip = false;
                String contents;
                contents = ABLogoutCommentTypeUtil.getLogoutCommentType(msgDataList);
                CBLogoutCommand cmd;
                if(AIBotManager.isLocalGetData) {
                    cmd = new CBLogoutCommand(1, contents, CommonUtils.list2JsonArray(msgDataList), CommonUtils.list2JsonArrayTags(tagList));
                } else {
                    cmd = new CBLogoutCommand(1, contents, null, CommonUtils.list2JsonArrayTags(tagList));
                }
                NetController.getInstance().sendClientRequest(cmd);
                ChatServiceActivity.setChatFragment(null);
                getActivity().finish();
            }
        }
    }

    /**
     * true brings back the input box and send button, the voice button only when recognition
     * exists, and the upload button only in the conversation; false hides the keyboard and the
     * whole bar.
     */
    public void setBottomArena(final boolean can) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (can) {
                        if (isShowConversation) {
                            setShowUploadImgButton();
                        } else {
                            setHideUploadImgButton();
                        }
                        if(contentEditText.getVisibility()!=View.VISIBLE) {
                            contentEditText.setVisibility(View.VISIBLE);
                        }
                        if(sendButton.getVisibility() != View.VISIBLE) {
                            sendButton.setVisibility(View.VISIBLE);
                        }
                        if(canVoice) {
                            if (wordVoiceImgButton.getVisibility() != View.VISIBLE) {
                                wordVoiceImgButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        ABMobileUtil.hideIMM(getActivity());
                        if(contentEditText.getVisibility()!=View.GONE) {
                            contentEditText.setVisibility(View.GONE);
                        }
                        setHideUploadImgButton();
                        if (sendButton.getVisibility() != View.GONE) {
                            sendButton.setVisibility(View.GONE);
                        }
                        if(wordVoiceImgButton.getVisibility() != View.GONE) {
                            wordVoiceImgButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Ignored while isShowReqForm is set. conversationType takes the value of isAIBotLogin, which
     * is consumed here so it applies only once.
     */
    public void showConversation() {
        if (!isShowReqForm) {
            if (conversationDataList.size() > 0) {
                ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
            }
            refreshConversationFlag(2);
            refresConversationListView();
            if(isAIBotLogin) {
                conversationType = true;
                isAIBotLogin = false;
            } else {
                conversationType = false;
            }
            isFlick = false;
        }
    }

    /**
     * Returns early when checkDisConnect reports false. The saved size lets setNeedElvaOpenValue
     * judge the reward icon from later messages only, and clearing the evaluation flag stops state
     * 1 from being redirected to 3.
     */
    public void sendEvaluation(int star_index, JSONArray jsonArray, String else_msg) {
        if (!ABMqttUtil.checkDisConnect(getActivity())) {
            return ;
        }

        CBEvaluationCommand command = new CBEvaluationCommand(star_index, jsonArray, else_msg);
        NetController.getInstance().sendClientRequest(command);
        conversationDataListSize = conversationDataList.size();
        iv_conversation_reward.setVisibility(View.GONE);
        ElvaServiceController.getInstance().setEvaluationFlag(false);
    }

    /**
     * Posted to the UI thread; the image URL is sent with the image flag in whichever mode is
     * shown and is not echoed locally.
     */
    public void getUploadResult(final String getImgUrl) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isShowConversation) {
                            doSendConversationMsg(true, getImgUrl);
                        } else {
                            doSendMsg(true, getImgUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * show true makes the FAQ button visible; while it is visible startRefreshConversationFlag
     * keeps the contact button hidden.
     */
    public void hideFaqlistButton(final boolean show) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (show) {
                            faqlistShowButton.setVisibility(View.VISIBLE);
                        } else {
                            faqlistShowButton.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public int getShowType() {
        return showType;
    }

    public boolean getisShowConversation() {
        return isShowConversation;
    }

    /**
     * The container is always shown; the inner button is changed only when its visibility differs.
     */
    private void setShowUploadImgButton() {
        ll_uploadImgButton.setVisibility(View.VISIBLE);
        if (uploadImgButton.getVisibility() != View.VISIBLE) {
            uploadImgButton.setVisibility(View.VISIBLE);
        }
    }

    private void setHideUploadImgButton() {
        ll_uploadImgButton.setVisibility(View.GONE);
        if (uploadImgButton.getVisibility() != View.GONE) {
            uploadImgButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reapplies the user's language to the resources after each configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() != null) {
            ResUtils.setResourcesByLocale(getActivity(), ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));
        }
    }

    /**
     * Always consumes the back press; exitActivity decides whether to switch views or finish.
     */
    @Override
    public boolean onBackPressed() {
        exitActivity();
        return true;
    }

    /**
     * Only successful results are handled. An album pick is passed to ABMobileUtil with the
     * storage request code; for voice, the first recognition result is appended to the current
     * text and the cursor moved to the end, so "hi " plus "there" gives "hi there" with the cursor
     * at 8.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is the value of Activity.RESULT_OK.
        final int RESULT_OK = -1;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case OPEN_ALBUM:
                    ABMobileUtil.onActivityResultCheckSelfPermission(getActivity(), data, WRITE_EXTERNAL_STORAGE);
                    break;
                case VOICE_RECOGNITION_REQUEST_CODE:
                    //Take out the recognition results
                    ArrayList<String> voices = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);
                    if (voices != null && voices.size() > 0) {
                        StringBuffer iniputString = new StringBuffer(contentEditText.getText().toString());
                        iniputString.append(voices.get(0));
                        contentEditText.setText(iniputString.toString());
                        contentEditText.setSelection(iniputString.length());
                    }
                    break;
            }
        }
    }

    /**
     * Registers this fragment again as the target for chat callbacks and decides the contact
     * button: in the bot view it is shown only when allowed and evaluation info arrived, which
     * also resets showContactUs to 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        ChatServiceActivity.setChatFragment(this);
        if (FragmentAdapter.isBotView) {
            if ((isShowConversationBtn || CommonUtils.isShowConversation()) && (ABKCPMqtt.isReceiveEvaluationInfo || NetMQTT.isReceiveEvaluationInfo)) {
                FragmentAdapter.showContactUs = 0;
                hideConversationShowButton(true);
            } else {
                hideConversationShowButton(false);
            }
        } else {
            hideConversationShowButton(false);
        }

        //Register network monitoring
        if (netWorkStateReceiver == null) {
            // One receiver is reused across resumes; it is registered on the application context
            // on each resume and removed in onPause.
            netWorkStateReceiver = new NetWorkStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (getActivity() != null) {
            getActivity().getApplicationContext().registerReceiver(netWorkStateReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Unregister network monitoring
        if (getActivity() != null) {
            // Must use the same application context the receiver was registered on, since
            // unregistering through a different context throws.
            getActivity().getApplicationContext().unregisterReceiver(netWorkStateReceiver);
        }
    }

    /**
     * Resets the static comment-type values to "0" so the next logout does not report this
     * session's clicks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Reset logout comment type values
        ABLogoutCommentTypeUtil.logoutCommentType_star = "0";
        ABLogoutCommentTypeUtil.logoutCommentType_url_click = "0";
        ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "0";
    }

    /**
     * Clears the static evaluation and welcome flags so the next session starts fresh, unregisters
     * the fragment, and empties the conversation. tagList is cleared only after its JSON has been
     * built for the logout command.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ABKCPMqtt.isReceiveEvaluationInfo = false;
        NetMQTT.isReceiveEvaluationInfo = false;
        ABMqttUtil.setUseLocalWelcomeText(false);
        AIBotManager.isInitLocalData = false;
        ChatServiceActivity.removeChatFragment(this);
        conversationDataList.clear();
        //Reset logout comment type values
        ABLogoutCommentTypeUtil.logoutCommentType_star = "0";
        ABLogoutCommentTypeUtil.logoutCommentType_url_click = "0";
        ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "0";
        // The destroy path always sends logout type 2 with the collected tags.
        CBLogoutCommand cmd = new CBLogoutCommand(2, "", null, CommonUtils.list2JsonArrayTags(tagList));
        NetController.getInstance().sendClientRequest(cmd);
        tagList.clear();
    }
}
