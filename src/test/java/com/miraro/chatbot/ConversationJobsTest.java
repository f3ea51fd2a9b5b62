/*
 * Covers the agent side of the chat on Robolectric. openConversation reaches it from the bot
 * through the contact button, and agent(...) plays the agent's side. Shadows control activity
 * results, permissions, dialogs, the package manager and the network state that these flows depend
 * on. Each test checks the screen, through message rows, dialogs and toasts, and also the fields
 * of requests the backend recorded. Work posted to the main looper or done on other threads is
 * handled by waiting or by idling the looper explicitly.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.example.HostActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The conversation with an agent and what hangs on it: forms, pictures, the rating, the store
 * review, rewards, leaving and losing the network.
 */
public class ConversationJobsTest extends SdkTestBase {



    /** Opens the agent conversation from the bot through the contact button. */
    private ChatMainActivity openConversation() {
        ChatMainActivity chat = openBotChat();
        TextView contact = view(chat, "ab__btn_conversation");
        // The contact button appears only after the bot chat has loaded, so the test waits for it
        // before clicking.
        waitFor("the contact button", () -> contact.getVisibility() == View.VISIBLE);
        contact.performClick();
        // getisShowConversation confirms that the screen switched to the agent conversation.
        assertTrue(chat.getisShowConversation());
        return chat;
    }

    /** A form offered by the bot opens, and what it sends back shows as the user's message. */
    @Test
    public void botFormOpensAndItsResultShowsInTheChat() throws Exception {
        ChatMainActivity chat = openBotChat();
        // The form link depends on the FAQ data being loaded.
        waitFor("form data", () -> !backend.requests("/elva/api/faqs2").isEmpty());
        send(chat, "refund");
        waitForText(chat, "Refunds are handled by the store");
        clickText(chat.msgListView, "Open a ticket");
        WebViewActivity form = nextScreen(chat, WebViewActivity.class);
        WebView web = view(form, "ab__faq_web_main");
        // The form page must open with the form and app ids in its address.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://cs30.net/questionnaire/#/?formId=9001&appId=demo-app"));
        String submitted = "https://cs30.net/questionnaire/?uid=player-1&source=aihelp&robotresult=The%20game%20crashes";
        // Handing the client the submitted address, as the page would on submit, makes the robot
        // result show as the user's message, with %20 decoded to spaces.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitted);
        waitForText(chat, "The game crashes");
        new java.net.URL(submitted).openStream().close();
        // The form result must stay in view after switching to the agent conversation.
        chat.onConversationShowClick(null);
        waitForText(chat, "The game crashes");
    }

    /** Messages to the agent are answered by pushes; a reward is then offered. */
    @Test
    public void agentConversationAndReward() {
        ChatMainActivity chat = openConversation();
        send(chat, "Where is my gift?");
        // The user's text goes to the agent channel as the msg field.
        assertEquals("Where is my gift?", waitForRequest("mqtt/conversation.send").fields.get("msg"));
        agent("say", "uid", HostActivity.USER_ID, "msg", "It is on its way.");
        waitForText(chat, "It is on its way.");
        // The agent's reply also brings the name Anna into the chat.
        waitForText(chat, "Anna");

        View reward = view(chat, "iv_conversation_reward");
        // The reward icon is awaited after a further agent message.
        agent("say", "uid", HostActivity.USER_ID, "msg", "Anything else?");
        waitFor("the reward icon", () -> reward.getVisibility() == View.VISIBLE);
        reward.performClick();
        waitForRequest("mqtt/points.read.balance");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        TextView balance = popup.findViewById(R.id.ab__reward_balance);
        // The balance must be a number of at least two digits without a leading zero.
        waitFor("the balance", () -> balance.getText().toString().matches("[1-9][0-9]+"));
    }

    /** From the host, showConversation logs in to an agent and shows the queue notice. */
    @Test
    public void hostOpensTheAgentConversation() {
        ChatMainActivity chat = nextScreen(startHost("showConversation"), ChatMainActivity.class);
        waitForText(chat, "You are in the queue.");
        // A conversation opened from the host logs in with type "2".
        assertEquals("2", waitForRequest("mqtt/login").fields.get("type"));
        assertTrue(chat.getisShowConversation());
    }

    /** The agent closes, the user rates, the thanks and the store offer show. */
    @Test
    public void ratingTheConversationAndTheStoreReview() {
        // Nine stars are set, yet the bar shows 5, so the value is held to the five-star scale.
        ELvaChatServiceSdk.setEvaluateStar(9);
        ChatMainActivity chat = openConversation();
        agent("close", "uid", HostActivity.USER_ID);
        waitForText(chat, "How was your chat with us?");
        // The rating card is in the last row, and its parent row holds the stars and the submit
        // button.
        View card = findText(rows(chat.msgListView).get(rows(chat.msgListView).size() - 1), "How was your chat");
        View row = (View) card.getParent();
        RatingBar stars = row.findViewById(R.id.ratingBar1);
        assertEquals(5, (int) stars.getRating());
        row.findViewById(R.id.rl_btn_evaluation).performClick();
        // The star count submitted is the one shown on the bar.
        assertEquals("5", waitForRequest("mqtt/evaluation").fields.get("star"));
        waitForText(chat, "Thank you for rating us 5 stars.");
        waitForText(chat, "Enjoying the game? Rate us in the store.");

        View last = rows(chat.msgListView).get(rows(chat.msgListView).size() - 1);
        View store = last.findViewById(R.id.rl_btn_store_review);
        assertEquals(View.VISIBLE, store.getVisibility());
        store.performClick();
        // The store button starts a view of the store page for this app's package.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + chat.getPackageName()), opened.getData());

        ELvaChatServiceSdk.showStoreReview(chat);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no activity able to open an https address, showStoreReview starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A browser activity that handles https views is registered, so the next call has
        // somewhere to go.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(browser, web);
        ELvaChatServiceSdk.showStoreReview(chat);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Now the same store address is opened.
        assertEquals(opened.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    /**
     * A picked picture waits for the storage permission (a refusal that cannot be asked
     * again offers the settings), then is uploaded and sent as an image.
     */
    @Test
    public void pictureIsUploadedAndSent() throws Exception {
        ChatMainActivity chat = openConversation();
        // A small file in the cache directory is what the picker returns.
        File picture = new File(chat.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        out.close();
        view(chat, "ab__open_album").performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Returning the pick asks for the storage permission first, so nothing is uploaded yet.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertNotNull(shadowOf(chat).getLastRequestedPermission());
        assertTrue(backend.requests("/FileService/api/upload").isEmpty());
        // Answering request code 3 with a denial must bring up a dialog whose positive button
        // reads the settings string.
        chat.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(chat.getString(R.string.setting), ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same result is delivered again and now goes straight
        // to the upload.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitForRequest("/FileService/api/upload");
        String url = waitForRequest("mqtt/conversation.send").fields.get("msg");
        // imgFlag "1" marks the message as an image whose msg is the uploaded file's address.
        assertEquals("1", backend.requests("mqtt/conversation.send").get(0).fields.get("imgFlag"));
        // The address must be on the upload host, under its uploads path.
        assertTrue(url.startsWith("https://cdn.aihelp.net/Elva/uploads/"));
    }

    /** Leaving the bot chat tells the server what happened and closes the screen. */
    @Test
    public void leavingTheBotChatLogsOut() {
        ChatMainActivity chat = openBotChat();
        send(chat, "I forgot my password");
        waitForText(chat, "Reset your password");
        // The back arrow both finishes the screen and sends a logout.
        chat.onBackArrowClick(null);
        assertTrue(chat.isFinishing());
        // The logout for leaving the bot chat has type "1", and its msgs field carries the
        // conversation text.
        waitFor("the bot logout", () -> backend.requests("mqtt/logout").stream().anyMatch(r -> "1".equals(r.fields.get("type"))
                && r.fields.get("msgs").contains("I forgot my password")));
    }

    /** On close, the closing chat screen sends logout type 2 with the tags the bot gave. */
    @Test
    public void closingTheChatSendsTheBotsTags() {
        ChatMainActivity chat = openBotChat();
        send(chat, "refund");
        waitForText(chat, "Refunds are handled by the store");
        // Destroying the screen, rather than pressing back, gives logout type "2".
        destroy(chat);
        // The tags come from the bot's answer to "refund".
        waitFor("the logout with the tags", () -> backend.requests("mqtt/logout").stream().anyMatch(r -> "2".equals(r.fields.get("type"))
                && r.fields.get("tags").contains("billing") && r.fields.get("tags").contains("refund")));
    }

    /** A lost network ends the session, and its return logs in again. */
    @Test
    public void chatReconnectsWhenTheNetworkReturns() {
        ChatMainActivity chat = openBotChat();
        waitForRequest("mqtt/login");
        // Earlier requests are cleared, so the later wait sees only the new login.
        backend.clearRequests();
        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // The chat learns of the loss from an empty active network together with the connectivity
        // broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the lost connection", () -> ElvaServiceController.getInstance().isNotConnected());
        send(chat, "anyone there?");
        // A send while disconnected only shows the toast.
        assertEquals(chat.getString(R.string.break_off_remind), ShadowToast.getTextOfLatestToast());

        // The saved network is put back, or a connected Wi-Fi one is created when none was active.
        shadowOf(cm).setActiveNetworkInfo(connected != null ? connected
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForRequest("mqtt/login");
        send(chat, "anyone there?");
        // After the new login, the message reaches the server again.
        waitForRequest("mqtt/chat.send");
    }
}
