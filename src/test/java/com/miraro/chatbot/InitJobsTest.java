/*
 * Exercises ELvaChatServiceSdk's setup calls against the backend that SdkTestBase records. Each
 * test starts the host and calls init or one or more static setters. It then waits on the recorded
 * requests, the controller's state, or the messages sent to UnityPlayer. Waits poll instead of
 * asserting at once, because the callback, the pings and the FAQ fetches finish on other threads.
 * Many of these settings live in static fields, so tests that change them reset them in finally
 * blocks to keep later tests independent.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.PingTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.sdk.MainLifecycleCallback;
import com.miraro.example.HostActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import supportbackend.SupportBackend;

/**
 * Starting the SDK and the settings a host hands it: init, the player, the title, the language,
 * VIP, push tokens and messages, the Unity unread fetch, and the ping diagnostics.
 */
public class InitJobsTest extends SdkTestBase {

    /** Init asks the backend once, the callback fires off the UI thread, DAU reports follow. */
    @Test
    public void initReportsReadyOnceAndStartsTheDailyReport() {
        // An AtomicInteger and a one-slot array are used because the callback runs on another
        // thread and a lambda can only capture effectively final locals.
        AtomicInteger calls = new AtomicInteger();
        boolean[] onMain = new boolean[1];
        HostActivity host = startHost(null);
        ELvaChatServiceSdk.setOnInitializedCallback(() -> {
            calls.incrementAndGet();
            onMain[0] = Looper.myLooper() == Looper.getMainLooper();
        });
        // A host without a launcher activity is served too.
        shadowOf(host.getPackageManager()).clearIntentFilterForActivity(host.getComponentName());
        ELvaChatServiceSdk.init(host, HostActivity.APP_KEY, HostActivity.DOMAIN, HostActivity.APP_ID);
        waitFor("the callback", () -> calls.get() == 1);
        // The callback runs off the main looper, so a host that touches views from it has to post
        // to the UI thread.
        assertFalse(onMain[0]);
        SupportBackend.Request init = waitForRequest("/elva/api/init");
        assertEquals("demo-app", init.fields.get("appId"));
        // The device id sent in init is the one the controller holds.
        assertEquals(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), init.fields.get("deviceid"));
        assertEquals("demo-app", waitForRequest("/elva/api/dau").fields.get("appId"));
    }

    /** Init's checks: an empty app id sends nothing; without a callback the screens stay shut. */
    @Test
    public void initChecksAppIdAndTheScreensWaitForTheCallback() {
        HostActivity host = startHost(null);
        // Cleared so the count of init requests below starts from zero.
        backend.clearRequests();
        // Both "null" and "" are refused before any request is sent. The single init request
        // counted later proves neither call reached the backend.
        ELvaChatServiceSdk.init(host, HostActivity.APP_KEY, HostActivity.DOMAIN, "null");
        ELvaChatServiceSdk.init(host, HostActivity.APP_KEY, HostActivity.DOMAIN, "");
        // Idling the main looper flushes anything those calls posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        // With no callback registered, init still sends its request and the FAQ fetch, but the
        // controller is not marked initialised.
        ELvaChatServiceSdk.setOnInitializedCallback(null);
        ELvaChatServiceSdk.init(host, HostActivity.APP_KEY, HostActivity.DOMAIN, HostActivity.APP_ID);
        assertEquals("demo-app", waitForRequest("/elva/api/init").fields.get("appId"));
        waitForRequest("/elva/api/faqs2");
        assertEquals(1, backend.requests("/elva/api/init").size());
        assertFalse(ElvaServiceController.getInstance().getIsElvaServiceInitilized());
        // Because the controller is not initialised, showElva starts nothing: no activity is
        // queued once the looper is idle.
        ELvaChatServiceSdk.showElva(HostActivity.USER_NAME, HostActivity.USER_ID, HostActivity.SERVER_ID, "0");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The player and the title set by the host reach the login and the screen. */
    @Test
    public void playerAndTitleReachTheChat() {
        HostActivity host = startHost(null);
        ELvaChatServiceSdk.setName("Dragon Tales");
        // setUseDevice makes login send the device id as useDeviceId and place it in the topic
        // path after the app id.
        ELvaChatServiceSdk.setUseDevice();
        try {
            ELvaChatServiceSdk.showElva("Mia", "player-9", "s2", "0");
            ChatMainActivity chat = nextScreen(host, ChatMainActivity.class);
            waitForText(chat, "Dragon Tales");
            SupportBackend.Request login = waitForRequest("mqtt/login");
            String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
            assertEquals("player-9", login.fields.get("gameUid"));
            assertEquals("Mia", login.fields.get("userPlayerName"));
            assertEquals(deviceId, login.fields.get("useDeviceId"));
            assertTrue(login.fields.get("topic").endsWith("/demo-app/" + deviceId + "/login"));
            // The server id, showElva's third argument, travels inside the gameInfo JSON string.
            assertTrue(login.fields.get("gameInfo").contains("\"ServerId\":\"s2\""));
        } finally {
            // useDeviceId and the title are static, so both are reset even when an assertion
            // fails.
            ElvaServiceController.getInstance().useDeviceId = false;
            ELvaChatServiceSdk.setName(null);
        }
    }

    /** A new language fetches its files and FAQ data, falling back to English. */
    @Test
    public void languageSwitchReloadsFaqData() {
        startHost(null);
        // Cleared so only requests from the language switch are counted.
        backend.clearRequests();
        // German first asks for its file names, then for FAQs in de. With no de data the switch
        // asks again in en, which makes the two faqs requests checked below.
        ELvaChatServiceSdk.setSDKLanguage("de");
        assertEquals("de", waitForRequest("/elva/form/GetFaqFileNames").fields.get("lan"));
        waitFor("the English retry", () -> backend.requests("/elva/api/faqs").size() == 2);
        assertEquals("de", backend.requests("/elva/api/faqs").get(0).fields.get("l"));
        assertEquals("en", backend.requests("/elva/api/faqs").get(1).fields.get("l"));
        // The user's language stays de even though English data was loaded.
        assertEquals("de", ElvaServiceController.getInstance().getUserInfo().getLanguage());

        // A second language without data: the English retry sends the key of the emptied store.
        ELvaChatServiceSdk.setSDKLanguage("pt");
        // The pt switch and its English retry bring the faqs total to four, and faqs1 must reach
        // four as well.
        waitFor("the second English retries", () -> backend.requests("/elva/api/faqs").size() == 4
                && backend.requests("/elva/api/faqs1").size() == 4);
        // After the retries both stores are refilled, so the store emptied by the switch does not
        // stay empty.
        waitFor("the English FAQ and operations data", () -> !new ElvaDbData().getAllSection().isEmpty()
                && !new ElvaYYDbData().getAllSection().isEmpty());
    }

    /** VIP tags and a VIP push token are sent; bad or repeated input is not. */
    @Test
    public void vipAndPushTokenRegistration() {
        startHost(null);
        HashMap<String, Object> meta = new HashMap<String, Object>();
        meta.put("hs-tags", new ArrayList<String>(Arrays.asList("VIP", "Pay")));
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("hs-custom-metadata", meta);
        // The empty name is refused, so only the second call sends. Tags come from hs-tags under
        // hs-custom-metadata, lowercased and joined with commas: VIP and Pay become vip,pay.
        ELvaChatServiceSdk.setVIP("", "player-1", data);
        ELvaChatServiceSdk.setVIP("Alex", "player-1", data);
        SupportBackend.Request vip = waitForRequest("/elva/api/vipinfo");
        assertEquals("vip,pay", vip.fields.get("tags"));
        assertEquals(1, backend.requests("/elva/api/vipinfo").size());

        // The call flagged false posts nothing to fcmtoken. The same token registered twice with
        // true is posted once, as the count of one shows.
        ELvaChatServiceSdk.registerDeviceToken("token-1", false);
        ELvaChatServiceSdk.registerDeviceToken("token-2", true);
        ELvaChatServiceSdk.registerDeviceToken("token-2", true);
        assertEquals("token-2", waitForRequest("/elva/api/fcmtoken").fields.get("token"));
        assertEquals(1, backend.requests("/elva/api/fcmtoken").size());
    }

    /** The support push that launched the host is returned once. */
    @Test
    public void pushMessageIsReadOnce() {
        HostActivity host = startHost(null);
        // getNotificationMessage reads the host's current intent and returns the body only when
        // the elva extra is present. Once read, the message is used up, so the next call returns
        // an empty string.
        host.setIntent(new Intent().putExtra("elva", "1").putExtra("body", "An agent answered"));
        assertEquals("An agent answered", ELvaChatServiceSdk.getNotificationMessage());
        assertEquals("", ELvaChatServiceSdk.getNotificationMessage());
        // A body without the elva extra is ignored.
        host.setIntent(new Intent().putExtra("body", "not ours"));
        assertEquals("", ELvaChatServiceSdk.getNotificationMessage());
    }

    /** A Unity host hears that init is done, and of the unread agent messages of its player. */
    @Test
    public void unityUnreadFetch() {
        // sentMessages is static, so it is cleared to keep messages from earlier tests out of the
        // checks.
        UnityPlayer.sentMessages.clear();
        ELvaChatServiceSdk.registerUnityOnInitializedCallback("GameManager");
        ELvaChatServiceSdk.registerUnityOnMessageArrivedCallback("GameManager");
        // With isUnity set, the SDK reports through UnityPlayer. Starting the bot chat runs init,
        // which sends OnAIHelpInitialized to GameManager.
        MainLifecycleCallback.isUnity = true;
        try {
            openBotChat();
            waitFor("the init notice", () -> UnityPlayer.sentMessages.contains("GameManager/OnAIHelpInitialized/"));
            waitForRequest("mqtt/login");
            // An agent message addressed to the current user raises the controller's unread count.
            agent("say", "uid", HostActivity.USER_ID, "msg", "Your gift is on its way.");
            waitFor("the unread agent message", () -> ElvaServiceController.getInstance().getUnReadMsgAmount() > 0);

            // With isUnity off, setting the fetch uid sends nothing. Only the second call, made
            // with it on, reaches unreadmsg, as the count of one confirms.
            MainLifecycleCallback.isUnity = false;
            ELvaChatServiceSdk.setUnreadMessageFetchUid(HostActivity.USER_ID);
            MainLifecycleCallback.isUnity = true;
            ELvaChatServiceSdk.setUnreadMessageFetchUid(HostActivity.USER_ID);
            assertEquals(HostActivity.USER_ID, waitForRequest("/elva/api/unreadmsg").fields.get("uid"));
            waitFor("the message-arrived notice", () -> UnityPlayer.sentMessages.contains("GameManager/OnAIHelpMessageArrived/"));
            assertEquals(1, backend.requests("/elva/api/unreadmsg").size());
        } finally {
            // Both flags are static, so they are cleared to leave the next test with a non-Unity,
            // uninitialised state.
            MainLifecycleCallback.isUnity = false;
            MainLifecycleCallback.inited = false;
        }
    }

    /** Init's ping run is uploaded and cached; a host that looks like an option is refused. */
    @Test
    public void pingDiagnostics() throws Exception {
        startHost(null);
        SupportBackend.Request ping = waitForRequest("/elva/api/ping");
        assertEquals("127.0.0.1", ping.fields.get("hostip"));
        waitFor("the cached ping", () -> ELvaChatServiceSdk.getPingHosts().equals("127.0.0.1"));
        assertEquals("127.0.0.1", new JSONObject(ELvaChatServiceSdk.getPing("127.0.0.1")).getString("servername"));
        assertEquals("127.0.0.1", waitForRequest("/elva/api/pingcallback").fields.get("servername"));

        // Cleared so the empty check below covers only this run.
        backend.clearRequests();
        // A host starting with - could be read as an option to the ping command, so PingTask
        // refuses it: nothing is cached and no ping request is sent.
        PingTask bad = new PingTask();
        bad.setHostIP("-f");
        bad.run();
        assertEquals("", ElvaData.getInstance().getPingValue("-f"));
        assertTrue(backend.requests("/elva/api/ping").isEmpty());
    }
}
