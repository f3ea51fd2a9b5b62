/*
 * Shows a help article or a web page in a full-screen WebView, driven by intent extras. onCreate
 * copies the extras into fields, binds the views, configures the WebView, and then
 * initShowMainView picks one of four paths: inline HTML from args, a stored FAQ looked up by
 * faqId, a POST or GET to url, or a plain url load. For stored FAQ content a footer asks whether
 * the article helped; a click stores the answer on the Faq object, redraws the footer, and saves
 * and logs it on a background thread. File inputs in the page go through a permission check, a
 * chooser started for result, and the callback fields mUM and mUMA, which onActivityResult answers
 * and clears.
 */
package com.miraro.chatbot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FaqListNewAdapter;
import com.miraro.chatbot.view.view.FaqListView;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends Activity {

    /**
     * Selects which panel showView reveals: both list types show the list container, and FAQDETAIL
     * shows the web container.
     */
    public enum ViewType {
        SECTIONLIST, FAQLIST, FAQDETAIL
    }

    private ElvaDbData elvaDbData;
    private ElvaYYDbData elvaYYDbData;
    private ProgressBar webProgress;
    private RelativeLayout listViewLayout;
    public RelativeLayout webviewContainer;
    private WebView mWebView;

    public ListView faqListView;
    private TextView tv_faq_conversation;    //头部按钮
    private LinearLayout questionFooter;    //底部按钮

    private LinearLayout  ll_faq_help_left;
    private LinearLayout  ll_faq_help_right;
    private TextView questionMsg;
    private TextView questionYes;
    private TextView questionNO;
    private TextView tv_faq_helpful_r;
    private TextView tv_faq_unhelpful_r;
    private TextView tv_faq_question_message_r;
    private TextView tv_faq_title;
    private  LinearLayout ll_ab_faq_webview_close;

    /**
     * The FAQ shown in detail. The helpful footer and QuestionClickListener read and change it,
     * and while it is null no footer is shown and no feedback is recorded.
     */
    private Faq faqQuestion;
    private List<Faq> faqList = new ArrayList<Faq>();
    private List<Section> sectionList = new ArrayList<Section>();

    /**
     * Read from the extras; showFaq without a body also uses it to build the single-FAQ page URL.
     */
    private String faqId;
    /**
     * url and args start empty, so a missing extra leaves them empty for the CommonUtils.isEmpty
     * checks and the equals calls made later.
     */
    private String url = "";
    private String args = "";
    /**
     * A value of 1 makes displayWebViewDirect POST args to url; any other value does a plain GET.
     */
    private int reqType;
    /**
     * Starts at 0. back() treats 3 as FAQ detail opened from a FAQ list and 2 as FAQ list opened
     * from a section list, and showFaq moves 2 to 3.
     */
    private int goType;
    /**
     * Compared with the SDK constants SINGLE_FAQ and FAQS to decide whether url and the four flags
     * are read from the extras.
     */
    private int showType	= 1;
    private boolean directConversation;
    private boolean showConversationFlag;
    private boolean showContactButtonFlag;
    private boolean openElvaFaq;

    private Bundle bundle;

    /**
     * The order matters: the flags must be read before initControlView uses them, views must be
     * bound before anything touches them, and the content is loaded last, once the WebView is
     * configured.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBundleData();
        initView();
        initLayoutView();
        initControlView();
        initWebView();
        initShowMainView();
    }

    /**
     * initBundleData
     */
    private void initBundleData() {
        // This local shadows the field; the field keeps a separate copy of the extras.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
            this.bundle = new Bundle(bundle);

        if (null != bundle) {
            ResUtils.clearResources();
            if (bundle.containsKey("showType")) {
                this.showType = bundle.getInt("showType");
            }
            if (bundle.containsKey("faqId")) {
                this.faqId = bundle.getString("faqId");
            }
            if (bundle.containsKey("args")) {
                this.args = bundle.getString("args");
            }
            if (bundle.containsKey("reqType")) {
                this.reqType = bundle.getInt("reqType");
            }
            // url and the button and chat flags are only read for these two show types; for any
            // other type url stays empty and the flags stay false.
            if (ELvaChatServiceSdk.SINGLE_FAQ == this.showType || ELvaChatServiceSdk.FAQS == this.showType) {
                if (bundle.containsKey("url")) {
                    this.url = bundle.getString("url");
                }
                if (bundle.containsKey("showContactButtonFlag")) {
                    this.showContactButtonFlag = bundle.getBoolean("showContactButtonFlag");
                }
                if (bundle.containsKey("openElvaFaq")) {
                    this.openElvaFaq = bundle.getBoolean("openElvaFaq");
                }
                if (bundle.containsKey("showConversationFlag")) {
                    this.showConversationFlag = bundle.getBoolean("showConversationFlag");
                }
                if (bundle.containsKey("directConversation")) {
                    this.directConversation = bundle.getBoolean("directConversation");
                }
            }
        }
    }

    private void initView() {
        // Registers this instance with ChatServiceActivity through its static setter before the
        // window is built.
        ChatServiceActivity.setWebViewActivity(this);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // show the layout full screen size
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout and view ids are resolved through ResUtils.getId by type and name strings, so
        // every name used here and in initLayoutView must match a resource in this layout.
        this.setContentView(ResUtils.getId(this, "layout", "ab_webview"));
        elvaDbData = new ElvaDbData();
        elvaYYDbData = new ElvaYYDbData();
    }

    /**
     * Each result is cast with no null check, so a missing id fails the first time that view is
     * used.
     */
    private void initLayoutView() {
        webProgress = (ProgressBar) findViewById(ResUtils.getId(this, "id", "ab__faq_progressbar"));
        listViewLayout = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__faq_list_container"));
        faqListView = (ListView) findViewById(ResUtils.getId(this, "id", "ab__faq_list"));
        webviewContainer = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__faq_web_container"));
        mWebView = (WebView) findViewById(ResUtils.getId(this, "id", "ab__faq_web_main"));
        questionFooter = (LinearLayout) this.findViewById(ResUtils.getId(this, "id", "ab__faq_question_footer"));
        ll_faq_help_left = (LinearLayout) findViewById(ResUtils.getId(this,"id","ll_faq_help_left"));
        ll_faq_help_right = (LinearLayout) findViewById(ResUtils.getId(this,"id","ll_faq_help_right"));
        questionMsg = (TextView) this.findViewById(ResUtils.getId(this, "id", "ab__faq_question_footer_message"));
        questionNO = (TextView) this.findViewById(ResUtils.getId(this, "id", "ab__faq_unhelpful_button"));
        questionYes = (TextView) this.findViewById(ResUtils.getId(this, "id", "ab__faq_helpful_button"));
        tv_faq_helpful_r = (TextView) findViewById(ResUtils.getId(this,"id","tv_faq_helpful_r"));
        tv_faq_unhelpful_r = (TextView) findViewById(ResUtils.getId(this,"id","tv_faq_unhelpful_r"));
        tv_faq_question_message_r = (TextView) findViewById(ResUtils.getId(this,"id","tv_faq_question_message_r"));
        ll_ab_faq_webview_close = (LinearLayout) findViewById(ResUtils.getId(this,"id","ll_ab_faq_webview_close"));
        tv_faq_title = (TextView) findViewById(ResUtils.getId(this, "id", "tv_faq_title"));	//读取的游戏名
        tv_faq_conversation = (TextView) this.findViewById(ResUtils.getId(this, "id", "tv_faq_conversation")); //显示连接客服
    }

    private void initControlView() {
        // The contact button starts hidden unless requested; QuestionClickListener can still
        // reveal it after an unhelpful vote.
        if (showContactButtonFlag) {
            tv_faq_conversation.setVisibility(View.VISIBLE);
        } else {
            tv_faq_conversation.setVisibility(View.GONE);
        }

        // The game name is used whenever it is non-null, even if empty; only a null name falls
        // back to the host app name.
        if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
            // 显示游戏名称
            tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        } else {
            // 显示宿主应用名称
            tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
        }

        // One QuestionClickListener instance serves all four vote buttons and tells them apart by
        // view id.
        WebViewClickListener closeClickListener = new WebViewClickListener();
        QuestionClickListener questionClickListener = new QuestionClickListener();
        ll_ab_faq_webview_close.setOnClickListener(closeClickListener);
        questionYes.setOnClickListener(questionClickListener);
        questionNO.setOnClickListener(questionClickListener);
        //阿拉伯
        tv_faq_helpful_r.setOnClickListener(questionClickListener);
        tv_faq_unhelpful_r.setOnClickListener(questionClickListener);

        // 初始隐藏问题部分
        questionFooter.setVisibility(View.GONE);
    }

    // 设置webview
    private void initWebView() {
        // Settings come first, then the chrome client and storage, then the WebViewClient, and
        // initSetWebView overrides some values set here.
        initSetWebViewSettings();
        initSetWebView();
        initSetWebViewClient();
    }

    // 初始化设置web
    private void initSetWebViewSettings() {
        WebSettings webSettings = mWebView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, hence the version guard.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // JavaScript and script-opened windows are enabled for the pages loaded here.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(false);
        // Auto adapt to the size of WebView
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // 设置User Agent 方便后台判断客户端类型
        webSettings.setUserAgentString(webSettings.getUserAgentString() + "Rong/2.0");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setAppCacheEnabled(true);
        // getDir with mode 0 creates a private app directory, but initSetWebView runs later and
        // sets the app cache path again to getCacheDir, so that second path is the one in effect.
        webSettings.setAppCachePath(getApplicationContext().getDir("cache", 0).getPath()); // 设置appcache路径
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These two setters exist from API 16, so older devices keep their platform defaults.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
    }

    /**
     * initSetWebView
     */
    private void initSetWebView() {
        // The chrome client drives the progress bar and file choosers; the download listener
        // receives the page's downloads.
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setDownloadListener(new MyWebDownLoader(this));
        // 设置启用dom存储
        mWebView.getSettings().setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of app cache.
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        mWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // 设置 webView 数据库路径
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only devices below KitKat get an explicit database path built from the package name.
            mWebView.getSettings().setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
        }
        mWebView.requestFocus();
        // 设置背景为白色
        mWebView.setBackgroundColor(Color.WHITE);
        // The bar stays hidden until MyWebChromeClient reports a page below 60 percent.
        if (webProgress.getVisibility() != View.GONE)
            webProgress.setVisibility(View.GONE);
    }

    /**
     * initSetWebViewClient
     */
    private void initSetWebViewClient() {
        // Every link tapped in a page passes through here.
        mWebView.setWebViewClient(new WebViewClient() {
            // 点击页面中的超链接,在当前的 webview 跳转
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each clicked URL is handed to ABMqttUtil.setUrlFormData before it is loaded.
                ABMqttUtil.setUrlFormData(url);
                // The footer belongs to the FAQ being rated, so it is hidden once the user follows
                // a link away from it.
                if (questionFooter.getVisibility() != View.GONE) {
                    questionFooter.setVisibility(View.GONE);
                }
                //控制回退操作
                if (ll_ab_faq_webview_close.getVisibility() != View.VISIBLE) {
                    ll_ab_faq_webview_close.setVisibility(View.VISIBLE);
                }
                // Loading here and returning true keeps every link inside this WebView instead of
                // handing it to another app.
                mWebView.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Examples: url empty, args holding HTML and faqId "12" renders that HTML with a footer; faqId
     * "12" and args "FromOP" calls showFaq(faqId, "FromOP"); a page url with args "a=1" and
     * reqType 1 posts "a=1"; a url with no args does a GET.
     */
    private void initShowMainView() {
        if (CommonUtils.isEmpty(url) && !CommonUtils.isEmpty(args)) {
            // 当页面args不为空 页面url为空的时候走这里
            // 第一次进入显示问题部分
            faqQuestion = this.elvaDbData.getFaqByPublishId(faqId);
            showView(ViewType.FAQDETAIL);
            // 替换高度 让 webview 完全展开
            this.mWebView.loadDataWithBaseURL(null, args.replace("height:500px", "height:0"), "text/html", "utf-8", null);
            displayQuestionFooter();
        } else {
            if (!CommonUtils.isEmpty(faqId)) {
                if (!CommonUtils.isEmpty(args)) {
                    // args goes in as the source marker, and only "FromOP" picks the other store.
                    showFaq(faqId, args);
                } else {
                    // An empty string rather than null, because showFaq calls equals on this
                    // argument.
                    showFaq(faqId, "");
                }
            } else {
                if (!CommonUtils.isEmpty(url) && !CommonUtils.isEmpty(args)) {
                    displayWebViewDirect(url, args, reqType);
                } else {
                    showUrl(url);
                }
            }
        }
    }

    /**
     * isFromOP must be non-null; "FromOP" reads from elvaYYDbData and any other value, "FromBot"
     * included, reads from elvaDbData.
     */
    public void showFaq(String faqId, String isFromOP) {
        if (isFromOP.equals("FromOP")) {
            faqQuestion = this.elvaYYDbData.getFaq(faqId);
        } else {
            faqQuestion = this.elvaDbData.getFaq(faqId);
        }

        // The result may be null; the Faq overload then loads a web page instead of rendering a
        // body.
        showFaq(faqQuestion);
    }

    /**
     * Posted to the UI thread because WebView must be driven from the main thread. With reqType 1,
     * args is sent as the POST body, encoded with the platform default charset since getBytes
     * takes no charset.
     */
    private void displayWebViewDirect(final String url, final String args, final int reqType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 显示web页面
                showView(ViewType.FAQDETAIL);
                if (1 == reqType) {
                    mWebView.postUrl(url, args.getBytes());
                } else {
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * The try covers only the call to displayWebViewDirect, which posts another runnable, so an
     * error raised by the load itself is not caught here.
     */
    private void showUrl(final String webUrl) {
        // 在UI线程显示web view
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    displayWebViewDirect(webUrl, "", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A Faq with no body is shown as a web page, and one with a body is rendered as inline HTML,
     * with or without the footer.
     */
    private void showFaq(final Faq question) {
        // 在UI线程显示web view
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showView(ViewType.FAQDETAIL);
                    if (question == null || TextUtils.isEmpty(question.getBody())) {
                        // faq为空或没有详情内容时直接加载faq页面
                        if (questionFooter.getVisibility() != View.GONE) {
                            questionFooter.setVisibility(View.GONE);
                        }
                        String webUrl ;
                        // The url extra wins; otherwise a single-FAQ URL is built from the faqId
                        // field, not from the question.
                        if (!CommonUtils.isEmpty(url)) {
                            webUrl = url;
                        } else {
                            // mqttType 0 or -1 uses the ABKCPMqtt builder, and any other value
                            // uses NetMQTT.
                            if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
                                webUrl = ABKCPMqtt.getSingleFAQUrl(faqId);
                            } else {
                                webUrl = NetMQTT.getSingleFAQUrl(faqId);
                            }
                        }
                        displayWebViewDirect(webUrl, "", 0);
                    } else {
                        // The body, with the fixed height removed, is passed to
                        // matcheratchSearchWebText together with the static FaqListView.text
                        // before it is loaded.
                        String str = CommonUtils.matcheratchSearchWebText(question.getBody().replace("height:500px", "height:0"), FaqListView.text);
                        mWebView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
                        // Articles reached with args "FromBot" get no footer; every other body
                        // gets one, provided faqQuestion is set.
                        if (args.equals("FromBot")) {
                            if (questionFooter.getVisibility() != View.GONE) {
                                questionFooter.setVisibility(View.GONE);
                            }
                        } else {
                            displayQuestionFooter();
                        }
                        // Marks that the detail now sits over a FAQ list, so back() returns to
                        // that list.
                        if (goType == 2) {
                            // 设置为显示faq对象
                            goType = 3;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 显示数据
    private void displayQuestionFooter() {
        // swShowQuestFooter reads faqQuestion without checking it, so this null check must come
        // first.
        if (faqQuestion == null) {
            return;
        }
        if (questionFooter.getVisibility() != View.VISIBLE) {
            questionFooter.setVisibility(View.VISIBLE);
        }
        //问题部分
        swShowQuestFooter();
    }

    //箭头部分的sw显示
    private void swShowQuestFooter(){
        // isHelpFull 1 shows the helpful message, -1 the unhelpful one, and any other value shows
        // the question with both buttons. The language picks the layout: "ar" uses the right-hand
        // set, and every other language uses the left-hand set.
        int type = faqQuestion.getIsHelpFull();
        //语言类型
        String local = ElvaServiceController.getInstance().getUserInfo().getLanguage();
        // getLanguage must not be null; a tag such as "ar-EG" has length 5 and is cut to "ar",
        // while "en" stays as it is.
        int len = local.length();
        if (len > 2) {
            local = local.substring(0, 2);
        }
        //阿拉伯从右至左
        if (local.equalsIgnoreCase("ar")){
            ll_faq_help_left.setVisibility(View.GONE);
            ll_faq_help_right.setVisibility(View.VISIBLE);
            if (type == 1){
                // setText receives a string resource id looked up by name.
                tv_faq_question_message_r.setText(ResUtils.getId(this, "string", "mark_helpful_toast"));
                tv_faq_helpful_r.setVisibility(View.GONE);
                tv_faq_unhelpful_r.setVisibility(View.GONE);
            } else if (type == -1){
                tv_faq_question_message_r.setText(ResUtils.getId(this, "string", "mark_unhelpful_toast"));
                tv_faq_helpful_r.setVisibility(View.GONE);
                tv_faq_unhelpful_r.setVisibility(View.GONE);
            } else {
                tv_faq_question_message_r.setText(ResUtils.getId(this, "string", "mark_yes_no_question"));
                tv_faq_helpful_r.setVisibility(View.VISIBLE);
                tv_faq_unhelpful_r.setVisibility(View.VISIBLE);
            }
        } else {
            //英文从左至右
            ll_faq_help_right.setVisibility(View.GONE);
            ll_faq_help_left.setVisibility(View.VISIBLE);
            if (type == 1){
                questionMsg.setText(ResUtils.getId(this, "string", "mark_helpful_toast"));
                questionYes.setVisibility(View.GONE);
                questionNO.setVisibility(View.GONE);
            } else if (type == -1){
                questionMsg.setText(ResUtils.getId(this, "string", "mark_unhelpful_toast"));
                questionYes.setVisibility(View.GONE);
                questionNO.setVisibility(View.GONE);
            } else {
                questionMsg.setText(ResUtils.getId(this, "string", "mark_yes_no_question"));
                questionNO.setVisibility(View.VISIBLE);
                questionYes.setVisibility(View.VISIBLE);
            }
        }
    }

    // 显示listview
    private void refreshListView(final ViewType viewType) {
        // A new adapter is built on every call, from sectionList for SECTIONLIST and from faqList
        // otherwise, and the list is scrolled back to the top.
        this.runOnUiThread(new Runnable() {
            public void run() {
                FaqListNewAdapter faqListAdapter = null;
                try {
                    // 设置 adapter
                    if (viewType == ViewType.SECTIONLIST) {
                        faqListAdapter = new FaqListNewAdapter(WebViewActivity.this, sectionList);
                        faqListView.setAdapter(faqListAdapter);
                    } else {
                        faqListAdapter = new FaqListNewAdapter(WebViewActivity.this, faqList);
                        faqListView.setAdapter(faqListAdapter);
                    }
                    faqListView.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * showView
     * @param viewType
     */
    private void showView(ViewType viewType) {
        // The visibility checks skip redundant calls; the list views also hide the footer, since
        // it only applies to a detail page.
        if (viewType == ViewType.FAQDETAIL) {
            if (listViewLayout.getVisibility() != View.GONE) {
                listViewLayout.setVisibility(View.GONE);
            }
            if (webviewContainer.getVisibility() != View.VISIBLE) {
                webviewContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (listViewLayout.getVisibility() != View.VISIBLE) {
                listViewLayout.setVisibility(View.VISIBLE);
            }
            if (webviewContainer.getVisibility() != View.GONE) {
                webviewContainer.setVisibility(View.GONE);
            }
            if (questionFooter.getVisibility() != View.GONE) {
                questionFooter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 连接客服按钮
     * @param v
     */
    public void onConversationShowClick(View v) {
        // directConversation opens human chat; otherwise the chat opens in bot mode.
        if (this.directConversation) {
            goElva(ELvaChatServiceSdk.HUMAN_CHAT);
        } else {
            goElva(ELvaChatServiceSdk.BOT_CHAT);
        }
    }

    // 跳转到Activity
    private void goElva(int showType) {
        // Missing user data is filled in: an empty user id becomes the device id, an empty name
        // becomes "anonymous", and an empty server id becomes "1". This activity stays on the back
        // stack under the chat screen.
        Intent intent = new Intent(this, ChatMainActivity.class);
        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        if (CommonUtils.isEmpty(uid))
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        String name = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(name))
            name = "anonymous";
        String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
        if (CommonUtils.isEmpty(serverId))
            serverId = Integer.toString(1);
        intent.putExtra("userPic", "default_player_elva");
        intent.putExtra("userName", name);
        intent.putExtra("userId", uid);// it must be uuid
        intent.putExtra("serverId", serverId);
        intent.putExtra("parseId", "00000000-0000-0000-0000-000000000000");   //厂商配置appid
        intent.putExtra("customData", "");
        // These two flags are sent as the string "1", while openElvaFaq and openElvaWeb are
        // booleans, so the receiver must read each with the matching type.
        if (showConversationFlag) {
            // 自动显示列表Activity
            intent.putExtra("showConversationFlag", "1");
        }
        if (directConversation) {
            // 直接显示对话Activity
            intent.putExtra("directConversation", "1");
        }
        if (openElvaFaq) {
            intent.putExtra("openElvaFaq", true);
        }

        intent.putExtra("openElvaWeb", true);
        intent.putExtra("showType", showType);
        startActivity(intent);
    }

    /**
     * Only the close view is handled, and it finishes the activity at once instead of stepping
     * back through history.
     */
    private class WebViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            if (id == ResUtils.getId(WebViewActivity.this, "id", "ll_ab_faq_webview_close")) {
                WebViewActivity.this.finish();
            }
        }
    }

    /**
     * back key 's clickListener
     */
    public void onBackArrowClick(View v) {
        exitActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is always consumed: back() either handles it or returns false, and then the
        // activity finishes.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            boolean rtn = back();
            if (rtn) {
                return true;
            } else {
                this.finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * deal back process
     */
    public boolean back() {
        if (mWebView != null) {
            WebBackForwardList history = mWebView.copyBackForwardList();
            int i=-1;
            String url = null;
            String temp = mWebView.getUrl();
            // 跳过与当前页相同的历史记录
            while(mWebView.canGoBackOrForward(i)){
                // The current index does not change inside the loop, because navigation happens
                // only just before the break.
                int before = history.getCurrentIndex();
                int after = before + i;
                String url2 = history.getItemAtIndex(after).getUrl();
                if(!temp.equals(url2)) {
                    mWebView.goBackOrForward(i);
                    url = url2;
                    break;
                }
                i--;
            }
            //如果页面到首次加载的页面了，并且是Faq，关闭按钮需要隐藏，再次则直接退出就好了
            if(!mWebView.canGoBackOrForward(i) && faqQuestion!=null && ll_ab_faq_webview_close.getVisibility() == View.VISIBLE) {
                ll_ab_faq_webview_close.setVisibility(View.GONE);
            }
            //没有可回退的页面时交给系统返回
            if(url == null){
                this.onBackPressed();
            }
            return true;
        }
        // Reached only when mWebView is null. From goType 3 with FAQs loaded, back shows the FAQ
        // list and sets 2; the next back shows the sections and sets 1; after that it returns
        // false.
        if (goType > 1) {
            if (goType == 3 && this.faqList.size() > 0) {
                showView(ViewType.FAQLIST);
                refreshListView(ViewType.FAQLIST);
                goType = 2;
                return true;
            }
            if (goType == 2 && this.sectionList.size() > 0) {
                showView(ViewType.SECTIONLIST);
                refreshListView(ViewType.SECTIONLIST);
                goType = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * finish this activity
     */
    private void exitActivity() {
        // finish runs only when back() reports nothing was handled.
        boolean rtn = back();
        if (!rtn) {
            this.finish();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100: at 45 the bar is shown, and at 80 it is hidden, before
            // the page has fully loaded.
            if (60 <= progress) {
                if (View.GONE != webProgress.getVisibility()) {
                    webProgress.setVisibility(View.GONE);
                }

            } else if (View.VISIBLE != webProgress.getVisibility()) {
                webProgress.setVisibility(View.VISIBLE);
            }
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            // The second argument is the int request code 2 passed to requestPermissions, not a
            // permission string.
            boolean isSuccess = WebViewActivity.this.onActivityResultCheckSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE);
            if (isSuccess) {
                // Kept until onActivityResult answers it for FILE_CHOSE_RESULT_CODE.
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // This overload accepts any file type; the other two allow only images.
                i.setType("*/*");
                WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOSE_RESULT_CODE);
            } else {
                return;
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            boolean isSuccess = WebViewActivity.this.onActivityResultCheckSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE);
            if (isSuccess) {
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
            } else {
                return;
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            boolean isSuccess = WebViewActivity.this.onActivityResultCheckSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE);
            if (isSuccess) {
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
            } else {
                return;
            }
        }

        // For Android 5.0+
        @TargetApi(21)
        @Override
        public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
            boolean isSuccess = WebViewActivity.this.onActivityResultCheckSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE);
            if (isSuccess) {
                // A callback still pending from an earlier chooser is answered with null first, so
                // each one is answered once before it is replaced.
                if (mUMA != null) {
                    mUMA.onReceiveValue(null);
                    mUMA = null;
                }
                mUMA = filePathCallback;
                // createIntent builds the picker intent from the accept types the page declared.
                Intent intent = fileChooserParams.createIntent();
                try {
                    WebViewActivity.this.startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    mUMA = null;
                    return false;
                }
                return true;
            } else {
                mUMA = null;
                return false;
            }
        }
    }

    /**
     * FILE_CHOSE_RESULT_CODE is the startActivityForResult code and WRITE_EXTERNAL_STORAGE is the
     * permission request code; despite its name it is only an int.
     */
    private static final int FILE_CHOSE_RESULT_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE = 2;
    /**
     * mUM serves the pre-Lollipop overloads and mUMA serves onShowFileChooser; each is cleared
     * after it has been answered.
     */
    private ValueCallback mUM;
    private ValueCallback<Uri[]> mUMA;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK and CANCELED are routed, and only for the file chooser code; any other result
        // leaves the callbacks pending.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FILE_CHOSE_RESULT_CODE:
                    activityResultOK(data, resultCode);
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case FILE_CHOSE_RESULT_CODE:
                    activityResultCancel(data, resultCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On Activity Result Check WRITE_EXTERNAL_STORAGE permission
     */
    private boolean onActivityResultCheckSelfPermission(Activity act, int requestCode) {
        // Returns true below API 23 or when the permission is granted. Otherwise it requests the
        // permission, directly or after an explanation dialog, and returns false straight away, so
        // the caller never opens a chooser in that same call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readExt = act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readExt != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (act.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The request is sent only when the user taps the dialog's button.
                    showMessageOKCancel(act, act.getString(ResUtils.getId(act, "string", "permission_denied_message")), "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        act.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                requestCode);
                                    }
                                }
                            });
                    return false;
                } else {
                    // No explanation needed, we can request the permission.
                    act.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Show Alert Dialog
     */
    public static void showMessageOKCancel(Activity act, String message, String btnMsg, DialogInterface.OnClickListener okListener) {
        // Builds a dialog with just a positive button; no cancel button is added.
        new AlertDialog.Builder(act).setMessage(message).setPositiveButton(btnMsg, okListener).create().show();
    }

    /**
     * Activity Result OK
     */
    private void activityResultOK(Intent data, int resultCode) {
        // The branch mirrors which callback was stored: from Lollipop on, parseResult turns the
        // result into a Uri array or null; before that, data.getData() is sent, so data must not
        // be null here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mUMA == null) {
                return;
            }
            mUMA.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mUMA = null;
        } else {
            if (null == mUM) {
                return;
            }
            Uri result = data.getData();
            mUM.onReceiveValue(result);
            mUM = null;
        }
    }

    /**
     * Activity Result Cancel
     */
    private void activityResultCancel(Intent data, int resultCode) {
        // Every path answers with null: on older versions resultCode here is RESULT_CANCELED, so
        // the conditional always yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mUMA == null) {
                return;
            }
            mUMA.onReceiveValue(null);
            mUMA = null;
        } else {
            if (null == mUM) {
                return;
            }
            Uri result = (data == null || resultCode != RESULT_OK) ? null : data
                    .getData();
            mUM.onReceiveValue(result);
            mUM = null;
        }
    }

    /**
     * On Request Permissions Result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays; every entry not granted is collected
        // by its index.
        List<String> denied = new ArrayList<>();
        // Check for never asks again
        for (int i = 0; i < permissions.length; i++) {
            final String perm = permissions[i];
            // Checking for granted permissions
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(perm);
            }
        }
        // Has denied
        if (!denied.isEmpty() && ABMobileUtil.somePermissionPermanentlyDenied(this, denied)) {
            ABMobileUtil.showMessageOKCancel(this,
                    getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")),
                    getString(ResUtils.getId(getApplicationContext(), "string", "setting")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ABMobileUtil.startAppSettings(WebViewActivity.this);
                        }
                    });
        }
    }

    /**
     * 处理faq是否有帮助的反馈
     */
    private class QuestionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            boolean need = false;
            boolean helpFullTmp = false;

            // Both unhelpful buttons reveal the contact button, but only when args is empty; the
            // helpful buttons also set helpFullTmp.
            if (id == ResUtils.getId(WebViewActivity.this, "id", "ab__faq_unhelpful_button")) {
                if (CommonUtils.isEmpty(args)) {
                    tv_faq_conversation.setVisibility(View.VISIBLE);
                }
                need = true;
            } else if (id == ResUtils.getId(WebViewActivity.this, "id", "ab__faq_helpful_button")) {
                need = true;
                helpFullTmp = true;
            } else if (id == ResUtils.getId(WebViewActivity.this, "id", "tv_faq_unhelpful_r")) {
                if (CommonUtils.isEmpty(args)) {
                    tv_faq_conversation.setVisibility(View.VISIBLE);
                }
                need = true;
            } else if (id == ResUtils.getId(WebViewActivity.this, "id", "tv_faq_helpful_r")) {
                need = true;
                helpFullTmp = true;
            }

            if (need) {
                final boolean helpFull = helpFullTmp;

                // Checked after the contact button may already have been shown, so a missing FAQ
                // still leaves that change in place.
                if (faqQuestion == null) {
                    return;
                }

                // Stored before the redraw so swShowQuestFooter hides the buttons and shows the
                // matching message, 1 for helpful and -1 for unhelpful.
                faqQuestion.setIsHelpFull(helpFull ? 1 : -1);
                displayQuestionFooter();

                // Start thread to deal write help full
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // args decides the store: "FromOP" writes to elvaYYDbData and the op
                            // log, and anything else to elvaDbData and the FAQ log.
                            if (args.equals("FromOP")) {
                                elvaYYDbData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
                                SendLogUtil.sendOpLog(faqQuestion.getFaqId(), helpFull ? "5" : "6");
                            } else {
                                elvaDbData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
                                SendLogUtil.sendFaqLog(faqQuestion.getFaqId(), helpFull ? "5" : "6");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Both app databases are deleted by name on every destroy, and a failure is only
            // printed.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mWebView.clearSslPreferences();
        mWebView.clearDisappearingChildren();
        mWebView.clearAnimation();
        mWebView.clearView();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.removeAllViews();
        mWebView.freeMemory();
        // An empty page is loaded before destroy; afterwards the WebView must not be used, which
        // is why the field is set to null.
        mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mWebView.destroy();
        mWebView = null;
    }
}
