/*
 * Each test starts the host so the SDK is initialized against the replacement backend. The tests
 * then check the SDK's stores and settings directly, or drive the bot chat and push messages
 * through the backend's broker. Broker switches such as kcpErrorCode are set inside a test and
 * cleared by the base class teardown.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.example.HostActivity;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import supportbackend.SupportBackend;

/**
 * What the jobs rest on between the SDK and the backend: the FAQ store as the FAQ task fills it,
 * the settings, the init reply's settings, and how chat replies are routed.
 */
public class StoresAndRepliesTest extends SdkTestBase {

    /**
     * The FAQ task's data is found again; a rating and an unchanged refresh keep the rows; a lost
     * store is fetched again in full.
     */
    @Test
    public void faqTaskFillsTheStoreAndAnUnchangedRefreshKeepsIt() {
        // The host is started only to initialize the SDK. ElvaDbData and the settings are used
        // directly after that.
        startHost(null);
        ElvaDbData store = new ElvaDbData();
        // Runs on the test thread, so the store is filled when run returns.
        new SendFaqTask().run();
        assertEquals("1001", store.getFaqByPublishId("p1001").getFaqId());
        assertEquals(2, store.getFaqListBySectionId("200").size());
        assertEquals("How do I change my password?", store.getSearchFaqByMsg("password").get(0).getTitle());
        // The rating is set before the refresh, so the asserts below can show the refresh kept the
        // existing rows.
        store.setIsHelpFull("1002", true);

        new SendFaqTask().run();
        List<SupportBackend.Request> asked = backend.requests("/elva/api/faqs");
        // The second fetch sends the key saved after the first one as faqkey. The rating of 1 and
        // the 3 sections show that rows were kept, not rebuilt.
        assertEquals(ElvaData.getInstance().getFaqDbKey(), asked.get(asked.size() - 1).fields.get("faqkey"));
        assertFalse(ElvaData.getInstance().getFaqDbKey().isEmpty());
        assertEquals(1, store.getFaq("1002").getIsHelpFull());
        assertEquals(3, store.getAllSection().size());

        // clearData also resets the saved key to "", so the next run asks without a key and
        // refills all 3 sections.
        store.clearData();
        assertEquals("", ElvaData.getInstance().getFaqDbKey());
        new SendFaqTask().run();
        assertEquals(3, store.getAllSection().size());
    }

    /** Settings keep what they were given and fall back to the device language. */
    @Test
    public void settingsKeepLanguageAndPings() {
        startHost(null);
        ElvaData data = ElvaData.getInstance();
        // Null means the device language, as the assert shows.
        data.setUserLanguage(null);
        assertEquals(Locale.getDefault().getLanguage(), data.getUserLanguage());
        data.setUserLanguage("pt_BR");
        assertEquals("pt_BR", data.getUserLanguage());
        // Ping results are kept per host. An unknown host gives "" rather than null.
        data.setPingValue("10.0.0.9", "{\"loss\":\"0\"}");
        assertEquals("{\"loss\":\"0\"}", data.getPingValue("10.0.0.9"));
        assertTrue(data.getPingHosts().contains("10.0.0.9"));
        assertEquals("", data.getPingValue("unknown"));
    }

    /** The init reply's hosts, port, topic and URLs land in both chat clients. */
    @Test
    public void initReplySetsTheClients() {
        startHost(null);
        // Every value here comes from the backend's init reply handled during startHost.
        assertEquals("127.0.0.1", NetMQTT.getIP());
        assertEquals(1883, NetMQTT.getPort());
        assertEquals("https://cs30.net/elva/api/faqs", NetMQTT.getFaqDataUrl());
        assertEquals("https://cs30.net/elva/api/faqs1", ABKCPMqtt.getFaqYYDataUrl());
        assertEquals("cs30.net", ABKCPMqtt.getApiDomain());
        assertEquals("https://cs30.net/FileService/api/upload", ABKCPMqtt.getUploadUrl());
        // Example: uid "player-1" and app "demo-app" give "elva_demo-app/demo-app/player-1".
        assertEquals("elva_demo-app/demo-app/player-1", new TopicInfo("player-1", "demo-app").getClientNormalTopic());
        assertEquals(500, ElvaData.getChatLength());
    }

    /** A reply reaches only a pending command of its name, once. */
    @Test
    public void repliesReachOnlyTheirPendingCommandOnce() throws Exception {
        ChatMainActivity chat = openBotChat();
        // A comment reply that no rating asked for must not show.
        backend.broker().push(HostActivity.USER_ID, "comment", new JSONObject().put("feedback", "Unasked feedback").toString());
        send(chat, "My payment did not arrive");
        waitForText(chat, "Purchases can take up to 30 minutes");
        // The rating sends a comment command. The backend answers contents "1" with "Glad it
        // helped!".
        clickText(chat.msgListView, "Good");
        waitForText(chat, "Glad it helped!");
        // Pushed after the one pending comment was answered, so it must be dropped too.
        backend.broker().push(HostActivity.USER_ID, "comment", new JSONObject().put("feedback", "Repeated feedback").toString());
        send(chat, "How do I ask for a refund?");
        // Waiting for a later bot answer gives the earlier pushes time to arrive before the text
        // is checked.
        waitForText(chat, "Refunds are handled by the store you paid in. Open your order history");
        String shown = texts(chat.getWindow().getDecorView());
        assertFalse(shown.contains("Unasked feedback"));
        assertFalse(shown.contains("Repeated feedback"));
    }

    /** On TCP a reply with an errorCode is dropped; EE0000EE also ends the session. */
    @Test
    public void errorCodeRepliesAreDroppedAndEE0000EELogsOut() throws Exception {
        // Set before the chat opens, so every KCP publish is answered with errorCode E1. The test
        // then waits until E_type is empty.
        backend.broker().kcpErrorCode = "E1";
        ChatMainActivity chat = openBotChat();
        waitFor("the TCP session", () -> NetMQTT.getInstance().getE_type().isEmpty());
        backend.broker().kcpErrorCode = null;
        // Invokes the conversation click handler directly, with no view.
        chat.onConversationShowClick(null);
        backend.broker().push(HostActivity.USER_ID, "pushChat", new JSONObject().put("msg", "not shown").put("errorCode", "E2").toString());
        backend.broker().push(HostActivity.USER_ID, "pushChat", new JSONObject().put("msg", "shown").put("nickname", "Anna").toString());
        // "shown" also matches "not shown", so the assertFalse below is what proves the error
        // reply was dropped.
        waitForText(chat, "shown");
        assertFalse(texts(chat.getWindow().getDecorView()).contains("not shown"));
        assertTrue(NetMQTT.getInstance().getE_type().isEmpty());

        // A bare EE0000EE must end the session, which sets E_type to "disconnect".
        backend.broker().push(HostActivity.USER_ID, "pushChat", new JSONObject().put("errorCode", "EE0000EE").toString());
        waitFor("the logout", () -> NetMQTT.getInstance().getE_type().equals("disconnect"));
        send(chat, "hello?");
        // After logout, sending gives the break_off_remind toast.
        assertEquals(chat.getString(R.string.break_off_remind), ShadowToast.getTextOfLatestToast());
    }

    /** A closed chat screen leaves the registry, so later replies are dropped. */
    @Test
    public void closedChatLeavesTheRegistry() {
        ChatMainActivity chat = openBotChat();
        assertEquals(chat, ChatServiceActivity.getChatActivity());
        // Runs the base teardown directly. It runs again after the test through @After.
        closeScreens();
        assertNull(ChatServiceActivity.getChatActivity());
    }
}
