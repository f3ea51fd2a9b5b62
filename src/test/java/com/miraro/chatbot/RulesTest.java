/*
 * Checks the rules beneath the SDK's screens without starting the host. These are the local AIML
 * bot built from the bundled files, the XML-to-JSON converter, the ElvaDbData FAQ store, and the
 * list, text, resource and message helpers. Each test builds its inputs inline and calls the rule
 * directly. The few that need a Context build a bare Activity with Robolectric. Static fields
 * changed here are restored in finally blocks.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.command.VipChatResponse;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import syvarel.chatterbean.AliceBot;
import syvarel.chatterbean.json.JSONObject;
import syvarel.chatterbean.json.XML;
import syvarel.chatterbean.parser.AliceBotParser;

/**
 * The rules the jobs rest on: the local bot's matching and its XML, the FAQ store, and the
 * helpers that dedupe, order, split and join.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RulesTest {
    /**
     * A relative path, so it resolves against the directory the tests run from. bot() reads every
     * bot file from here.
     */
    private static final String DATA = "stubs/lib/data/";

    /**
     * Parses the context, splitters and substitutions files plus the English FAQ AIML for
     * demo-app. Each call opens new streams, so every test gets its own bot.
     */
    private static AliceBot bot() throws Exception {
        return new AliceBotParser("demo-app", "en").parse(new FileInputStream(DATA + "bot/context.xml"),
                new FileInputStream(DATA + "bot/splitters.xml"), new FileInputStream(DATA + "bot/substitutions.xml"),
                new InputStream[]{new FileInputStream(DATA + "aiml/en/faq.aiml")});
    }

    /**
     * A bot reply is XML whose msgs element converts to JSON text. The reply text is the msg field
     * inside it.
     */
    private static String msg(String xml) throws Exception {
        return new JSONObject(XML.toJSONObject(xml).optString("msgs")).optString("msg");
    }

    @Test
    public void botPrefersLiteralWordsAndNormalisesInput() throws Exception {
        AliceBot bot = bot();
        // DEFAULTWELCOMETEXT is the input that gets the welcome reply.
        assertTrue(msg(bot.respondXml("DEFAULTWELCOMETEXT")).startsWith("Hello!"));
        // The contraction, pwd and the trailing ! must all be normalised before matching for the
        // password reply to be chosen.
        assertTrue(msg(bot.respondXml("I can't remember my pwd!")).startsWith("Reset your password"));
        // A greeting sentence followed by Refund still gets the refund reply: the literal word
        // wins over the greeting.
        assertTrue(msg(bot.respondXml("Hello there. Refund")).startsWith("Refunds"));
        // When no pattern matches, the reply carries alicekm with type wildcard.
        JSONObject unknown = new JSONObject(XML.toJSONObject(bot.respondXml("what is the weather")).optString("msgs"));
        assertEquals("wildcard", new JSONObject(unknown.optString("alicekm")).optString("type"));
    }

    @Test
    public void xmlMapsListsValuesAndBadInput() throws Exception {
        // 007 stays a string so its leading zeros are kept, 12 becomes a Long, and the empty
        // element becomes "". The nested action elements become nested objects, not an array.
        org.json.JSONObject json = XML.toJSONObject("<msgs><msg>hi</msg><id>007</id><n>12</n><actions><action>"
                + "<action><name>A</name><reply>a</reply></action></action></actions><e/></msgs>");
        org.json.JSONObject msgs = json.getJSONObject("msgs");
        assertEquals("007", msgs.get("id"));
        assertEquals(12L, msgs.get("n"));
        assertEquals("", msgs.get("e"));
        assertEquals("A", msgs.getJSONObject("actions").getJSONObject("action").getJSONObject("action").get("name"));
        // Malformed XML yields an empty object instead of an exception.
        assertEquals(0, XML.toJSONObject("not <xml").length());
    }

    @Test
    public void faqStoreReplacesSearchesAndNestsSections() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ElvaDbData works through the activity held by ChatServiceActivity, so one is registered
        // first.
        ChatServiceActivity.setActivity(activity);
        ElvaDbData store = new ElvaDbData();
        // An empty array saves nothing and returns false.
        assertFalse(store.saveAllData(new JSONArray()));
        store.saveAllData(new JSONArray("[{sectionId:'old',title:'Old',faqs:[{faqId:'9',title:'Gone'}]}]"));
        // Each save replaces everything, so FAQ 9 from the first save is gone after this one.
        assertTrue(store.saveAllData(new JSONArray("[{sectionId:'1',title:'Top',children:[{sectionId:'2',title:'Sub',"
                + "faqs:[{faqId:'5',publishId:'p5',title:'Reset PIN',body:'Use the <b>code</b>'}]}]}]")));
        List<Section> top = store.getAllSection();
        assertEquals(1, top.size());
        // getAllSection returns only the top level, and a section with children is flagged as a
        // parent.
        assertTrue(top.get(0).getIsParentSection());
        assertEquals("Sub", store.getAllSubSections("1").get(0).getTitle());
        assertEquals(null, store.getFaq("9"));
        assertEquals("5", store.getFaqByPublishId("p5").getFaqId());
        // Title search ignores case and does not look at the body, so code finds nothing. Content
        // search finds code in the body even when written CODE.
        assertEquals(1, store.getSearchFaqByMsg("pin").size());
        assertEquals(0, store.getSearchFaqByMsg("code").size());
        assertEquals(1, store.getSearchFaqContentByMsg("CODE").size());
        // An unhelpful vote is stored as -1. The vote survives a later save that replaces FAQ 5.
        store.setIsHelpFull("5", false);
        assertEquals(-1, store.getFaq("5").getIsHelpFull());
        store.saveAllData(new JSONArray("[{sectionId:'1',title:'Top',faqs:[{faqId:'5',title:'Reset PIN'}]}]"));
        assertEquals(-1, store.getFaq("5").getIsHelpFull());
    }

    private static Faq faq(String id, String time) {
        // Only the id and the last-update time vary; the other fields are fixed, with the id used
        // again in the title.
        return new Faq(0, id, "s", "t" + id, "", "", time, 0);
    }

    @Test
    public void faqListsAreDedupedOrderedAndCut() {
        List<Faq> list = Arrays.asList(faq("1", "5"), faq("2", ""), faq("1", "9"), faq("3", "7"), faq("4", "1"));
        // Id 1 appears twice. removeDuplicate keeps the first, with time 5, and drops the later
        // one with time 9.
        List<Faq> unique = CommonUtils.removeDuplicate(list);
        assertEquals(4, unique.size());
        assertEquals("5", unique.get(0).getLastUpdateTime());
        // Sorted by time, newest first: 7, 5, 1, then the empty time last, giving ids 3, 1, 4, 2.
        List<Faq> ordered = CommonUtils.byTimesOrderList(unique);
        assertEquals(Arrays.asList("3", "1", "4", "2"), Arrays.asList(ordered.get(0).getFaqId(), ordered.get(1).getFaqId(),
                ordered.get(2).getFaqId(), ordered.get(3).getFaqId()));
        // showTopThreeInfo keeps the first three of the four.
        assertEquals(3, CommonUtils.showTopThreeInfo(ordered).size());
    }

    @Test
    public void textHelpers() {
        // The digest is 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.md5("abc"));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("appid", "a");
        params.put("uid", null);
        // Pairs are appended as key=value joined by & in map order, and a null value is written as
        // the text null.
        assertEquals("https://f/?appid=a&uid=null", CommonUtils.addString("https://f/?", params));
        // The match ignores case and is coloured only in the link text. The pin inside the href is
        // left alone.
        assertEquals("<a href=\"x/pin\"><span style=\"color:#2960d9\">PIN</span></a>",
                CommonUtils.matcheratchSearchWebText("<a href=\"x/pin\">PIN</a>", "pin"));
        // EN_gb drops its region and becomes en, while zh_TW keeps it as zh-tw.
        assertEquals("en", ABMobileUtil.getLanguageAlias("EN_gb"));
        assertEquals("zh-tw", ABMobileUtil.getLanguageAlias("zh_TW"));
        // The hyphenated tag yields a locale whose country is SA.
        assertEquals("SA", ABMobileUtil.getDefaultForLocalLanguage("ar-SA").getCountry());
    }

    @Test
    public void messagesSplitIntoTextAndPictures() {
        // The image URL, whose .PNG extension is matched in any case, becomes its own row flagged
        // imgFlag 1, between the text rows see and ok. Every row carries the timestamp 5 as a
        // string.
        List<Map<String, String>> rows = VipChatResponse.getVipChatImageList("see https://a.b/c.PNG ok", 5);
        assertEquals(3, rows.size());
        assertEquals("see", rows.get(0).get("msg"));
        assertEquals("1", rows.get(1).get("imgFlag"));
        assertEquals("5", rows.get(2).get("timeStamp"));
        // A .html address is not treated as an image.
        assertFalse(VipChatResponse.isImageUrl("https://a.b/page.html"));
    }

    @Test
    public void logoutCommentTypeJoinsWhatHappened() {
        ArrayList<ChatMsg> msgs = new ArrayList<ChatMsg>();
        // With no messages the result is 0.
        assertEquals("0", ABLogoutCommentTypeUtil.getLogoutCommentType(msgs));
        ChatMsg rated = new ChatMsg();
        rated.setCommentStatus(3);
        msgs.add(rated);
        // The url-click marker is static. Set to 7, it comes first, followed by the rated
        // message's comment status 3, joined by a comma.
        ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
        try {
            assertEquals("7,3", ABLogoutCommentTypeUtil.getLogoutCommentType(msgs));
        } finally {
            ABLogoutCommentTypeUtil.logoutCommentType_url_click = "0";
        }
    }

    @Test
    public void failedRequestsGiveAnEmptyReply() {
        // This request cannot succeed, and the failure leaves an empty string as the response.
        HttpURLData data = new HttpURLData("https://127.0.0.1:9/elva/api/init");
        data.sendPostHttpRequest(new LinkedHashMap<String, String>());
        assertEquals("", data.getResponseData());
    }

    @Test
    public void replyListsStopAtTheFirstItemThatIsNoObject() throws Exception {
        // getJsonArray takes objects only up to the first item that is not an object. The string x
        // stops it, so c is never reached and the result has 2 items.
        ResponseData data = new ResponseData(new org.json.JSONObject("{msgs:[{msg:'a'},{msg:'b'},'x',{msg:'c'}]}"));
        assertEquals(2, data.getJsonArray("msgs").size());
        // A missing key gives an empty list from getJsonArray and null from getUtfString.
        assertEquals(0, data.getJsonArray("none").size());
        assertEquals(null, data.getUtfString("none"));
    }

    @Test
    public void resourcesResolveByName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getId resolves a type and a name to the same ids as R, and an unknown drawable name
        // gives 0.
        assertEquals(R.layout.ab__main_message, ResUtils.getId(activity, "layout", "ab__main_message"));
        assertEquals(R.id.ab__input_edit, ResUtils.getId(activity, "id", "ab__input_edit"));
        assertEquals("Contact Us", activity.getString(ResUtils.getId(activity, "string", "goto_Elva")));
        assertEquals(0, ResUtils.getId(activity, "drawable", "app_icon"));
    }

    @Test
    public void chatAdapterPicksTheRowForEachDirection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ChatMsg> msgs = new ArrayList<ChatMsg>();
        // Direct values 0, 1, 10 and 5 each choose a different row layout, and each layout is
        // recognised by a view id only it has.
        for (int direct : new int[]{0, 1, 10, 5}) {
            ChatMsg msg = new ChatMsg();
            msg.setDirect(direct);
            msg.setName("Bot");
            msg.setContents("text " + direct);
            msgs.add(msg);
        }
        ChatBotMsgListNewAdapter adapter = new ChatBotMsgListNewAdapter(activity, msgs);
        android.widget.ListView list = new android.widget.ListView(activity);
        int[] expected = {R.id.ab__msg_right_content, R.id.ab__msg_left_content, R.id.ratingBar1, R.id.ab__msg_middle_text};
        for (int i = 0; i < expected.length; i++) {
            // Passing null as convertView forces every row to be inflated anew, so no row can
            // reuse another's layout.
            assertTrue("row " + i, adapter.getView(i, null, list).findViewById(expected[i]) != null);
        }
    }
}
