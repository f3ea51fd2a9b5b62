/*
 * onCreateView inflates the tab's layout, found by name through ResUtils, and gives its
 * RecyclerView a vertical layout. It then attaches a RecyclerViewAdapter holding the section id
 * from the arguments and this fragment, so the adapter can call back into it. displayFaq picks the
 * FAQ address from the active MQTT client and hands it to the SDK's URL screen.
 */
package com.miraro.chatbot.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ResUtils;

import java.util.HashMap;

/**
 * One section tab of the help center: the section's operations FAQs as cards.
 */
public class ListFragment extends BackHandledFragment {

	public ListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResUtils.getId(getActivity(), "layout", "ab__op_list"), container, false);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__op_recycler"));
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Without arguments the section id is the empty string.
		String sectionId = getArguments() == null ? "" : getArguments().getString("sectionID");
		recyclerView.setAdapter(new RecyclerViewAdapter(getActivity(), sectionId, this));
		return view;
	}

	/**
	 * Opens the operations FAQ in the web view, which shows its stored body.
	 */
	public void displayFaq(String faqId, String args, HashMap customData) {
		// The same mqttType rule as HttpURLData.apiUrl decides which client builds the FAQ
		// address.
		String url = (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1)
				? ABKCPMqtt.getSingleFAQUrl(faqId) : NetMQTT.getSingleFAQUrl(faqId);
		ELvaChatServiceSdk.showURL(url, customData, faqId, "FromOP", ELvaChatServiceSdk.BOT_CHAT);
	}

	@Override
	public boolean onBackPressed() {
		// Always false: back always goes to the activity.
		return false;
	}
}
