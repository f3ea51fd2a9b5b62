/*
 * Reacts to network-change broadcasts by checking availability through NetworkServiceManager. When
 * the network returns while ElvaServiceController marks the session as not connected, it asks the
 * open chat activity or fragment whether a human-agent chat is shown and reconnects the MQTT
 * client with that flag. When the network is lost, it marks the session not connected and logs the
 * client out. ABKCPMqttHelper.mqttType picks the client: NetMQTT when the value is neither 0 nor
 * -1, and ABKCPMqtt otherwise.
 */
package com.miraro.chatbot.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.view.ChatServiceActivity;

public class NetWorkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkServiceManager mConManager = new NetworkServiceManager(context);
        if (mConManager.isNetworkAvailable()) {
            Log.e("Elva", "Network is good now!");
            // Reconnects only when the not-connected flag is set, so an availability broadcast
            // during a live session does nothing beyond logging.
            if (ElvaServiceController.getInstance().isNotConnected()) {
                Log.e("Elva", "reconnecting!!!");
                reconnectServer();
            }
        } else {
            Log.e("Elva", "Network Lost!");
            // Setting the flag here is what lets the next availability broadcast call
            // reconnectServer.
            ElvaServiceController.getInstance().setIsNotConnected(true);

            // The same mqttType test as in reconnectServer, so logout and reconnect always target
            // the same client.
            if (ABKCPMqttHelper.mqttType != 0 && ABKCPMqttHelper.mqttType != -1) {
                NetMQTT.setReConnectStarted(false);
                NetMQTT mqttPool = NetMQTT.getInstance();
                mqttPool.logout();
            } else {
                ABKCPMqtt.setReConnectStarted(false);
                ABKCPMqtt mqttPool = ABKCPMqtt.getInstance();
                mqttPool.logout();
            }
        }
    }

    /**
     * The activity takes precedence over the fragment. With neither open, nothing reconnects and
     * the not-connected flag is left as it was.
     */
    private void reconnectServer() {
        ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();

        if (chatActivity != null) {
            Log.e("Elva", "reconnecting chatActivity.getShowType():" + chatActivity.getShowType());
            // show type 3 is a chat with a human agent
            boolean is_human = chatActivity.getShowType() == 3;
            if (ABKCPMqttHelper.mqttType != 0 && ABKCPMqttHelper.mqttType != -1) {
                NetMQTT mqttPool = NetMQTT.getInstance();
                mqttPool.reConnect(is_human);
            } else {
                ABKCPMqtt mqttPool = ABKCPMqtt.getInstance();
                mqttPool.reConnect(is_human);
            }
        } else if (chatFragment != null) {
            Log.e("Elva", "reconnecting chatFragment.getShowType():" + chatFragment.getShowType());
            boolean is_human = chatFragment.getShowType() == 3;
            if (ABKCPMqttHelper.mqttType != 0 && ABKCPMqttHelper.mqttType != -1) {
                NetMQTT mqttPool = NetMQTT.getInstance();
                mqttPool.reConnect(is_human);
            } else {
                ABKCPMqtt mqttPool = ABKCPMqtt.getInstance();
                mqttPool.reConnect(is_human);
            }
        }
    }
}
