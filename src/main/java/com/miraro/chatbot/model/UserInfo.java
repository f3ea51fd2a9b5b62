/*
 * Holds user profile fields for the chat service with plain accessors, plus two with logic:
 * setUserId falls back to the device id when given an empty value, and getIsAnotherWelcomeText
 * checks the customData JSON for a flag key.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private String userName;
	private String userPic;
	private String userId;

	private String serverId;
	private String customData;
	private String parseId;
	private String showConversationFlag;
    private String deviceToken;
	private String language;
	private String notifmsg;

	public boolean getIsAnotherWelcomeText() {

		// With nothing to parse in customData, the answer is false.
		if (CommonUtils.isEmpty(this.customData)) {
			return false;
		}

		try {
			// getJSONObject throws JSONException when the nested object is missing or is not an
			// object, and the catch turns that into false.
			JSONObject customDataJson = new JSONObject(this.customData)
					.getJSONObject("hs-custom-metadata");
			// Only the key's presence counts, not its value:
			// {"hs-custom-metadata":{"anotherWelcomeText":""}} gives true, while the same key at
			// the top level gives false.
			boolean isUrl = customDataJson.has("anotherWelcomeText");
			if (!isUrl) {
				return false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void setUserId(String userId) {
		// An empty id is replaced by the device id from ElvaServiceController, so after this call
		// userId holds either the given id or that device id.
		if(!CommonUtils.isEmpty(userId)){
			this.userId = userId;
		}else{
			this.userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}
	}
	public String getUserId() {
		return userId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPic() {
		return userPic;
	}

	public void setUserPic(String userPic) {
		this.userPic = userPic;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getCustomData() {
		return customData;
	}

	public void setCustomData(String customData) {
		this.customData = customData;
	}

	public String getParseId() {
		return parseId;
	}

	public void setParseId(String parseId) {
		this.parseId = parseId;
	}

	public String getShowConversationFlag() {
		return showConversationFlag;
	}

	public void setShowConversationFlag(String showConversationFlag) {
		this.showConversationFlag = showConversationFlag;
	}

	public void setNotificationMessage(String message){
		this.notifmsg = message;
	}

	public String getnotificationMessage(){
		return notifmsg;
	}
}
