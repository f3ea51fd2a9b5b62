/*
 * Stand-in for the Unity player that a Unity host provides (the engine is not rebuilt): only the
 * call the SDK makes to tell a game object something. It keeps and prints each call it gets.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	/** Each call as "gameObject/methodName/message", in order. */
	public static final List<String> sentMessages = new CopyOnWriteArrayList<String>();

	/**
	 * Only records and prints; Unity delivers it to the named game object.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		sentMessages.add(gameObject + "/" + methodName + "/" + message);
		System.out.println("UnityPlayer.UnitySendMessage " + gameObject + " " + methodName + " \"" + message + "\"");
	}
}
