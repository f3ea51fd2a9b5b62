/*
 * Turns bot reply JSON into flat string maps and pushes them to the chat screen. One shared
 * instance holds the parse results in fields, and getAiBotInstance resets most of them on every
 * call. getBotReplyCBPlayerSendMsg walks each entry of "msgs" and runs the parse helpers, which
 * overwrite those fields. refreshMsgList then copies the fields into a map and hands it, with the
 * tag list, to whichever chat activity and fragment exist. setDefaultMsg stores a welcome "msgs"
 * array through ABMqttUtil, and getBotReplyCBLogin passes a login reply to CBLoginCommand.
 */
package com.miraro.chatbot.bot;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIBot {
	/**
	 * Created lazily on the first getAiBotInstance call and reused afterwards.
	 */
	private static AIBot aiBotInstance;
	/**
	 * Holds tags from reply entries. It is cleared once per getBotReplyCBPlayerSendMsg call, so
	 * tags from earlier entries of the same reply stay while later entries are processed.
	 */
	private ArrayList<ChatMsg> tagList = new ArrayList<ChatMsg>();
	
	private String content;
	private String msgId;
	/**
	 * "1" after an alicekm block of type "faq" and "0" after any other type. It keeps its last
	 * value when an entry has no alicekm.
	 */
	private String commentStatus = "0";
	
	private String urlTitle;
	private String urlContent;
	private String url2Title;
	private String url2Content;
	private String url2Type;
	private String url2Id;

	private String actionStr;
	private String replyStr;
	
	private AIBot(){
	}
	
	/**
	 * Every call resets the parsed fields, so values from an earlier reply do not reach the next
	 * map. msgId and tagList are not reset here.
	 */
	public static AIBot getAiBotInstance(){
		if(aiBotInstance == null){
			aiBotInstance = new AIBot();
		}
		aiBotInstance.initSetData();
		return aiBotInstance;
	}
	
	private void initSetData(){
		commentStatus = "0";
		
		content = "";
		urlTitle = "";
		urlContent = "";
		url2Title = "";
		url2Content = "";
		url2Type = "";
		url2Id = "";
		
		actionStr = "";
		replyStr = "";
	}
	
//	开始聊天获取outgame本地的chattext
	public void setDefaultMsg(String replyMsg) {
		// Only a non-empty "msgs" array is stored, as its JSON text. Malformed input is printed
		// and otherwise ignored.
		try {
			JSONObject resultObj = new JSONObject(replyMsg);
			if(resultObj.has("msgs")){
				JSONArray msgs = resultObj.optJSONArray("msgs");
				
				// If "msgs" exists but is not an array, optJSONArray gives null and length()
				// throws. The catch below absorbs it.
				if(msgs.length() > 0){
					ABMqttUtil.setMsgbot(msgs.toString());
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 登录返回
	 */
	public void getBotReplyCBLogin(boolean isVipChat, String replyMsg) {
		try {
			// The command's "type" parameter is 2 for VIP chat and 1 otherwise.
			Map<String, Object> loginCommand = new HashMap<String, Object>();
			if(isVipChat){
				loginCommand.put("type", 2);
			}else{
				loginCommand.put("type", 1);
			}
			
			boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();
			// When the user info flags another welcome text, the login reply is dropped and no
			// command runs.
			if(!isAnotherWelcomeText){
				CBLoginCommand command = new CBLoginCommand(loginCommand);
				ResponseData responseData = new ResponseData(new JSONObject(replyMsg));
				command.handleResponse(responseData);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 玩家提问后的返回
	 */
	public void getBotReplyCBPlayerSendMsg(String replyMsg, String question) {
		try {
			// The reply must be a JSON object whose "msgs" array holds one object per bot message.
			ResponseData resData = new ResponseData(new JSONObject(replyMsg));
			List<ResponseData> msgArr = resData.getJsonArray("msgs");
			
			// Clearing comes before the empty check, so an empty reply also leaves no stale tags.
			tagList.clear();
			if (null == msgArr || msgArr.size() <= 0) {
				return;
			}
			
			for (int i = 0; i < msgArr.size(); i++) {
				ResponseData msgData = msgArr.get(i);
				
				if(null == msgData){
					continue;
				}
				
				// Entries without a non-empty "msg" are skipped and produce no UI refresh.
				if(!msgData.containsKey("msg") || msgData.getUtfString("msg").equals("")){
					continue;
				}
				
				// The helpers write the shared fields that refreshMsgList reads, so each kept
				// entry yields one map. Fields from an absent "url" or "url2" keep the previous
				// entry's values, because only getAiBotInstance clears them.
				parseResponseAliceKM(msgData);
				parseResponseUrlAndContent(msgData);
				parseResponseUrl2(msgData);
				parseResponseAction(msgData, i);
				parseResponseTags(msgData);
				refreshMsgList(question);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	private void parseResponseAliceKM(ResponseData msgData){
		if(msgData.containsKey("alicekm")){
			ResponseData commentData = msgData.getJsonObject("alicekm");
			
			if(commentData.containsKey("type")){
				if(commentData.getUtfString("type").equals("faq")){
					commentStatus = "1";
				}else{
					commentStatus = "0";
				}
			}
		}
	}
	
	private void parseResponseUrlAndContent(ResponseData msgData){
		// msg and msgId are overwritten for every entry. The url fields change only when a "url"
		// object is present.
		content = msgData.getUtfString("msg");
		msgId = msgData.getUtfString("msgId");
		
		ResponseData urlData = msgData.getJsonObject("url");
		if (null != urlData) {
			urlTitle = urlData.getUtfString("title");
			urlContent = urlData.getUtfString("content");
		}
	}
	
	private void parseResponseUrl2(ResponseData msgData){
		ResponseData url2Data = msgData.getJsonObject("url2");
		
		if(null != url2Data){
			url2Title = url2Data.getUtfString("title");
			url2Content = url2Data.getUtfString("content");
			url2Type = url2Data.getUtfString("type");
			url2Id = url2Data.getUtfString("id");
		}
	}
	
	private void parseResponseTags(ResponseData msgData){
		List<ResponseData> tagsArr = msgData.getJsonArray("tags");
		if (null != tagsArr) {
			for ( int j = 0; j < tagsArr.size(); j++) {
				ResponseData tagData = tagsArr.get(j);
				
				if(null != tagData){
					ChatMsg chatMsg = new ChatMsg();
					chatMsg.setTagName(tagData.getUtfString("name")) ;
					chatMsg.setTagId(tagData.getInt("id"));
					tagList.add(chatMsg);
				}
			}
		}
	}
	
	private void parseResponseAction(ResponseData msgData , int i){
		// Fresh builders make an entry without actions produce empty strings. Example: actions
		// [{action:"a",reply:"x"},{action:"b",reply:"y"}] gives actionStr "a|b" and replyStr
		// "x|y".
		StringBuilder actionStrBuilder = new StringBuilder();
		StringBuilder replyStrBuilder = new StringBuilder();
		
		List<ResponseData> actionArr = msgData.getJsonArray("actions");
		if (null != actionArr) {
			for (int j = 0; j < actionArr.size(); j++) {
				ResponseData actionData = actionArr.get(j);
				
				if(null != actionData){
					actionStrBuilder.append(actionData.getUtfString("action"));
					
					// The separator is left off after the last index only.
					if(j != actionArr.size() - 1){
						actionStrBuilder.append("|");
					}
					
					replyStrBuilder.append(actionData.getUtfString("reply"));
					if(j != actionArr.size() - 1){
						replyStrBuilder.append("|");
					}
				}
			}
		}
		
		actionStr = actionStrBuilder.toString();
		replyStr = replyStrBuilder.toString();
	}
	
	private void refreshMsgList(String question){
		Map<String, String> contentMap = new HashMap<String, String>();
		
		// The map's timeStamp is the current epoch time in milliseconds, as a decimal string.
		String timeStamp = Long.toString(System.currentTimeMillis());
		
		contentMap.put("timeStamp", timeStamp);
		contentMap.put("msg", content);
		contentMap.put("msgId", msgId);
		contentMap.put("commentStatus", commentStatus);
		contentMap.put("urlTitle", urlTitle);
		contentMap.put("urlContent", urlContent);
		
		contentMap.put("url2Title", url2Title);
		contentMap.put("url2Content", url2Content);
		contentMap.put("url2Type", url2Type);
		contentMap.put("url2Id", url2Id);
		
		contentMap.put("replyStr", replyStr);
		contentMap.put("actionStr", actionStr);
		
		contentMap.put("question", question);
		
		// Only the most recently collected tag goes into the map. The full list is passed
		// alongside it.
		if (null != tagList && tagList.size() > 0) {
			ChatMsg chatMsg = tagList.get(tagList.size() - 1);
			contentMap.put("tagName", chatMsg.getTagName());
			contentMap.put("tagId", String.valueOf(chatMsg.getTagId()));
		}

		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		
		// When both the activity and the fragment exist, both receive the same map and list.
		if(activity != null){
			activity.refreshMsgListFromServr(contentMap, tagList);
		}
		
		if(fragment != null){
			fragment.refreshMsgListFromServr(contentMap, tagList);
		}
	}
}
