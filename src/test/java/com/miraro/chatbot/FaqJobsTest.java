/*
 * Drives the SDK's FAQ screens end to end under Robolectric. Each test starts the host activity
 * and calls one static ELvaChatServiceSdk entry point. It then takes the screen that call launched
 * with nextScreen and checks that screen's views, the text loaded into its WebView and the backend
 * requests it produced. Most tests first wait in hostWithFaqs until both section stores hold data,
 * because the list, section and single-FAQ screens read from those stores. Tests that change
 * static SDK state, such as the user name or the forum addresses, put the old value back so later
 * tests see the usual setup.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.manager.LocalNotificationManager;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.view.RecyclerViewAdapter;
import com.miraro.example.HostActivity;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The FAQ side: the help center, the FAQ list and its search, sections, single FAQs and their
 * rating, the web pages, and local notifications.
 */
public class FaqJobsTest extends SdkTestBase {

    /** Starts the host and waits until the FAQ data is stored. */
    private HostActivity hostWithFaqs() {
        // The stores are filled after startHost returns, which is why the next line polls before
        // any screen is opened.
        HostActivity host = startHost(null);
        // Both stores must be non-empty. The help center tabs and the FAQ list read from different
        // stores, and a new instance is made on each poll so every check reads what is stored at
        // that moment.
        waitFor("FAQ data", () -> !new ElvaDbData().getAllSection().isEmpty() && !new ElvaYYDbData().getAllSection().isEmpty());
        return host;
    }

    /**
     * Looks up the FAQ WebView by its resource name and returns the text the WebView overload
     * reports for it, so assertions can match page content or a loaded URL as a plain string.
     */
    private static String page(WebViewActivity screen) {
        return page((WebView) view(screen, "ab__faq_web_main"));
    }

    /** One tab per operations section plus help; an index past the end opens help. */
    @Test
    public void helpCenterShowsSectionTabsAndCards() {
        HostActivity host = hostWithFaqs();
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("showVIPChatFlag", true);
        // The last argument, 9, is the tab index to open. With only three tabs it is out of range,
        // so the screen falls back to the help tab, which the selected position 2 confirms below.
        ELvaChatServiceSdk.showElvaOP(HostActivity.USER_NAME, HostActivity.USER_ID, HostActivity.SERVER_ID, "1", config, 9);
        OPActivity op = nextScreen(host, OPActivity.class);
        TabLayout tabs = view(op, "elva_tabs");
        // Two section tabs from the stored data plus the help tab make three, with News first and
        // Help last.
        assertEquals(3, tabs.getTabCount());
        assertEquals("News", tabs.getTabAt(0).getText().toString());
        assertEquals("Help", tabs.getTabAt(2).getText().toString());
        assertEquals(2, tabs.getSelectedTabPosition());

        // Selecting the first tab loads its cards. Clicking a card's title then opens a
        // WebViewActivity with that card's content.
        tabs.getTabAt(0).select();
        waitForText(op, "Winter event starts");
        assertTrue(clickText(op.getWindow().getDecorView(), "Winter event starts"));
        WebViewActivity faq = nextScreen(op, WebViewActivity.class);
        waitFor("the card's page", () -> page(faq).contains("The winter event runs for two weeks"));

        // A card without a picture, bound to a row that showed one, shows none.
        RecyclerViewAdapter cards = new RecyclerViewAdapter(op, "N1", null);
        // The adapter is built directly over N1 so row recycling can be checked without the tab's
        // own list. A bare FrameLayout is enough as the parent for inflation.
        RecyclerViewAdapter.ViewHolder row = cards.onCreateViewHolder(new FrameLayout(op), 0);
        cards.onBindViewHolder(row, 0);
        ImageView picture = row.itemView.findViewById(R.id.elva_card_img);
        // Forcing a red drawable makes the check clear-cut: if binding position 2 left the image
        // alone, the drawable would still be non-null.
        picture.setImageDrawable(new ColorDrawable(Color.RED));
        // Position 2 has no picture, so binding the reused row must clear the image it already
        // holds.
        cards.onBindViewHolder(row, 2);
        assertNull(picture.getDrawable());
    }

    /** Drill down, rate an FAQ, search, and contact support after "No". */
    @Test
    public void faqListDrillDownRatingSearchAndContact() {
        HostActivity host = hostWithFaqs();
        ELvaChatServiceSdk.showFAQList(HostActivity.USER_NAME, HostActivity.USER_ID);
        FAQActivity faqs = nextScreen(host, FAQActivity.class);
        ListView list = view(faqs, "ab__faq_list");
        // Top-level sections show first. Clicking Account opens its subsections, and clicking
        // Login lists its FAQs.
        waitForText(faqs, "Payment");
        clickText(list, "Account");
        waitForText(faqs, "Profile");
        clickText(list, "Login");
        waitForText(faqs, "How do I change my password?");
        clickText(list, "How do I recover my account?");
        WebViewActivity page = nextScreen(faqs, WebViewActivity.class);
        waitFor("the FAQ body", () -> page(page).contains("Recover account"));

        // A helpful vote replaces the footer text with the toast string and posts a point record
        // for FAQ 1001. The two type fields are checked exactly as sent.
        view(page, "ab__faq_helpful_button").performClick();
        assertEquals(page.getString(R.string.mark_helpful_toast),
                ((TextView) view(page, "ab__faq_question_footer_message")).getText().toString());
        supportbackend.SupportBackend.Request log = waitForRequest("/elva/api/point");
        assertEquals("1001", log.fields.get("id"));
        assertEquals("4", log.fields.get("type1"));
        assertEquals("5", log.fields.get("type2"));
        // The store keeps 1 for a helpful vote. RulesTest shows -1 after an unhelpful one.
        waitFor("the stored rating", () -> new ElvaDbData().getFaq("1001").getIsHelpFull() == 1);

        // Search runs on the list screen that is still under the page. onSearchClick is called
        // directly with a null view.
        EditText search = view(faqs, "et_faq_search");
        search.setText("zzzz");
        faqs.onSearchClick(null);
        // A term that matches nothing must empty the adapter rather than leave the previous rows
        // in place.
        waitFor("an empty search result", () -> list.getAdapter().getCount() == 0);
        search.setText("refund");
        faqs.onSearchClick(null);
        waitForText(faqs, "How do I ask for a refund?");

        clickText(list, "How do I ask for a refund?");
        WebViewActivity refund = nextScreen(faqs, WebViewActivity.class);
        TextView contact = view(refund, "tv_faq_conversation");
        // The contact link stays hidden until the reader says the FAQ did not help.
        assertEquals(View.GONE, contact.getVisibility());
        view(refund, "ab__faq_unhelpful_button").performClick();
        assertEquals(View.VISIBLE, contact.getVisibility());
        // The click starts ChatMainActivity and carries the user id that was passed to
        // showFAQList.
        contact.performClick();
        Intent chat = shadowOf(refund).getNextStartedActivity();
        assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(HostActivity.USER_ID, chat.getStringExtra("userId"));
    }

    /** A stored section lists its FAQs; an unknown one opens the section's web page. */
    @Test
    public void faqSectionLocalOrWeb() {
        HostActivity host = hostWithFaqs();
        // Section 200 is in the store, so only its FAQs are listed and the top-level Account
        // section is not.
        ELvaChatServiceSdk.showFAQSection("200");
        FAQActivity section = nextScreen(host, FAQActivity.class);
        waitForText(section, "How do I ask for a refund?");
        assertFalse(texts(section.getWindow().getDecorView()).contains("Account"));

        // An id with no stored section still opens FAQActivity first. That screen then opens a
        // WebViewActivity whose URL has type=2 and the section id.
        ELvaChatServiceSdk.showFAQSection("999");
        FAQActivity missing = nextScreen(host, FAQActivity.class);
        WebViewActivity web = nextScreen(missing, WebViewActivity.class);
        assertTrue(page(web), page(web).contains("https://cs30.net/elva/mFAQ/show.aspx?type=2&l=en&appid=demo-app&sectionid=999"));
    }

    /** A stored FAQ shows its body; an unknown one opens its web page. */
    @Test
    public void singleFaqLocalOrWeb() {
        HostActivity host = hostWithFaqs();
        // p2002 is found by its publish id, so the stored body is shown and a GetUSIState request
        // is sent carrying that id.
        ELvaChatServiceSdk.showSingleFAQ("p2002");
        WebViewActivity local = nextScreen(host, WebViewActivity.class);
        waitFor("the FAQ body", () -> page(local).contains("Refunds are handled by the store"));
        assertEquals("p2002", waitForRequest("/elva/api/GetUSIState").fields.get("id"));

        // An id that is not stored opens the web page instead, with type=3 and faqid set to the id
        // as given.
        ELvaChatServiceSdk.showSingleFAQ("nope");
        WebViewActivity web = nextScreen(host, WebViewActivity.class);
        assertTrue(page(web).contains("show.aspx?type=3&l=en&appid=demo-app&faqid=nope"));
    }

    /** Any URL, the VIP chat and the community open in the web views. */
    @Test
    public void webPagesOpenWithTheirUrls() {
        // No FAQ wait is needed here because none of these screens reads the stores.
        HostActivity host = startHost(null);
        ELvaChatServiceSdk.showURL("https://aihelp.net/forum/");
        // showURL loads the address unchanged, so the page text is exactly that address.
        assertEquals("page https://aihelp.net/forum/\n", page(nextScreen(host, WebViewActivity.class)));

        ELvaChatServiceSdk.setUserId(HostActivity.USER_ID);
        // The ampersand and space check URL encoding: & becomes %26, a space becomes %20, and the
        // comma in the tags becomes %2C.
        ELvaChatServiceSdk.setUserName("Alex & Co");
        ELvaChatServiceSdk.showVIPChat("web-app", "vip,big spender");
        String vip = page(nextScreen(host, WebViewActivity.class));
        // The usual name is restored before the asserts, so a failed check cannot leave it
        // changed.
        ELvaChatServiceSdk.setUserName(HostActivity.USER_NAME);
        assertTrue(vip, vip.contains("https://aihelp.net/elva/IM/elvaM.aspx?k=web-app&ssid=player-1&"));
        assertTrue(vip, vip.contains("&username=Alex%20%26%20Co&") && vip.endsWith("&tags=vip%2Cbig%20spender\n"));

        // The community page encodes its query form-style, so the space in Alex B becomes + rather
        // than the %20 of the VIP link.
        ELvaChatServiceSdk.showQACommunity("player-1", "Alex B");
        QAWebActivity qa = nextScreen(host, QAWebActivity.class);
        String forum = page((WebView) view(qa, "ab__webview_main"));
        assertTrue(forum, forum.startsWith("page https://aihelp.net/forum/?") && forum.contains("nickname=Alex+B"));

        // Without a forum address from init, the default one opens.
        String forumUrl = ABKCPMqtt.getForumUrl();
        String tcpForumUrl = NetMQTT.getForumUrl();
        ABKCPMqtt.setForumUrl("");
        NetMQTT.setForumUrl("");
        try {
            ELvaChatServiceSdk.showQACommunity("player-1", "Alex B");
            String fallback = page((WebView) view(nextScreen(host, QAWebActivity.class), "ab__webview_main"));
            assertTrue(fallback, fallback.startsWith("page https://support.example/forum/?"));
        } finally {
            ABKCPMqtt.setForumUrl(forumUrl);
            NetMQTT.setForumUrl(tcpForumUrl);
        }
    }

    /** A scheduled notification shows its text, but only while the app is in the background. */
    @Test
    public void localNotificationIsScheduledShownAndCancelled() {
        startHost(null);
        Context app = RuntimeEnvironment.getApplication();
        // The last argument, 7, is the id later used to look up the notification and to cancel it.
        LocalNotificationManager.scheduleNotification(2, "Your energy is full\nCome back", 7);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must be set for a moment after now.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        android.app.ActivityManager am = (android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadowed ActivityManager is given one foreground process named after the app, so the
        // receiver sees the app as being in front.
        android.app.ActivityManager.RunningAppProcessInfo front = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        front.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(java.util.Collections.singletonList(front));
        // The receiver is called by hand with the intent stored in the alarm's PendingIntent,
        // instead of waiting for the alarm to fire.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new NotificationReceiver().onReceive(app, fired);
        // While the app is in front, nothing is posted under id 7.
        assertEquals(null, shadowOf(nm).getNotification(7));

        // An empty process list means the app is no longer in front, so the same intent now posts
        // the notification.
        shadowOf(am).setProcesses(new java.util.ArrayList<>());
        new NotificationReceiver().onReceive(app, fired);
        Notification shown = shadowOf(nm).getNotification(7);
        // The text may sit in the big-text style or in EXTRA_TEXT depending on how the
        // notification was built. Either way the newline must survive.
        assertEquals("Your energy is full\nCome back", shadowOf(shown).getBigText() == null
                ? String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)) : String.valueOf(shadowOf(shown).getBigText()));

        // Unscheduling by id also removes the notification already shown.
        LocalNotificationManager.unscheduleNotification(7);
        assertEquals(null, shadowOf(nm).getNotification(7));
    }
}
