/*
 * Parses the rating card's settings from a JSON object once and exposes them read-only;
 * EvaluationDetail is one selectable option with its id and text.
 */
package com.miraro.chatbot.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How the conversation rating card looks: the intro, the labels at both ends of the stars, the
 * star value at or below which an option must be picked, and the options themselves.
 */
public class EvaluationInfo {
	private String tip;
	private String like;
	private String disLike;
	private int detailStar;
	private List<EvaluationDetail> details;

	/**
	 * Reads {tip, like, disLike, detailStar, details:[{id, msg}]} as the login reply carries it.
	 */
	public static EvaluationInfo fromJson(JSONObject json) {
		EvaluationInfo info = new EvaluationInfo();
		// Missing text fields become empty strings, and a missing detailStar becomes 0.
		info.tip = json.optString("tip");
		info.like = json.optString("like");
		info.disLike = json.optString("disLike");
		info.detailStar = json.optInt("detailStar");
		JSONArray array = json.optJSONArray("details");
		// Without a details array getDetails returns null; an empty array gives an empty list.
		if (array != null) {
			info.details = new ArrayList<EvaluationDetail>();
			for (int i = 0; i < array.length(); i++) {
				// Entries that are not objects are skipped, so the list can be shorter than the
				// array; a missing id reads as 0 and a missing msg as an empty string.
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					EvaluationDetail detail = new EvaluationDetail();
					detail.setId(item.optInt("id"));
					detail.setMsg(item.optString("msg"));
					info.details.add(detail);
				}
			}
		}
		return info;
	}

	public String getTip() {
		return tip;
	}

	public String getLike() {
		return like;
	}

	public String getDisLike() {
		return disLike;
	}

	public int getDetailStar() {
		return detailStar;
	}

	public List<EvaluationDetail> getDetails() {
		return details;
	}

	public static class EvaluationDetail {
		private int id;
		private String msg;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}
}
