/*
 * Drives the bot chat end to end on Robolectric against the backend inherited from SdkTestBase.
 * Each test opens a chat, works its views or calls its methods, then waits for the expected text
 * in the message list. It also waits for requests the backend records under names such as
 * mqtt/chat.send. Assertions read a request's fields, so they check what the client sent, not only
 * that something was sent. Replies arrive on other threads, which is why the checks poll with
 * waitFor instead of asserting at once.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.example.HostActivity;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The bot chat: opening it, typing, the local bot, suggestions, quick replies, links and ratings.
 */
public class ChatJobsTest extends SdkTestBase {



    /** The local bot answers what it knows and hands the rest to the server. */
    @Test
    public void botChatAnswersLocallyAndThroughTheServer() {
        ChatMainActivity chat = openBotChat();
        TextView title = view(chat, "ab__main_title");
        // The title must be the host app's own label.
        assertEquals(chat.getApplicationInfo().loadLabel(chat.getPackageManager()).toString(), title.getText().toString());
        // The first login goes over KCP.
        assertEquals("kcp", waitForRequest("mqtt/login").fields.get("transport"));

        send(chat, "I forgot my password");
        waitForText(chat, "Reset your password under Settings");
        waitForText(chat, "Still locked out");
        // The absence of any chat.send shows that the local bot answered without the server.
        assertTrue(backend.requests("mqtt/chat.send").isEmpty());

        send(chat, "How do I recover my account?");
        waitForText(chat, "Open Settings, tap Recover account");
        // isAIBot "true" marks a question the local bot passed on to the server.
        assertEquals("true", waitForRequest("mqtt/chat.send").fields.get("isAIBot"));
        // The input is emptied once the message is sent.
        assertEquals("", ((EditText) view(chat, "ab__input_edit")).getText().toString());
    }

    /**
     * With the server bot (no local bot for French): the user's bubble, then the answer;
     * empty or too long text keeps send off; a lost connection keeps the text.
     */
    @Test
    public void serverBotSendAndItsChecks() {
        // The language is set before the host starts, so the SDK comes up in French, which has no
        // local bot, as the isLocalGetData check confirms.
        ELvaChatServiceSdk.setSDKLanguage("fr");
        HostActivity host = startHost(null);
        // Waits for the stored sections before the chat is opened.
        waitFor("the FAQ data and its welcome", () -> !new ElvaDbData().getAllSection().isEmpty());
        ELvaChatServiceSdk.showElva(HostActivity.USER_NAME, HostActivity.USER_ID, HostActivity.SERVER_ID, "1");
        ChatMainActivity chat = nextScreen(host, ChatMainActivity.class);
        waitForText(chat, "support bot");
        assertFalse(AIBotManager.isLocalGetData);
        send(chat, "How do I ask for a refund?");
        waitForText(chat, "Refunds are handled by the store");
        // With the server bot, the same flag is "false".
        assertEquals("false", waitForRequest("mqtt/chat.send").fields.get("isAIBot"));

        EditText input = view(chat, "ab__input_edit");
        ImageButton send = view(chat, "ab__input_send_btn");
        // Whitespace alone counts as empty.
        input.setText("   ");
        assertFalse(send.isEnabled());
        // new char[501] filled with '\0' becomes 501 'a's, one over what enables the button.
        input.setText(new String(new char[501]).replace('\0', 'a'));
        assertFalse(send.isEnabled());
        input.setText("hello");
        assertTrue(send.isEnabled());

        // Logging out first makes the send fail as it would on a lost connection: a toast appears
        // and the typed text stays in place.
        ABKCPMqtt.getInstance().logout();
        send.performClick();
        assertEquals(chat.getString(R.string.break_off_remind), ShadowToast.getTextOfLatestToast());
        assertEquals("hello", input.getText().toString());
    }

    /** Typing shows up to three stored FAQ titles; a tap fills the input without sending. */
    @Test
    public void typingSuggestsFaqTitles() {
        ChatMainActivity chat = openBotChat();
        waitFor("FAQ data", () -> !backend.requests("/elva/api/faqs2").isEmpty());
        ListView suggestions = view(chat, "lv_alert_faq");
        EditText input = view(chat, "ab__input_edit");
        // The text is set again on every poll, because suggestions appear only once the FAQ data
        // has been stored.
        waitFor("suggestions", () -> {
            input.setText("passw");
            return suggestions.getVisibility() == View.VISIBLE;
        });
        // Only one stored title contains "passw".
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(null, 0, 0);
        assertEquals("How do I change my password?", input.getText().toString());
        assertEquals(View.GONE, suggestions.getVisibility());

        // Text that matches no title hides the list at once.
        input.setText("zzzz");
        assertEquals(View.GONE, suggestions.getVisibility());
    }

    /** In a long chat, the list shows the newest message. */
    @Test
    public void longChatShowsTheNewestMessage() {
        ChatMainActivity chat = openBotChat();
        // Each reply is fed straight into the chat as a server message stamped with the current
        // time.
        for (int i = 0; i < 140; i++) {
            HashMap<String, String> reply = new HashMap<String, String>();
            reply.put("timeStamp", Long.toString(System.currentTimeMillis()));
            reply.put("msg", "line " + i);
            chat.refreshMsgListFromServr(reply, null);
        }
        // 141 rows are the 140 replies plus the row already there, and last visible index 140 is
        // the last of them.
        waitFor("the newest message in view", () -> chat.msgListView.getCount() == 141
                && chat.msgListView.getLastVisiblePosition() == 140);
    }

    /** A quick reply is sent as the user's message; an FAQ link opens its page. */
    @Test
    public void quickRepliesAndFaqLinks() {
        ChatMainActivity chat = openBotChat();
        // A quick reply is answered like a typed message, here by the local bot.
        clickText(chat.msgListView, "Password");
        waitForText(chat, "Reset your password under Settings");

        // An FAQ title shown in the chat opens that FAQ's page.
        clickText(chat.msgListView, "How do I change my password?");
        WebViewActivity page = nextScreen(chat, WebViewActivity.class);
        waitForText(page, "Change password");
    }

    /**
     * Rating a server answer hides the buttons and shows the server's feedback;
     * the answer's community link opens the best answers for the question.
     */
    @Test
    public void ratingAnAnswerShowsFeedback() {
        ChatMainActivity chat = openBotChat();
        send(chat, "My payment did not arrive");
        waitForText(chat, "Purchases can take up to 30 minutes");
        clickText(chat.msgListView, "Good");
        // Good is sent as contents "1".
        assertEquals("1", waitForRequest("mqtt/comment").fields.get("contents"));
        waitForText(chat, "Glad it helped!");
        // After rating, the last row no longer contains a Good button.
        assertTrue(findText(rows(chat.msgListView).get(rows(chat.msgListView).size() - 1), "Good") == null);

        clickText(chat.msgListView, "Ask the community");
        QAWebActivity qa = nextScreen(chat, QAWebActivity.class);
        String page = page((android.webkit.WebView) view(qa, "ab__webview_main"));
        // The community page address must carry the question form-encoded, with spaces as plus
        // signs.
        assertTrue(page, page.startsWith("page https://aihelp.net/forum/home/index/bestlist/?")
                && page.contains("keywords=My+payment+did+not+arrive"));
    }

    /** A KCP reply with an errorCode moves the chat to TCP, where it goes on. */
    @Test
    public void kcpErrorCodeMovesTheChatToTcp() throws Exception {
        // The broker answers KCP with an error code from here on, which must move the client to
        // TCP.
        backend.broker().kcpErrorCode = "E1001";
        ChatMainActivity chat = openBotChat();
        waitFor("a TCP login", () -> backend.requests("mqtt/login").stream().anyMatch(r -> "tcp".equals(r.fields.get("transport"))));
        // The very first login still went over KCP.
        assertEquals("kcp", backend.requests("mqtt/login").get(0).fields.get("transport"));
        send(chat, "How do I change my nickname?");
        waitForText(chat, "Tap your avatar and choose Edit nickname");
        assertEquals("tcp", waitForRequest("mqtt/chat.send").fields.get("transport"));

        // The TCP session drops and the client retries on its own; a new connect replaces it.
        backend.broker().dropLogins = true;
        backend.broker().dropTcp();
        // While logins are refused, the client's own retries are recorded as dropped connects.
        waitFor("two turned-away retries", () -> backend.requests("mqtt/connect (dropped)").size() >= 2);
        backend.broker().dropLogins = false;
        // connect(false) is the explicit reconnect that is expected to replace the dropped
        // session.
        NetMQTT.getInstance().connect(false);
        waitFor("the new session", () -> backend.broker().tcpSessions(HostActivity.USER_ID) == 1);
        // The pause gives any late retry time to run, so the second count proves it added no
        // second session.
        Thread.sleep(3000);
        assertEquals(1, backend.broker().tcpSessions(HostActivity.USER_ID));
    }
}
