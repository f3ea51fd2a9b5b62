/*
 * Runs a local AliceBot and reshapes its XML replies into the {"msgs":[...]} JSON that AIBot
 * parses. initBot builds the bot from a downloaded file path and, on success, requests the welcome
 * text. replyDefaultActionData and replyActionData send a fixed input or the player's text,
 * convert the XML reply with XML.toJSONObject, and rebuild it through getDefaultData or
 * getWantData. Those parse helpers all write into the static jsonObj. Each conversion also sets
 * isHaveMsg, which its caller reads immediately afterwards. Failures along the way clear
 * isLocalGetData.
 */
package com.miraro.chatbot.bot;

import syvarel.chatterbean.AliceBot;
import syvarel.chatterbean.AliceBotMother;
import syvarel.chatterbean.json.JSONArray;
import syvarel.chatterbean.json.JSONObject;
import syvarel.chatterbean.json.XML;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

public class AIBotManager{
	/**
	 * setUp runs on it at the start of every initBot call.
	 */
	private static AliceBotMother mother = new AliceBotMother();
	private static AliceBot bot;
	/**
	 * Holds the message being assembled for the current reply. getDefaultData and getWantData
	 * replace it, then the helpers fill it. Because it is shared static state, conversions must
	 * not interleave.
	 */
	private static JSONObject jsonObj;
	
	/**
	 * Set true only after initBot creates a bot. Cleared on any failure, and when a reply carries
	 * no usable message.
	 */
	public static boolean isLocalGetData = false; //是否可以从客服内部获取数据，默认为false
	public static boolean isInitLocalData = false;//是否初始化了AIBOT
	
	private static boolean isHaveMsg = false; //是否有AIBot的返回
	
	/**
	 * 初始化AIBOT
	 */
	public static void initBot(String appid, String language) {
		// If the download path is empty, nothing else happens, and bot and isLocalGetData keep
		// their earlier values.
		mother.setUp();
		try {
			String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
			if (!CommonUtils.isEmpty(downloadFilePath)) {
				
				bot = mother.newInstance(downloadFilePath, appid, language);
				if(bot != null){
					Log.e("Elva","AIBOT 初始化成功。。。。。。。。。。。。。。");
					isLocalGetData=true;
					setDefaultMsg();
				}else{
					Log.e("Elva","AIBOT 返回。。。。。。。。。。。bot。。。null");
					isLocalGetData=false;
				}
			}
		} catch (Exception e) {
			Log.e("Elva","AIBOT 返回。。。。。。。。。。。bot。。Exception.");
			isLocalGetData=false;
			e.printStackTrace();
		}
	}

	/**
	 * 开始聊天获取outgame本地的chattext
	 */
	private static void setDefaultMsg() {
		try {
			if (bot != null) {
				// "DEFAULTWELCOMETEXT" is the input used to obtain the welcome reply.
				String response = bot.respondXml("DEFAULTWELCOMETEXT");
				try {
					// This local jsonObj hides the static field. getDefaultData never returns
					// null, so isHaveMsg alone decides the branch.
					JSONObject jsonObj = getDefaultData(XML.toJSONObject(response));
					if (jsonObj != null) {
						Log.e("Elva","AIBOT 返回消息。。。。。。。。。。。。。。1"+ jsonObj.toString());
						
						//如果有msg，就使用AIBOT的welcometext
						if(isHaveMsg){
							AIBot.getAiBotInstance().setDefaultMsg(jsonObj.toString());
						}else{
							isLocalGetData=false;
						}
					}
				} catch (Exception e) {
					isLocalGetData=false;
					e.printStackTrace();
				}
			}else{
				isLocalGetData=false;
			}
		} catch (Exception e) {
			isLocalGetData=false;
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理从AIBOT返回的数据，本函数用来为用户发送DEFAULTWELCOMETEXT时返回的数据。
	 */
	private static JSONObject getDefaultData(JSONObject jsonObject) {
		// The "msgs" value is read as JSON text and parsed again. A non-empty "msg" plus alicekm,
		// url, url2 and actions are copied, but tags are not. Example: {"msgs":{"msg":"Hi"}}
		// becomes {"msgs":[{"msg":"Hi"}]}. Without a message the result is an empty object and
		// isHaveMsg is false.
		JSONObject jsonObjectNewMsgs = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		String msgs = jsonObject.optString("msgs");
		try{
			if(msgs != null && !msgs.equals("")){
				
				// The static object is replaced before any helper writes into it.
				jsonObj = new JSONObject();
				JSONObject jsonObjectOldMsgs = new JSONObject(msgs);
				
				String msg = jsonObjectOldMsgs.optString("msg");
				if(msg != null && !msg.equals("")){
					isHaveMsg=true;
					jsonObj.put("msg", msg);
					parseResponseAliceKM(jsonObjectOldMsgs);
					parseResponseUrl(jsonObjectOldMsgs);
					parseResponseUrl2(jsonObjectOldMsgs);
					parseResponseAction(jsonObjectOldMsgs);
					
					jsonArray.put(jsonObj);
					jsonObjectNewMsgs.put("msgs", jsonArray);
					
				}else{
					isHaveMsg=false;
				}
				
			}else{
				isHaveMsg=false;
			}
		}catch(Exception e){
			Log.e("elvaLog","AIBOT 返回消息。。。。。。json。。Exception。。。。。。");
			isLocalGetData=false;
			e.printStackTrace();
		}
		return jsonObjectNewMsgs;
	}
	
	private static void parseResponseAliceKM(JSONObject jsonObjectOldMsgs) throws Exception {
		// Only "type" and "id" are kept, both as strings.
		String alicekm = jsonObjectOldMsgs.optString("alicekm");
		if(alicekm != null && !alicekm.equals("")){
			JSONObject jsonObjAlicekm = new JSONObject(alicekm);
			JSONObject jsonObjAlicekmNew = new JSONObject();
			
			jsonObjAlicekmNew.put("type", jsonObjAlicekm.optString("type"));
			jsonObjAlicekmNew.put("id", jsonObjAlicekm.optString("id"));
			
			jsonObj.put("alicekm", jsonObjAlicekmNew);
		}
	}
	
	private static void parseResponseUrl(JSONObject jsonObjectOldMsgs) throws Exception {
		// Only "title" and "content" are kept. An absent "url" key leaves no "url" in the output.
		String url = jsonObjectOldMsgs.optString("url");
		if(url != null && !url.equals("")){
			JSONObject jsonObjUrl = new JSONObject(url);
			JSONObject jsonObjUrlNew = new JSONObject();
			
			jsonObjUrlNew.put("title", jsonObjUrl.optString("title"));
			jsonObjUrlNew.put("content", jsonObjUrl.optString("content"));
			
			jsonObj.put("url", jsonObjUrlNew);
		}
	}
	
	private static void parseResponseUrl2(JSONObject jsonObjectOldMsgs) throws Exception {
		// title, content, type and id are copied as strings.
		String url2 = jsonObjectOldMsgs.optString("url2");
		if(url2 != null && !url2.equals("")){
			JSONObject jsonObjUrl2 = new JSONObject(url2);
			JSONObject jsonObjUrl2New = new JSONObject();
			
			jsonObjUrl2New.put("title", jsonObjUrl2.optString("title"));
			jsonObjUrl2New.put("content", jsonObjUrl2.optString("content"));
			jsonObjUrl2New.put("type", jsonObjUrl2.optString("type"));
			jsonObjUrl2New.put("id", jsonObjUrl2.optString("id"));
			
			jsonObj.put("url2", jsonObjUrl2New);
		}
	}
	
	/**
	 * Expects tags.tag to be an item or an array of items, each holding a "tag" object. Name and id
	 * are copied as strings. Each output keeps its source index, so a skipped item leaves a gap.
	 */
	private static void parseResponseTag(JSONObject jsonObjectOldMsgs) throws Exception {
		String tags = jsonObjectOldMsgs.optString("tags");
		if(tags != null && !tags.equals("")){
			JSONObject jsonObjTag = new JSONObject(tags);
			
			String jsonObjtags = jsonObjTag.optString("tag");
			if(jsonObjtags != null && !jsonObjtags.equals("")){
				JSONArray jsonarrayold = asArray(jsonObjtags);
				JSONArray jsonarraynew = new JSONArray();
				for(int i = 0 ; i < jsonarrayold.length() ; i++){
					JSONObject jsonObjectTag = new JSONObject();
					
					JSONObject obj = jsonarrayold.getJSONObject(i);
					String tag = obj.optString("tag");
					if(tag != null && !tag.equals("")){
						JSONObject obj1 = new JSONObject(tag);
						jsonObjectTag.put("name", obj1.optString("name"));
						jsonObjectTag.put("id", obj1.optString("id"));
						
						jsonarraynew.put(i, jsonObjectTag);
					}
				}
				jsonObj.put("tags", jsonarraynew);
			}
		}
	}
	
	/**
	 * The JSON text as an array. An element that occurs once converts to an object, not an array,
	 * and becomes a one-item array here.
	 */
	private static JSONArray asArray(String json) throws Exception {
		// The check looks only at a leading "[". Example: {"a":1} becomes [{"a":1}].
		return new JSONArray(json.startsWith("[") ? json : "[" + json + "]");
	}

	private static void parseResponseAction(JSONObject jsonObjectOldMsgs) throws Exception {
		// The shape matches tags: one item or an array of items, each holding an "action" object.
		// Each action's "name" is renamed to "action", and "reply" is copied. Items are stored at
		// their source index.
		String actions = jsonObjectOldMsgs.optString("actions");
		if(actions != null && !actions.equals("")){
			JSONObject jsonObjAction = new JSONObject(actions);
			String jsonObjActionStrs = jsonObjAction.optString("action");
			if(jsonObjActionStrs != null && !jsonObjActionStrs.equals("")){
				JSONArray jsonarrayold = asArray(jsonObjActionStrs);
				JSONArray jsonarraynew = new JSONArray();
				for(int i = 0 ; i < jsonarrayold.length() ; i++){
					JSONObject jsonObjectAction = new JSONObject();
					
					JSONObject obj = jsonarrayold.getJSONObject(i);
					String action = obj.optString("action");
					if(action != null && !action.equals("")){
						JSONObject obj1 = new JSONObject(action);
						jsonObjectAction.put("action", obj1.optString("name"));
						jsonObjectAction.put("reply", obj1.optString("reply"));
						
						jsonarraynew.put(i, jsonObjectAction);
					}
				}
				jsonObj.put("actions", jsonarraynew);
			}
		}
	}
	
	/**
	 * 获取并设置AIBOT的默认内容。
	 */
	public static void replyDefaultActionData(){
		try {
			if (bot != null) {
				String response = bot.respondXml("DEFAULTWELCOMETEXT");
				try {
					JSONObject jsonObj = getWantData(XML.toJSONObject(response));
					if (jsonObj != null) {
						Log.e("elvaLog","AIBOT 返回消息。。。。。。。。。。。。。。3"+ jsonObj.toString());
						
						// Without a welcome message, local data is turned off and a RunTask for
						// BOT_CHAT starts on a new thread instead.
						if(isHaveMsg){
							AIBot.getAiBotInstance().getBotReplyCBLogin(false, jsonObj.toString());
						}else{
							isLocalGetData = false;
							RunTask task = new RunTask(ELvaChatServiceSdk.BOT_CHAT);
							Thread t = new Thread(task,"窗口一");
							t.start();
						}
					}
				} catch (Exception e) {
					isLocalGetData=false;
					e.printStackTrace();
				}
			}else{
				isLocalGetData=false;
			}
		} catch (Exception e) {
			isLocalGetData=false;
			e.printStackTrace();
		}
	}
	
	public static void replyActionData(String msg) {
		// A null result from getWantData, returned for a wildcard match, sends the question to
		// doAIBOTSendMsg on the activity and fragment instead.
		try {
			if (bot != null) {
				String response = bot.respondXml(msg);
				try {
					JSONObject jsonObj = getWantData(XML.toJSONObject(response));
					if (jsonObj != null) {
						Log.e("elvaLog","AIBOT 返回消息。。。。。。。。。。。。。。4"+ jsonObj.toString());
						
						AIBot.getAiBotInstance().getBotReplyCBPlayerSendMsg(jsonObj.toString(), msg);
					}else{
						ChatMainActivity activity = ChatServiceActivity.getChatActivity();
						ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
						if(activity != null){
							activity.doAIBOTSendMsg(msg);
						}
						if(fragment != null){
							fragment.doAIBOTSendMsg(msg);
						}
					}
				} catch (Exception e) {
					isLocalGetData=false;
					e.printStackTrace();
				}
			}else{
				isLocalGetData=false;
			}
		} catch (Exception e) {
			isLocalGetData=false;
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理从AIBOT返回的数据，本函数用来为用户发送玩家提问时，返回的数据。
	 */
	private static JSONObject getWantData(JSONObject jsonObject) {
		Log.e("elvaLog","AIBOT 返回消息。。。。。。。。。。。。。。2"+ jsonObject.toString());
		// Unlike getDefaultData, this also copies tags. A wildcard alicekm match returns null. An
		// empty "msg" is replaced by a fixed apology and still counts as a message.
		JSONObject jsonObjectNewMsgs = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		String msgs = jsonObject.optString("msgs");
		try{
			if(msgs != null && !msgs.equals("")){
				
				jsonObj = new JSONObject();
				JSONObject jsonObjectOldMsgs = new JSONObject(msgs);
				
				String msg = jsonObjectOldMsgs.optString("msg");
				if(msg != null && !msg.equals("")){
					isHaveMsg=true;
					jsonObj.put("msg", msg);
					
					JSONObject jsonObjTemp = parseResponseWantAliceKM(jsonObjectOldMsgs);
					if(jsonObjTemp == null){
						return null;
					}
					parseResponseUrl(jsonObjectOldMsgs);
					parseResponseUrl2(jsonObjectOldMsgs);
					parseResponseAction(jsonObjectOldMsgs);
					parseResponseTag(jsonObjectOldMsgs);
				}else{
					// isHaveMsg stays true here, so the apology text is delivered like a normal
					// answer.
					isHaveMsg=true;
					jsonObj.put("msg", "Dear user, I am sorry that I am not sure about the answer to this question. You can choose to seek manual help!");
				}
				
				jsonArray.put(jsonObj);
				jsonObjectNewMsgs.put("msgs", jsonArray);
				
			}else{
				isHaveMsg=false;
			}
		}catch(Exception e){
			Log.e("elvaLog","AIBOT 返回消息。。。。。。json。。Exception。。。。。。");
			isLocalGetData=false;
			e.printStackTrace();
		}
		return jsonObjectNewMsgs;
	}
	
	private static JSONObject parseResponseWantAliceKM(JSONObject jsonObjectOldMsgs) throws Exception {
		// Returns null only for type "wildcard". Otherwise it returns the non-null shared object,
		// even when alicekm is absent, so the caller's null check detects only a wildcard.
		String alicekm = jsonObjectOldMsgs.optString("alicekm");
		if(alicekm != null && !alicekm.equals("")){
			JSONObject jsonObjAlicekm = new JSONObject(alicekm);
			JSONObject jsonObjAlicekmNew = new JSONObject();
			
			if(jsonObjAlicekm.optString("type").equals("wildcard")){
				return null;
			}
			
			jsonObjAlicekmNew.put("type", jsonObjAlicekm.optString("type"));
			jsonObjAlicekmNew.put("id", jsonObjAlicekm.optString("id"));
			
			jsonObj.put("alicekm", jsonObjAlicekmNew);
		}
		return jsonObj;
	}
}
