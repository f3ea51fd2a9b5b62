/*
 * Drives a browsable FAQ screen: the launch intent or an ACTION_VIEW deep link is reduced to a
 * Bundle, that Bundle fills the display mode, ids and flags and updates the shared user info, and
 * then the first screen is chosen. Sections and FAQs are read from ElvaDbData into sectionList and
 * faqList, and refreshListView renders whichever list the current ViewType names. Whenever the
 * local data is missing, a server FAQ URL is opened instead. nextStage records the level on screen
 * so that back() can step up one level before the activity finishes.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FaqListNewAdapter;
import com.miraro.chatbot.view.view.FaqListView;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends Activity {

	/**
	 * Only FAQDETAIL changes behaviour in showView: it hides the list container, while both list
	 * types show it.
	 */
	public enum ViewType{
		SECTIONLIST,
		FAQLIST,
		FAQDETAIL
	}
	private List<Section> sectionList = new ArrayList<Section>();
	private List<Faq> faqList = new ArrayList<Faq>();
	
	private Bundle bundle;
	private Faq faqQuestion;
	/**
	 * Marks the level on screen for back(): PRIMARY is the top-level sections, SECONDARY is
	 * sub-sections, FAQMENU is an FAQ list and FAQDETAIL is a single entry.
	 */
	private enum FAQStage{
    	PRIMARY,
    	SECONDARY,
    	FAQMENU,
    	FAQDETAIL
    }
	private FAQStage nextStage = FAQStage.PRIMARY;
	private ElvaDbData elvaDbData;
	
	private RelativeLayout rl_faq_search;
	private RelativeLayout listViewLayout;
	private ListView faqListView;
	private TextView tv_faq_title;
	private TextView tv_faq_conversation;
	private EditText et_faq_search;
	private ImageView iv_faq_search_clear;
	
	private int showType;
	private String faqId;
	private String sectionPublishId;
	private String customDataStr;
	private boolean directConversation;
    private boolean showConversationFlag;
    
    private boolean isAppIndexing;
    private boolean showContactButtonFlag;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initIntentData();
		initBundleData();
		initView();
		initLayoutView();
		initControlView();
		initShowMainView();
	}
	
	private void initIntentData(){
		Intent intent = getIntent();
		String action = intent.getAction();  
		String data = intent.getDataString();
		// For a link such as ".../faqInfo/123", split gives [..., "faqInfo", "123"], so the last
		// two segments select SINGLE_FAQ with faqId "123".
		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			this.isAppIndexing = true;
			// deep link: .../faqInfo/<id> or .../sectionInfo/<id>
			String[] datas = data.split("/");
			Bundle b = new Bundle();
			int showType = ELvaChatServiceSdk.FAQS;
			int dataLen = datas.length;
			// A link with fewer than three segments keeps FAQS with no id, so initShowMainView
			// shows the full section list.
			if(dataLen>2){
				String type = datas[dataLen-2];
				String id   = datas[dataLen-1];
				if(CommonUtils.isSame(type, "faqInfo")){
					showType = ELvaChatServiceSdk.SINGLE_FAQ;
					b.putString("faqId", id);
				}else if (CommonUtils.isSame(type, "sectionInfo")){
					b.putString("sectionPublishId", id);
				}
			}
			b.putInt("showType", showType);
			bundle = new Bundle(b);
		}else{
			this.isAppIndexing = false;
			// With no extras, bundle stays null, initBundleData does nothing and showType keeps
			// its default of 0.
			Bundle b = getIntent().getExtras();
			if(b != null){
				bundle = new Bundle(b);
			}
		}
	}
	
	private void initBundleData(){
		if (null != bundle) {
			if (bundle.containsKey("showType")) {
				showType = bundle.getInt("showType");
			}
			
			ResUtils.clearResources();
			
			UserInfo user;
			String userId;
			String userName;
			String serverId;
			user = ElvaServiceController.getInstance().getUserInfo();
			if (user != null) {
				// An empty or null user id falls back to the device id, and the name falls back to
				// "anonymous".
				if(user.getUserId()!=null && !user.getUserId().equals("")){
					userId = user.getUserId();
				}else{
					userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
				}
				
				serverId = "-1";
				if (user.getServerId() != null && !user.getServerId().equals("")) {
					serverId = user.getServerId();
				}
				userName = "anonymous";
				if(user.getUserName()!=null && !user.getUserName().equals("")){
					userName = user.getUserName();
				}
				
				// The shared UserInfo is changed for every showType: serverId defaults to "-1" and
				// parseId is always set to "0".
				user.setServerId(serverId);
				user.setParseId("0");
				// Bundle values are read only in FAQ modes, and an explicit userName or userId in
				// the bundle overrides the stored values.
				if (ELvaChatServiceSdk.SINGLE_FAQ == showType || ELvaChatServiceSdk.FAQS == showType ) {
					if (bundle.containsKey("userName"))
						user.setUserName(bundle.getString("userName"));
					else
						user.setUserName(userName);
					if (bundle.containsKey("userId"))
						user.setUserId(bundle.getString("userId"));
					else
						user.setUserId(userId);
					// faqId is read only for SINGLE_FAQ and sectionPublishId only for FAQS, so
					// initShowMainView sees at most one of them.
					if(ELvaChatServiceSdk.SINGLE_FAQ == showType){
						if (bundle.containsKey("faqId"))
							faqId = bundle.getString("faqId");
					}else{
						if (bundle.containsKey("sectionPublishId"))
							sectionPublishId = bundle.getString("sectionPublishId");
					}
					if (bundle.containsKey("customData"))
						customDataStr = bundle.getString("customData");
					if(bundle.containsKey("showContactButtonFlag"))
						showContactButtonFlag = bundle.getBoolean("showContactButtonFlag");
					if (bundle.containsKey("showConversationFlag"))
						showConversationFlag = bundle.getBoolean("showConversationFlag");
					if (bundle.containsKey("directConversation"))
						directConversation = bundle.getBoolean("directConversation");
				}
			}
		}
	}
	private void initView(){
		// requestWindowFeature has to run before setContentView, because Android rejects it once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(ResUtils.getId(this, "layout", "ab__faq"));
		// Registers this instance with ChatServiceActivity through a static setter, so that code
		// can reach the FAQ screen.
		ChatServiceActivity.setFaqActivity(this);
		elvaDbData = new ElvaDbData();
	}
	private void initLayoutView(){
		listViewLayout = (RelativeLayout)findViewById(ResUtils.getId(this, "id", "ab__faq_list_container"));
		faqListView = (ListView)findViewById(ResUtils.getId(this, "id", "ab__faq_list"));
		tv_faq_conversation = (TextView)findViewById(ResUtils.getId(this, "id", "tv_faq_conversation"));
		tv_faq_title = (TextView)findViewById(ResUtils.getId(this, "id", "tv_faq_title"));
		et_faq_search = (EditText)findViewById(ResUtils.getId(this, "id", "et_faq_search"));
		iv_faq_search_clear = (ImageView)findViewById(ResUtils.getId(this, "id", "iv_faq_search_clear"));
		rl_faq_search = (RelativeLayout)findViewById(ResUtils.getId(this, "id", "rl_faq_search"));
	}
	private void initControlView(){
		if(showContactButtonFlag)
			tv_faq_conversation.setVisibility(View.VISIBLE);
		else
			tv_faq_conversation.setVisibility(View.GONE);
		
		// Uses the game name as the title when it is set, and otherwise the host app name.
		if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName()!=null)
			tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
		else
			tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
		
		et_faq_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				showSearchSectionList(et_faq_search.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	private void initShowMainView(){
		// SINGLE_FAQ opens one entry, FAQS with a non-empty sectionPublishId opens that section's
		// list, and anything else shows the searchable section list.
		if (showType == ELvaChatServiceSdk.SINGLE_FAQ){
			rl_faq_search.setVisibility(View.GONE);
			showFaqByPublishId(faqId);
		}
		else if (showType == ELvaChatServiceSdk.FAQS && !TextUtils.isEmpty(sectionPublishId)){
			rl_faq_search.setVisibility(View.GONE);
			showFaqList(sectionPublishId);
		}
		else{
			rl_faq_search.setVisibility(View.VISIBLE);
			showParentSectionList();
		}
	}
	
	private void showFaqByPublishId(String publishId){
		Faq question = elvaDbData.getFaqByPublishId(publishId);
		showFaq(question);
	}
	public void showFaqList(String sectionId){
		Section section = elvaDbData.getSection(sectionId);
		showFaqList(section);
	}
	private void showParentSectionList(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showView(ViewType.SECTIONLIST);
					sectionList = elvaDbData.getAllSection();
					// An empty or null local table means no FAQ data is stored yet, so the web FAQ
					// index is shown instead.
					if(sectionList == null || sectionList.size() == 0){
						String url = "";
						// mqttType 0 or -1 selects the ABKCPMqtt URL builders and any other value
						// selects NetMQTT; every URL lookup below follows the same rule.
						if(ABKCPMqttHelper.mqttType ==0|| ABKCPMqttHelper.mqttType ==-1){
							url = ABKCPMqtt.getFAQsUrl();
						}else{
							url = NetMQTT.getFAQsUrl();
						}
						displayWebViewDirect(url,"",0);
						return;
					}
					refreshListView(ViewType.SECTIONLIST);
					nextStage = FAQStage.PRIMARY;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showFaq(final Faq question){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showView(ViewType.FAQDETAIL);
					// A missing entry or empty body opens the web page for the faqId field rather
					// than the question's own id.
					if(question == null || TextUtils.isEmpty(question.getBody())){
						String url="";
						if(ABKCPMqttHelper.mqttType ==0|| ABKCPMqttHelper.mqttType ==-1){
							url = ABKCPMqtt.getSingleFAQUrl(faqId);
						}else{
							url = NetMQTT.getSingleFAQUrl(faqId);
						}
						displayWebViewDirect(url,"",0);
						return;
					}
					faqQuestion = question ;
					// The stored body goes to showURL as its first argument, tagged "FromFaq". The
					// stage moves to FAQDETAIL only from FAQMENU, so an entry opened straight from
					// a deep link keeps its earlier stage.
					ELvaChatServiceSdk.showURL(question.getBody(),null,faqId,"FromFaq",0);
					if(nextStage == FAQStage.FAQMENU)
						nextStage = FAQStage.FAQDETAIL;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void showFaqList(final Section section){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					rl_faq_search.setVisibility(View.GONE);
					// A section missing from the database opens the web section page built from
					// the sectionPublishId field.
					if (section == null){
						String url ="";
						if(ABKCPMqttHelper.mqttType ==0|| ABKCPMqttHelper.mqttType ==-1){
							url = ABKCPMqtt.getFAQSectionUrl(sectionPublishId);
						}else{
							url = NetMQTT.getFAQSectionUrl(sectionPublishId);
						}
						displayWebViewDirect(url,"",0);
						return;
					}
					
					showView(ViewType.FAQLIST);
					faqList = elvaDbData.getFaqListBySectionId(section.getSectionId());
					// An empty FAQ list returns with the list container shown but with the old
					// adapter and stage left unchanged.
					if(faqList == null || faqList.size() == 0){
						return;
					}
					refreshListView(ViewType.FAQLIST);
					nextStage = FAQStage.FAQMENU;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * The visibility checks skip redundant setVisibility calls when the container is already in
	 * the wanted state.
	 */
	private void showView(ViewType type){
		if(type == ViewType.FAQDETAIL){
			if (listViewLayout.getVisibility() != View.GONE)
				listViewLayout.setVisibility(View.GONE);
		}else{
			if (listViewLayout.getVisibility() != View.VISIBLE)
				listViewLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void displayWebViewDirect(final String url, final String args,final int reqType){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showView(ViewType.FAQDETAIL);
				// reqType 1 forwards args to showURL; any other value sends empty args. Every
				// caller in this class passes 0.
				if(1 == reqType)
					ELvaChatServiceSdk.showURL(url , null ,"",args,1);
				else
					ELvaChatServiceSdk.showURL(url , null ,"","",0);
			}
		});
	}
	
	/**
	 * The list field is read when the Runnable runs, so it renders whatever sectionList or faqList
	 * holds at that moment.
	 */
	private void refreshListView(final ViewType viewType){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(viewType == ViewType.SECTIONLIST)
						faqListView.setAdapter(new FaqListNewAdapter(FAQActivity.this, sectionList));
					else
						faqListView.setAdapter(new FaqListNewAdapter(FAQActivity.this, faqList));
					// Resets the scroll to the top, so a new list never opens partway down.
					faqListView.setSelection(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void showSubSectionList(final String section_Id){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showView(ViewType.SECTIONLIST);
					// Replaces sectionList with the children of section_Id; back() later relies on
					// its first element's parent flag.
					sectionList = elvaDbData.getAllSubSections(section_Id);
					if(sectionList == null || sectionList.size() == 0){
						String url="";
						if(ABKCPMqttHelper.mqttType ==0|| ABKCPMqttHelper.mqttType ==-1){
							url = ABKCPMqtt.getFAQsUrl();
						}else{
							url = NetMQTT.getFAQsUrl();
						}
						displayWebViewDirect(url,"",0);
						return;
					}
					
					refreshListView(ViewType.SECTIONLIST);
					nextStage = FAQStage.SECONDARY;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * With the contact button enabled, the entry opens in WebViewActivity, which carries the
	 * conversation flags as boolean extras; otherwise showURL opens it in place.
	 */
	public void showFaq(String faqId) {
		if(showContactButtonFlag){
			Intent intent = new Intent(this,WebViewActivity.class);
		    intent.putExtra("showContactButtonFlag", true);
		    intent.putExtra("openElvaFaq",true);
		    intent.putExtra("showType",ELvaChatServiceSdk.SINGLE_FAQ);
		    
		    if (ABKCPMqttHelper.mqttType ==0|| ABKCPMqttHelper.mqttType ==-1 )
				intent.putExtra("url", ABKCPMqtt.getSingleFAQUrl(faqId));
		    else
				intent.putExtra("url", NetMQTT.getSingleFAQUrl(faqId));
		    
			intent.putExtra("faqId",faqId);
			intent.putExtra("reqType",0);
			if(showConversationFlag)
		    	intent.putExtra("showConversationFlag", true);
		    if(directConversation)
		    	intent.putExtra("directConversation", true);
		    startActivity(intent);
		}else{
			if (ABKCPMqttHelper.mqttType ==0|| ABKCPMqttHelper.mqttType ==-1 )
				ELvaChatServiceSdk.showURL(ABKCPMqtt.getSingleFAQUrl(faqId), null, faqId, "", 0);
			else
				ELvaChatServiceSdk.showURL(NetMQTT.getSingleFAQUrl(faqId), null, faqId, "", 0);
		}
	}
	
	/**
	 * A blank query is ignored here, unlike the text watcher, which treats blank text as a reset.
	 */
	public void onSearchClick(View v){
		String msg = et_faq_search.getText().toString();
		if (!CommonUtils.isEmpty(msg))
			showSearchSectionList(msg);
	}
	
	public void showSearchSectionList(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (CommonUtils.isEmpty(msg)){
						// Clearing the query also clears the static FaqListView.text and hides the
						// clear icon before the top-level sections are reloaded.
						FaqListView.text="";
						iv_faq_search_clear.setVisibility(View.GONE);
						showParentSectionList();
					}else{
						iv_faq_search_clear.setVisibility(View.VISIBLE);
						FaqListView.text = msg;
						showView(ViewType.FAQLIST);
						// Title matches come first, followed by content matches ordered by
						// byTimesOrderList; the merged list then has duplicates removed through
						// removeDuplicate.
						faqList = elvaDbData.getSearchFaqByMsg(msg);
						List<Faq> contentList = CommonUtils.byTimesOrderList(elvaDbData.getSearchFaqContentByMsg(msg));
						faqList.addAll(contentList);
						if(faqList != null && faqList.size() > 0){
							faqList = CommonUtils.removeDuplicate(faqList);
							refreshListView(ViewType.FAQLIST);
							nextStage = FAQStage.FAQMENU;
						}else{
							// No results still refresh the adapter, so the screen shows an empty
							// list instead of stale entries.
							refreshListView(ViewType.FAQLIST);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void onSearchClearClick(View v){
		et_faq_search.setText("");
		FaqListView.text="";
		iv_faq_search_clear.setVisibility(View.GONE);
		showParentSectionList();
	}
	
	public void onConversationShowClick(View v){
		if(directConversation){
			goElva(ELvaChatServiceSdk.HUMAN_CHAT);
		}else
			goElva(ELvaChatServiceSdk.BOT_CHAT);
	}
	
	/**
	 * Missing values get defaults: the user id falls back to the device id, the name to
	 * "anonymous", and serverId to "1".
	 */
	private void goElva(int showType) {
		Intent intent = new Intent(this,ChatMainActivity.class);
		
		String pic = "default_player_elva";
		String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
		if(CommonUtils.isEmpty(uid)){
			uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}
		String name = ElvaServiceController.getInstance().getUserInfo().getUserName();
		if(CommonUtils.isEmpty(name)){
			name = "anonymous";
		}
		String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
		if(CommonUtils.isEmpty(serverId)){
			serverId = Integer.toString(1);
		}
		
		intent.putExtra("showType", showType);
		intent.putExtra("userName", name);
		intent.putExtra("userPic", pic);
		intent.putExtra("userId", uid);
		intent.putExtra("serverId", serverId);
		intent.putExtra("parseId", "YOUR_PARSE_ID");
		intent.putExtra("customData", customDataStr);
		intent.putExtra("openElvaFaq", true);
		// These flags are sent to ChatMainActivity as the string "1", not as booleans, so the
		// receiver must read them as strings.
		if (showConversationFlag)
    		intent.putExtra("showConversationFlag", "1");
		if(directConversation)
	    	intent.putExtra("directConversation", "1");
		startActivity(intent);
		
	}
	
	/**
	 * Finishes the activity only when back() had no level to return to.
	 */
	public void onBackArrowClick(View v){
		boolean rtn = back();
		if(!rtn)
			finish();
	}
	
	/**
	 * Consumes the back key when back() handled it; otherwise the default behaviour runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			boolean rtn = back();
			if(rtn)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Steps up one level and returns true if it did, or returns false so the caller leaves the
	 * screen.
	 */
	private boolean back(){
		if(nextStage == FAQStage.FAQDETAIL && faqList.size()>0){
			showView(ViewType.FAQLIST);
			refreshListView(ViewType.FAQLIST);
			nextStage = FAQStage.FAQMENU;
			return true;
		}else if(nextStage == FAQStage.FAQMENU && sectionList.size() > 0){
			FaqListView.text = "";
			rl_faq_search.setVisibility(View.VISIBLE);
			Section section = sectionList.get(0);
			showView(ViewType.SECTIONLIST);
			refreshListView(ViewType.SECTIONLIST);
			if(section.getIsParentSection()){
				nextStage = FAQStage.PRIMARY;
			}else{
				nextStage = FAQStage.SECONDARY;
			}
			return true;
		}else if(nextStage == FAQStage.SECONDARY && sectionList.size() > 0){
			// back() runs on the UI thread, so runOnUiThread runs the reload at once, and the next
			// line inspects the freshly loaded parent list.
			showParentSectionList();
			if(sectionList.get(0).getIsParentSection()){
				nextStage = FAQStage.PRIMARY;
				return true;
			}else{
				nextStage = FAQStage.PRIMARY;
				return false;
			}
		}else{
			// Deep-link launches can climb from a single entry to its section list, or from
			// sub-sections to the top-level sections.
			if(isAppIndexing){
				if(showType == ELvaChatServiceSdk.SINGLE_FAQ && !TextUtils.isEmpty(faqId)){
					if (faqQuestion != null && nextStage != FAQStage.PRIMARY && nextStage != FAQStage.SECONDARY){
						showFaqList(faqQuestion.getSectionId());
						return true;
					}else if(nextStage == FAQStage.SECONDARY){
						showParentSectionList();
						return true;
					}
					
				}else if(showType ==ELvaChatServiceSdk.FAQS && !TextUtils.isEmpty(sectionPublishId)){
					if(nextStage == FAQStage.SECONDARY){
						showParentSectionList();
						return true;
					}
				}
			}
		}
		return false;
	}
}
