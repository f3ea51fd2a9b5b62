/*
 * Singleton that starts both MQTT clients and launches network tasks, each on a new thread. The
 * init-request and FCM-token sends, and the USI state query, go ahead only when at least one of
 * ABKCPMqtt or NetMQTT reports it is initialised; otherwise the call is dropped. Client commands
 * are sent with no such check. One Timer is kept for SendRequestTask: before each new init
 * request, the previous Timer is cancelled and a fresh one is handed to the task.
 */
package com.miraro.chatbot.controller;

import android.content.Context;

import com.miraro.chatbot.core.http.SendFcmTokenTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.GetUSIStateTask;
import com.miraro.chatbot.core.sfsapi.SendMsgTask;
import com.miraro.chatbot.core.sfsapi.SendRequestTask;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.Timer;

public final class NetController
{
	/**
	 * Null until the first init request; it is replaced on every later request.
	 */
	private Timer timer;
	
	private NetController()
    {
    }
	
	private static class LazyHolder  
    {
		private static final NetController instance = new NetController();
    }  
	
	public static NetController getInstance() 
    {  
        return LazyHolder.instance;
    }
	
	/**
	 * ABKCPMqtt is initialised before NetMQTT.
	 */
	public void init()
	{
		// 初始化mqtt
		ABKCPMqtt.getInstance().init();
		//初始化netmqtt
		NetMQTT.getInstance().init();
	}
	
	/**
	 * The command is sent whether or not either MQTT client has finished initialising.
	 */
	public void sendClientRequest(AbstractMsgCommand command)
	{
		SendMsgTask task = new SendMsgTask(command);
		Thread t = new Thread(task,"窗口一");
		t.start();
	}
	
	/**
	 * 任一mqtt初始化完成后，在新线程中发送初始化请求
	 * @param currentActivity
	 */
	public void sendHttpRequest(Context currentActivity)
	{
		if (!ABKCPMqtt.getInstance().isInited() && !NetMQTT.getInstance().isInited())
		{
			System.out.println("Elva init not finished !!!----");
		}
		else
		{
			// Cancelling first leaves only the newest SendRequestTask with a timer from this
			// controller that can still run.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			SendRequestTask task = new SendRequestTask(currentActivity, timer);
			Thread t = new Thread(task,"窗口一");
			t.start();
		}
	}
	/**
	 * 旧版初始化请求，会把timer交给任务
	 * @param currentActivity
	 */
	public void sendHttpOldRequest(Context currentActivity)
	{
		if (!ABKCPMqtt.getInstance().isInited() && !NetMQTT.getInstance().isInited())
		{
			System.out.println("Elva init not finished !!!----");
		}else
		{
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            SendRequestTask task = new SendRequestTask(currentActivity, timer);
            Thread t = new Thread(task, "窗口一");
            t.start();
		}
	}


	/**
	 * get fcm token request
	 */
	public void SendFcmTokenRequest(){
		// With neither client ready, the FCM token task is not started and only a log line is
		// printed.
		if (!ABKCPMqtt.getInstance().isInited() && !NetMQTT.getInstance().isInited())
		{
			System.out.println("Elva init not finished !!!----");
		}
		else
		{
			SendFcmTokenTask sendFcmTokenTask = new SendFcmTokenTask();
			Thread t = new Thread(sendFcmTokenTask,"窗口二");
			t.start();
		}
	}
	
	/**
	 * 任一mqtt初始化完成后查询USI状态
	 * @param type
	 */
	public void getUSIStateRequest(String type)
	{
		// Unlike the other checks, this one returns silently when neither client is ready.
		if (ABKCPMqtt.getInstance().isInited() || NetMQTT.getInstance().isInited())
		{
			GetUSIStateTask task = new GetUSIStateTask(type);
			Thread t = new Thread(task,"窗口一");
			t.start();
		}
	}
}
