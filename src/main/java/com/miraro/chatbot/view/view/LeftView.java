/*
 * Renders one incoming chat message as a left-side bubble from a ChatMsg, choosing which child
 * views to show from the message's integer flags. init must run before process: init looks up the
 * views, and process fills them in a fixed order covering the start header, rating controls,
 * avatar, image or linkified text, FAQ link or card, secondary form link and numbered reply
 * actions. Click handlers send URLs to ELvaChatServiceSdk.showURL, send replies to whichever chat
 * activity or fragment ChatServiceActivity holds, or send a rating through NetController. A click
 * on the secondary link runs setReqData first; it fills uid, serverId, appId and faqList, which
 * userLocalData and useNetData then read.
 */
package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.QAWebActivity;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ProcessTask;
import com.miraro.chatbot.data.ElvaDbDataForm;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.net.command.CBCommentCommand;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ABImageUtil;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABUploadFileUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatClickListener;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FragmentAdapter;
import com.miraro.chatbot.view.ProcessImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeftView extends AbstractMsgView {

	/**
	 * Forms loaded by setReqData for the message's url2 id. A non-empty list makes the secondary
	 * link open a locally built questionnaire URL instead of the server URL. The list starts empty
	 * and is replaced on every secondary-link click.
	 */
	private List<Faq> faqList = new ArrayList<Faq>();
	/**
	 * Set only for image messages in initControlView. It is read for the screen width when sizing
	 * the image and for the display size passed to the full-screen click listener.
	 */
	private WindowManager wm;

	private FrameLayout headLineBg;
	private ImageView helper_img;
	private RelativeLayout criticLayout;
	private RelativeLayout rl_msg_critic_result_faq_qa;
	private TextView tv_msg_critic_result_faq_qa;
	/**
	 * Question text passed to QAWebActivity by the FAQ-QA link. It stays null unless
	 * setCommentStatus copied msg.getQuestion() under the reward condition.
	 */
	private String keywords;
	/**
	 * Looked up only when the comment status is 1, the same condition under which setCommentStatus
	 * uses both buttons.
	 */
	private Button btn_good;
	private Button btn_bad;
	/**
	 * Looked up only for status 2 or 3 with feedback flag 1, matching the branch in
	 * setCommentStatus that fills them.
	 */
	private RelativeLayout resultBg;
	private TextView resultText;
	private TextView headLine;
	private TextView tvText;// 文本
	private RelativeLayout faqCard;
	private TextView faqCardTitle;
	private TextView faqCardContent;
	private LinearLayout faqCardParent;
	private TextView linkText;// 链接显示
	private TextView linkText2;
	private LinearLayout actionArea;

	/**
	 * Looked up only when the image flag is 1. setImgFlag and ChatImageLoadingListener use it only
	 * in that case.
	 */
	private ProcessImageView upLoadImage;
	private ImageView upload_image_prog;
	private ImageView bot_img;

	//服务昵称
	private LinearLayout ll_msg_server_nickname;
	private TextView tv_msg_server_nickname;

	/**
	 * Filled by setReqData from the user info, or from the device id when the user id is empty,
	 * and reused by userLocalData.
	 */
	private String uid;
	private String serverId;
	private String appId;

	public LeftView(Context context, ChatMsg msg) {
		// Passes the layout resource name ab__msg_left to the base view together with the message.
		super(context, msg, "ab__msg_left");
	}

	@Override
	protected void init() {
		// All unconditional lookups happen first. initControlView then adds the status-dependent
		// lookups and the FAQ-QA click listener on the same inflated layout.
		initLayoutView();
		initControlView();
	}

	private void initLayoutView() {
		// Ids are resolved by name through ResUtils, so each string here must match an id name in
		// the layout exactly.
		criticLayout = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_critic_main"));
		rl_msg_critic_result_faq_qa=(RelativeLayout) layout.findViewById(ResUtils.getId(context,"id","rl_msg_critic_result_faq_qa"));
		headLineBg = (FrameLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_time_layout"));
		headLine = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_timestr"));
		tv_msg_critic_result_faq_qa=(TextView) layout.findViewById(ResUtils.getId(context,"id","tv_msg_critic_result_faq_qa"));
		faqCard = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "xzspfw"));
		faqCardTitle = (TextView) layout.findViewById(ResUtils.getId(context, "id", "xzspfw_title"));
		faqCardContent = (TextView) layout.findViewById(ResUtils.getId(context, "id", "xzspfw_content"));
		faqCardParent = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "xzspfw_parent"));

		ll_msg_server_nickname = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "ll_msg_server_nickname"));

		tvText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_content"));
		linkText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_url"));
		linkText2 = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_url2"));
		actionArea = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_action_area"));
		helper_img = (ImageView) layout.findViewById(ResUtils.getId(context, "id", "imageView1"));

		bot_img = (ImageView) layout.findViewById(ResUtils.getId(context, "id", "imageBotView"));
		//服务昵称
		tv_msg_server_nickname = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_msg_server_nickname"));
	}

	private void initControlView() {

		// Only the controls this message's status will use are looked up. In other cases btn_good,
		// btn_bad, resultBg and resultText stay null.
		if (msg.getCommentStatus() == 1) {
			btn_good = (Button) layout.findViewById(ResUtils.getId(context, "id", "ab__critic_good"));
			btn_bad = (Button) layout.findViewById(ResUtils.getId(context, "id", "ab__critic_bad"));
		} else if ((2 == msg.getCommentStatus() || 3 == msg.getCommentStatus()) && 1 == msg.getFeedbackFlag()) {
			resultBg = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_critic_result"));
			resultText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__critic_result"));
		}
		// 处理图片
		if (msg.getImgFlag() == 1) {
			upLoadImage = (ProcessImageView) layout
					.findViewById(ResUtils.getId(context, "id", "ab__upload_img"));
			upload_image_prog = (ImageView) layout.findViewById(ResUtils.getId(context, "id",
					"upload_image_prog"));
			// The cast requires the context to be an Activity. wm stays null for non-image
			// messages, and setImgFlag reads it only when the image flag is 1.
			wm = ((Activity) context).getWindowManager();
		}

		tv_msg_critic_result_faq_qa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// The listener is attached only to this view, so the id check matches on every
				// click.
				if (id == ResUtils.getId(context, "id", "tv_msg_critic_result_faq_qa")) {
					Intent intent = new Intent(context, QAWebActivity.class);
					// Opens QAWebActivity with the current user id, nickname, showtype "1" and the
					// stored keywords, which may be null if no question was saved.
					intent.putExtra("uid",ElvaServiceController.getInstance().getUserInfo().getUserId());
					intent.putExtra("nickname",ElvaServiceController.getInstance().getUserInfo().getUserName());
					intent.putExtra("showtype","1");
					intent.putExtra("keywords",keywords);
					context.startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void process() {
		// setImgFlag and setUrlFlag both branch on comment status. With status 0, text goes to
		// tvText and the URL becomes a plain link; otherwise text goes to faqCardContent and the
		// URL becomes a FAQ card.
		setStartFlag();
		setCommentStatus();
		setBotNameImg();
		setImgFlag();
		setUrlFlag();
		setShowLinkAndAction();
	}

	private void setStartFlag() {
		// Start flag 1 shows the header with msg.getStartStr() in black; any other value hides the
		// header.
		if (1 == msg.getStartFlag()) {
			headLineBg.setVisibility(View.VISIBLE);
			headLine.setTextColor(Color.BLACK);
			headLine.setText(msg.getStartStr());
		} else {
			headLineBg.setVisibility(View.GONE);
		}
	}

	private void setCommentStatus() {
		// Status 1 means the message has not been rated yet: the rating buttons are shown. When
		// either MQTT client reports reward mode, the FAQ-QA link is also shown, keyed by the
		// message's question.
		if (1 == msg.getCommentStatus()) {
			if(ABKCPMqtt.getIsReward()||NetMQTT.getIsReward()){
				//获取问题，通过问题获取faq知识点
				keywords=msg.getQuestion();
				rl_msg_critic_result_faq_qa.setVisibility(View.VISIBLE);
			}
			// 1代表未评价 显示批阅
			criticLayout.setVisibility(View.VISIBLE);

			// 设置半透明
			btn_good.getBackground().setAlpha(20);
			btn_bad.getBackground().setAlpha(20);

			// Each listener captures the message id at bind time. A click sends the rating and
			// hides criticLayout.
			btn_good.setOnClickListener(new BtnGoodBadClickListener(true, msg.getMsgId()));
			btn_bad.setOnClickListener(new BtnGoodBadClickListener(false, msg.getMsgId()));

		} else if (2 == msg.getCommentStatus() || 3 == msg.getCommentStatus()) {
			// 2、3代表已评过分 有反馈信息时显示反馈内容
			if (1 == msg.getFeedbackFlag()) {
				// Status 2 or 3 means the message is already rated. With feedback flag 1, the
				// feedback text appears in resultBg at 14sp, and the FAQ-QA link appears again
				// only in reward mode.
				if(ABKCPMqtt.getIsReward()||NetMQTT.getIsReward()){
					//获取问题，通过问题获取faq知识点
					keywords=msg.getQuestion();
					rl_msg_critic_result_faq_qa.setVisibility(View.VISIBLE);
				}
				resultBg.setVisibility(View.VISIBLE);
				resultText.setTextColor(Color.BLACK);
				resultText.setTextSize(14);
				resultText.setText(msg.getFeedbackStr());
			}
		} else {
			// Other statuses show the FAQ-QA link only for a default answer in reward mode.
			// Outside reward mode its visibility is left as the layout set it.
			if(ABKCPMqtt.getIsReward()||NetMQTT.getIsReward()){
				//如果是默认答案,类似这种回答：有50个问题可以问我们是否让要让我们的专员为你解决该问题？
				if(msg.getIsDefaultAnswer()){
					keywords=msg.getQuestion();
					rl_msg_critic_result_faq_qa.setVisibility(View.VISIBLE);
				}else {
					rl_msg_critic_result_faq_qa.setVisibility(View.GONE);
				}

			}
		}
	}

	private void setBotNameImg() {
		if (msg != null) {
			// Only the exact name "Bot" selects the bot avatar and hides the nickname row.
			// INVISIBLE, not GONE, keeps the hidden avatar's space in the layout.
			if (msg.getName().equals("Bot")) {
				bot_img.setVisibility(View.VISIBLE);
				helper_img.setVisibility(View.INVISIBLE);
				//机器人不显示服务昵称
				ll_msg_server_nickname.setVisibility(View.GONE);
			} else {
				String nickname=msg.getName();
				// Any other non-empty name is shown as the agent nickname. An empty name hides the
				// row, but the helper avatar is still shown.
				if(!CommonUtils.isEmpty(nickname)){
					ll_msg_server_nickname.setVisibility(View.VISIBLE);
					tv_msg_server_nickname.setText(nickname);
				}else{
					ll_msg_server_nickname.setVisibility(View.GONE);
				}
				bot_img.setVisibility(View.INVISIBLE);
				helper_img.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setImgFlag() {
		// Image flag 1 treats msg.getContents() as the image URI and hides the text view. Any
		// other value renders the contents as linkified text instead.
		if (1 == msg.getImgFlag()) {
			
			tvText.setVisibility(View.GONE);
			upLoadImage.setVisibility(View.VISIBLE);
			final AnimationDrawable ad = (AnimationDrawable) upload_image_prog.getDrawable();
			// Starting the spinner animation is posted through the view with a 100 ms delay rather
			// than called inline, so it runs later on the UI thread.
			upload_image_prog.postDelayed(new Runnable() {
				@Override
				public void run() {
				
					ad.start();
				}
			},100);
			// Half the screen width is passed to ABImageUtil as the preprocessor size; for
			// example, a 1080 px wide display gives 540. The result is cached in memory.
			int whsize = wm.getDefaultDisplay().getWidth();
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true) 
					.preProcessor(new ABImageUtil(whsize / 2)) 
					.build();
			// The listener receives the spinner view so it can hide it when loading completes.
			ImageLoader.getInstance().displayImage(msg.getContents(), upLoadImage,options,new ChatImageLoadingListener(upload_image_prog));
	
		} else {
			processContent();
		}
	}

	private void setUrlFlag() {
		// A FAQ id is taken only when the URL has exactly one "?" and a single "id=value" pair.
		// For example, "a?id=42" yields "42". In "a?id=42&x=1", splitting on "=" gives three
		// parts, so the id stays null.
		if (1 == msg.getUrlFlag()) {
			final String urlStr=msg.getUrlContent();
			String arr[] = urlStr.split("\\?");
			String faqIdStr = null;
			if (arr.length == 2) {
				arr = arr[1].split("=");
				if (arr.length == 2 && CommonUtils.isSame("id", arr[0])) {
					faqIdStr = arr[1].trim();
				}
			}
			final String faqId = faqIdStr;

			// Status 0 shows a plain link whose click adds sdkVersion and opens in mode 1. Any
			// other status shows the FAQ card, whose title and parent open the unchanged URL in
			// mode 0 with the parsed faqId and source "FromBot".
			if (msg.getCommentStatus() == 0) {
				faqCard.setVisibility(View.GONE);
				linkText.setVisibility(View.VISIBLE);
				linkText.setText(msg.getUrlTitle());
				linkText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
						StringBuilder formUrlSB=new StringBuilder(urlStr);
						// The separator is chosen so the version becomes another query parameter:
						// "a?b=1" becomes "a?b=1&sdkVersion=…", and "a" becomes "a?sdkVersion=…".
						if(urlStr.contains("?")){//是否带参数
							formUrlSB.append("&sdkVersion=");
							formUrlSB.append(Constants.SDK_VERSION);
						} else {
							formUrlSB.append("?sdkVersion=");
							formUrlSB.append(Constants.SDK_VERSION);
						}
						String str=formUrlSB.toString();
						// The URL is opened once for each host, activity or fragment, that is
						// currently present.
						if (ChatServiceActivity.getChatActivity() != null) {
							System.out.println("Elva setUrlFlag linkText result:" + str);
							ELvaChatServiceSdk.showURL(str,null, "", "", 1);
						}

						if (ChatServiceActivity.getChatFragment() != null) {
							System.out.println("Elva setUrlFlag linkText result:" + str);
							ELvaChatServiceSdk.showURL(str,null, "", "", 1);
						}
						
					}
				

				});
			} else {
				faqCard.setVisibility(View.VISIBLE);
				linkText.setVisibility(View.GONE);
				faqCardTitle.setText(msg.getUrlTitle());

				faqCardParent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
						if (ChatServiceActivity.getChatActivity() != null) {
							System.out.println("Elva setUrlFlag faqCardParent result:" + urlStr);
							ELvaChatServiceSdk.showURL(urlStr, null,faqId, "FromBot", 0);
						}
						if (ChatServiceActivity.getChatFragment() != null) {
							System.out.println("Elva setUrlFlag faqCardParent result:" + urlStr);
							ELvaChatServiceSdk.showURL(urlStr, null,faqId, "FromBot", 0);
						}
					}

				});

				// The title gets the same handler as its parent, so a tap on either one opens the
				// FAQ with the same arguments.
				faqCardTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
						if (ChatServiceActivity.getChatActivity() != null) {
							System.out.println("Elva setUrlFlag faqCardTitle result:" + urlStr);
							ELvaChatServiceSdk.showURL(urlStr, null, faqId, "FromBot", 0);
						}
						if (ChatServiceActivity.getChatFragment() != null) {
							System.out.println("Elva setUrlFlag faqCardTitle result:" + urlStr);
							ELvaChatServiceSdk.showURL(urlStr, null, faqId, "FromBot", 0);
						}
					}
				});

			}

		} else {
			// A URL flag other than 1 hides both the plain link and the FAQ card.
			faqCard.setVisibility(View.GONE);
			linkText.setVisibility(View.GONE);

		}
	}

	private void setShowLinkAndAction() {
		// When the flag is 1, the secondary link only gets its text and listener here; its
		// visibility is left as the layout set it.
		if (1 == msg.getUrl2Flag()) {
			linkText2.setText(msg.getUrl2Title());
			linkText2.setOnClickListener(new Url2ClickListener());

		} else {
			linkText2.setVisibility(View.GONE);
		}

		// Action flag 1 fills actionArea with numbered reply options; any other value hides the
		// area.
		if (1 == msg.getActionFlag()) {
			processAction();
		} else {
			actionArea.setVisibility(View.GONE);
		}
	}

	// 处理文本
	private void processContent() {

		// A null message or empty contents leaves both text views untouched.
		if (msg != null && !CommonUtils.isEmpty(msg.getContents())) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(msg.getContents());
			// 使用正则表达式判断
			String pattern = "(http|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.\\|,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+\\|#])?";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(ssb);
			// When "formUrlTitle=" appears after position 0 and the contents also contain a URL,
			// only the text after the marker is shown, as one link. For example,
			// "<url>formUrlTitle=Survey" displays "Survey", and tapping it opens the full original
			// contents.
			int index = msg.getContents().indexOf("formUrlTitle=");
			if (index > 0 && m.find()) {
				ClickableSpan click = new ClickableSpan() {
					@Override
					public void onClick(View arg0) {
						setShowTitleTextClick();
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(Color.parseColor("#2960d9"));
					}
				};
				String content = msg.getContents().substring(index + "formUrlTitle=".length());
				ssb = new SpannableStringBuilder(content);
				// The span covers the whole displayed title. SPAN_EXCLUSIVE_INCLUSIVE would only
				// matter if text were later appended at its end.
				ssb.setSpan(click, 0, content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			} else {

				// This branch is reached with the matcher unused when the marker is absent or at
				// position 0, because && skips m.find(). Every URL in the text then gets its own
				// span that opens that URL.
				while (m.find()) {
					int start = m.start();
					int end = m.end();
					final String urlStr=m.group();
					ClickableSpan click = new ClickableSpan() {
						@Override
						public void onClick(View arg0) {
							setShowTextClick(urlStr);
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setColor(Color.parseColor("#2960d9"));
						}
					};
					ssb.setSpan(click, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
			// setText
			setShowText(ssb);
		}
	}

	// 显示TitleText点击事件
	private void setShowTitleTextClick() {

		// A false result from ABMqttUtil.checkDisConnect cancels the click before anything is
		// opened or recorded.
		if (ABMqttUtil.checkDisConnect(context) == false) {
			return;
		}
		// The static click-type marker is set to "7" before every URL this class opens.
		ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
		if (ChatServiceActivity.getChatActivity() != null) {
			System.out.println("Elva setShowTitleTextClick result:" + msg.getContents());
			// Opens the whole raw contents, marker included, not only the displayed title.
			ELvaChatServiceSdk.showURL(msg.getContents(),null, "", "", 0);
		}
		if (ChatServiceActivity.getChatFragment() != null) {
			System.out.println("Elva setShowTitleTextClick result:" + msg.getContents());
			ELvaChatServiceSdk.showURL(msg.getContents(), null,"", "", 0);
		}
	}

	// 文本中链接的点击事件
	private void setShowTextClick(final String urlStr) {

		// Uses the same connection gate as setShowTitleTextClick, then opens only the matched URL
		// in mode 0 with no extra arguments.
		if (ABMqttUtil.checkDisConnect(context) == false) {
			return;
		}
		ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
		if (ChatServiceActivity.getChatActivity() != null) {
			System.out.println("Elva setShowTextClick result:" + urlStr);
			ELvaChatServiceSdk.showURL(urlStr,null, "", "", 0);
		}
		if (ChatServiceActivity.getChatFragment() != null) {
			System.out.println("Elva setShowTextClick result:" + urlStr);
			ELvaChatServiceSdk.showURL(urlStr,null, "", "", 0);
		}
	}

	// 设置文本内容
	private void setShowText(SpannableStringBuilder ssb) {
		//判断是否有顶踩功能 0关 1开
		if (msg.getCommentStatus() == 0) {
			// Status 0 puts the text in tvText and hides faqCardContent; any other status does the
			// reverse.
			faqCardContent.setVisibility(View.GONE);
			tvText.setVisibility(View.VISIBLE);
			tvText.setText(ssb);
			// The ClickableSpans respond to taps only because LinkMovementMethod is set on the
			// view showing them.
			tvText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {

			faqCardContent.setVisibility(View.VISIBLE);
			tvText.setVisibility(View.GONE);
			faqCardContent.setText(ssb);
			faqCardContent.setMovementMethod(LinkMovementMethod.getInstance());

		}
	}

	// 处理可选回复列表
	private void processAction() {
		String actionStr = msg.getActionStr();
		String replyStr = msg.getReplyStr();
		if (actionStr != null && replyStr != null) {
			String[] actions = actionStr.split("\\|");
			String[] replys = replyStr.split("\\|");
			if (actions.length == replys.length) {
				for (int i = 0; i < actions.length; i++) {
					TextView tipText = new TextView(context);
					tipText.setPadding(0, 4, 0, 8);
					tipText.setTextColor(Color.parseColor("#2960d9"));
					tipText.setClickable(true);
					final String currentReply = replys[i];
					StringBuilder tipSb = new StringBuilder();
					tipSb.append(Integer.toString(i + 1)).append(".\u3000").append(actions[i]);
					tipText.setText(tipSb.toString());
					tipText.setTextSize(14);
					// Each option is appended to actionArea in list order.
					actionArea.addView(tipText);
					// The touch listener only recolors the text: purple on press, blue on release
					// or cancel. It returns false so the click listener still fires.
					tipText.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									((TextView) v).setTextColor(Color.rgb(154, 0, 220));
									break;
								case MotionEvent.ACTION_UP:
									((TextView) v).setTextColor(Color.BLUE);
									break;
								case MotionEvent.ACTION_CANCEL:
									((TextView) v).setTextColor(Color.BLUE);
									break;
								default:
									break;
							}
							return false;
						}
					});
					tipText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tipTextClick(currentReply);
						}
					});
				}
			}
		}
	}

	/**
	 * With local bot data, the reply is answered through replyActionMsg; otherwise sendActionMsg
	 * sends it. This is done for whichever of the activity and fragment exists.
	 */
	private void tipTextClick(String currentReply) {
		if (ChatServiceActivity.getChatActivity() != null) {
			if (AIBotManager.isLocalGetData) {
				ChatServiceActivity.getChatActivity().replyActionMsg(currentReply);
			} else {
				ChatServiceActivity.getChatActivity().sendActionMsg(currentReply);
			}
		}

		if (ChatServiceActivity.getChatFragment() != null) {
			if (AIBotManager.isLocalGetData) {
				ChatServiceActivity.getChatFragment().replyActionMsg(currentReply);
			} else {
				ChatServiceActivity.getChatFragment().sendActionMsg(currentReply);
			}
		}
	}

	/**
	 * Handles the secondary link: it checks the connection, switches the hosts into request-form
	 * mode, builds the signed request arguments, then opens either the local questionnaire or the
	 * server URL.
	 */
	class Url2ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (ABMqttUtil.checkDisConnect(context) == false) {
				return;
			}
			hideConversationShowButton();
			// setReqData must run before the faqList check and userLocalData, because it reloads
			// faqList and fills uid, serverId and appId.
			String args=setReqData(msg.getTagName(), msg.getTagId());
			
			if(faqList!=null&&faqList.size()>0){
				userLocalData(uid, serverId, appId, msg.getTagName(),msg.getTagId());
			} else { 
				useNetData(args);
			}
		}

	}

	private void hideConversationShowButton() {

		// On each host that exists, sets the static request-form flags (showContactUs = 1,
		// isShowReqForm = true) and calls its hide-conversation method with false.
		if (ChatServiceActivity.getChatFragment() != null) {
			FragmentAdapter.showContactUs = 1;
			ChatServiceActivity.getChatFragment().hideConversationShowButton(false);
			ChatMainFragment.isShowReqForm = true;
		}

		if (ChatServiceActivity.getChatActivity() != null) {
			ChatServiceActivity.getChatActivity().hideMainConversationShowButton(false);
			ChatMainActivity.isShowReqForm = true;
		}
	}

	private String setReqData(String tagName, int tagId) {
		
		ElvaDbDataForm elvaDbDataForm = new ElvaDbDataForm();
		// faqList is replaced on every call, so the branch in Url2ClickListener always reflects
		// the current url2 id.
		faqList = elvaDbDataForm.getFaqListBySectionId(msg.getUrl2Id());

		

		StringBuilder hashString = new StringBuilder();
		uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
		// An empty user id is replaced by the device id, which then goes into both the hash and
		// the uid parameter.
		if(CommonUtils.isEmpty(uid)){
			uid=ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}
		serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
		appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
		// One millisecond reading feeds both the hash input and the timestamp parameter, so the
		// two always carry the same value.
		Long nowTime = System.currentTimeMillis();
		
		// The sig input is timestamp, uid, a fixed string, serverId and appId joined with no
		// separators, then hashed with CommonUtils.md5.
		hashString.append(Long.toString(nowTime));
		hashString.append(uid);
		hashString.append("APP_SECRET_PLACEHOLDER");
		hashString.append(serverId);
		hashString.append(appId);
		
		// Builds a query string with no leading "?": uid, serverId, sig, appId, timestamp, faqId
		// (the url2 id) and type, followed by the constants ish5=1, sdkVersion and isTicket=1.
		StringBuilder argsBuilder = new StringBuilder();
		argsBuilder.append("uid=");
		argsBuilder.append(uid);
		argsBuilder.append("&");

		argsBuilder.append("serverId=");
		argsBuilder.append(serverId);
		argsBuilder.append("&");

		argsBuilder.append("sig=");
		argsBuilder.append(CommonUtils.md5(hashString.toString()));
		argsBuilder.append("&");

		argsBuilder.append("appId=");
		argsBuilder.append(appId);
		argsBuilder.append("&");

		argsBuilder.append("timestamp=");
		argsBuilder.append(Long.toString(nowTime));
		argsBuilder.append("&");
		argsBuilder.append("faqId=");
		argsBuilder.append(msg.getUrl2Id());
		argsBuilder.append("&");

		argsBuilder.append("type=");
		argsBuilder.append(msg.getUrl2Type());
		argsBuilder.append("&ish5=1");
		argsBuilder.append("&sdkVersion=");
		argsBuilder.append(Constants.SDK_VERSION);
		argsBuilder.append("&isTicket=1");
		// The tag pair is added only when the name is non-empty and the id is non-zero. The name
		// is percent-encoded, so "VIP user" becomes "VIP%20user".
		if (!CommonUtils.isEmpty(tagName) && tagId!=0) {
			argsBuilder.append("&tagId=");
			argsBuilder.append(tagId);
			argsBuilder.append("&tagName=");
			argsBuilder.append(Uri.encode(tagName));
		}

	
		System.out.println("Elva LeftView setReqData result:" + argsBuilder.toString());
		return argsBuilder.toString();
	}

	/*
	 * 使用问卷本地数据调用question
	 */
	private void userLocalData(String uid,String serverId,String appId,String tagName, int tagId) {

		// Only the first form's id is used. The caller reaches this method only when faqList is
		// non-empty.
		String FormID=faqList.get(0).getFaqId();
		String apiDomain="";
		// An mqttType other than 0 and -1 takes the API domain from NetMQTT; 0 or -1 takes it from
		// ABKCPMqtt. An empty domain falls back to a fixed default host.
		if(ABKCPMqttHelper.mqttType != 0 && ABKCPMqttHelper.mqttType != -1){
			apiDomain=NetMQTT.getApiDomain();
		}else {
			apiDomain= ABKCPMqtt.getApiDomain();
		}
		if(CommonUtils.isEmpty(apiDomain)){
			apiDomain="cs30.net";
		}
		// Builds an https questionnaire URL from formId, appId, encoded userId, serverId,
		// sdkVersion, isTicket=1 and the optional tag pair. No signature is added on this path,
		// and the URL is opened with the one-argument showURL.
		StringBuilder formUrlSB=new StringBuilder();
		formUrlSB.append("https://");
		formUrlSB.append(apiDomain);
		formUrlSB.append("/questionnaire/#/?formId=");
		formUrlSB.append(FormID);
		formUrlSB.append("&appId=");
		formUrlSB.append(appId);
		formUrlSB.append("&userId=");
		formUrlSB.append(Uri.encode(uid));
		formUrlSB.append("&serverId=");
		formUrlSB.append(serverId);
		formUrlSB.append("&sdkVersion=");
		formUrlSB.append(Constants.SDK_VERSION);
		formUrlSB.append("&isTicket=1");
		if (!CommonUtils.isEmpty(tagName) && tagId!=0) {
			formUrlSB.append("&tagId=");
			formUrlSB.append(tagId);
			formUrlSB.append("&tagName=");
			formUrlSB.append(Uri.encode(tagName));
		}
		ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
		if (ChatServiceActivity.getChatActivity() != null) {
			System.out.println("Elva LeftView userLocalData result:" + formUrlSB.toString());
			ELvaChatServiceSdk.showURL(formUrlSB.toString());
		}

		if (ChatServiceActivity.getChatFragment() != null) {
			System.out.println("Elva LeftView userLocalData result:" + formUrlSB.toString());
			ELvaChatServiceSdk.showURL(formUrlSB.toString());
		}
	}

	

	private void useNetData(String args) {
		ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
		// Without proxy mode, the url2 content opens in mode 1 with the signed args. With
		// ABMqttUtil.isProxyReq set, replaceDomain first swaps its host for a fixed proxy host.
		if (!ABMqttUtil.isProxyReq) {
			if (ChatServiceActivity.getChatActivity() != null) {
				System.out.println("Elva LeftView useNetData result:" + msg.getUrl2Content());
				ELvaChatServiceSdk.showURL(msg.getUrl2Content(), null, "", args, 1);
			}

			if (ChatServiceActivity.getChatFragment() != null) {
				System.out.println("Elva LeftView useNetData result:" + msg.getUrl2Content());
				ELvaChatServiceSdk.showURL(msg.getUrl2Content(), null, "", args, 1);
			}
		} else {
			String url=replaceDomain("proxy.aihelp.net", msg.getUrl2Content());

			if (ChatServiceActivity.getChatActivity() != null) {
				System.out.println("Elva LeftView proxy useNetData result:" + url);
				ELvaChatServiceSdk.showURL(url,null, "", args, 1);
			}

			if (ChatServiceActivity.getChatFragment() != null) {
				System.out.println("Elva LeftView proxy useNetData result:" + url);
				ELvaChatServiceSdk.showURL(url, null,"", args, 1);
			}
		}
	}

	/**
	 * 替换网址的域名
	 *
	 * @param domain 不带协议前缀的域名
	 * @param url    带协议前缀的网址
	 * @return String
	 */
	private String replaceDomain(String domain, String url) {
		String url_bak = url;
		if (url.indexOf("//") != -1) {
			String[] splitTemp = url.split("//");
			url_bak = splitTemp[0] + "//";
			url_bak += domain;
			if (splitTemp.length > 1 && splitTemp[1].indexOf("/") != -1) { //有特征值的URL
				String[] urlTemp2 = splitTemp[1].split("/");
				if (urlTemp2.length > 1) { //有uri,uri前加字符/
					for (int i = 1; i < urlTemp2.length; i++) {
						url_bak += "/" + urlTemp2[i];
					}
				}
				System.out.println("url_bak:" + url_bak);
			} else { //没有特征值的URL
				System.out.println("url_bak:" + url_bak);
			}
		}
		return url_bak;
	}

	/**
	 * Tracks the image load for one message: it shows the spinner and handles upload progress when
	 * loading starts, then hides the spinner and enables the full-screen view when loading
	 * completes.
	 */
	class ChatImageLoadingListener extends SimpleImageLoadingListener {
		private ImageView upload_image_prog;
		private Bitmap bt;

		public ChatImageLoadingListener(ImageView upload_image_prog) {
			this.upload_image_prog = upload_image_prog;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

			upload_image_prog.setVisibility(View.VISIBLE);
			if (msg.isUploading()) {
			
				// For a message still uploading, a ProcessTask on a new thread drives the image's
				// progress. Otherwise the progress is set to 101 directly, and ABUploadFileUtil
				// clears the upload entry for this URI.
				new Thread(new ProcessTask(upLoadImage, msg.getContents())).start();
			} else {
				upLoadImage.setProgress(101);
				ABUploadFileUtil.clearUploadFile(msg.getContents());
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
			upload_image_prog.setVisibility(View.GONE);
			bt = loadedImage;
		    // Clearing the flag makes later loads of this message take the non-uploading branch in
		    // onLoadingStarted.
		    if (msg.isUploading()) {
				msg.setUploading(false);
			}
			
			Display dp = wm.getDefaultDisplay();
			
			// The click listener gets the loaded bitmap, the screen width and height, and the URI.
			// It is attached only once loading completes.
			upLoadImage.setOnClickListener(new ChatClickListener(bt, dp.getWidth(), dp.getHeight(), msg.getContents()));
		}

	}

	/**
	 * Sends a rating for one message: true means good and false means bad.
	 */
	class BtnGoodBadClickListener implements View.OnClickListener {

		private boolean good = true;
		private String msgId;

		public BtnGoodBadClickListener(boolean good, String msgId) {
			super();
			this.good = good;
			this.msgId = msgId;
		}

		@Override
		public void onClick(View v) {
			// The same connection gate as the link clicks. When it returns false, nothing is sent
			// and the buttons stay visible.
			if (ABMqttUtil.checkDisConnect(context) == false) {
				return;
			}

			// A null or empty id sends nothing. Otherwise "1" (good) or "2" (bad) is sent through
			// CBCommentCommand, and criticLayout is hidden immediately without waiting for any
			// reply.
			if (null != msgId && !msgId.equals("")) {
				String contents = "";
				if (good) {
					contents = "1"; 
				} else {
					contents = "2";
				}
				CBCommentCommand cmd = new CBCommentCommand(contents, msgId);
				NetController.getInstance().sendClientRequest(cmd);
				criticLayout.setVisibility(View.GONE);
			}

		}

	}
}
