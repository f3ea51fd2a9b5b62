/*
 * Shows help sections as tabs, each backed by a list page, followed by a final tab that hosts the
 * chat fragment. onCreate runs a fixed sequence: it reads launch parameters from a VIEW link or
 * the extras, applies them to the shared user info, inflates the full-screen layout and loads
 * sections from the local database, binds views and click handlers, and finally builds the tabs,
 * fragments and pager. titles and fragments are filled in the same order, so index i refers to the
 * same page in both, and indexPlus, the count of section tabs, later sizes the list-fragment loop.
 * Back presses go first to the fragment registered through setSelectedFragment, and every touch is
 * handed to the registered listeners before normal dispatch.
 */
package com.miraro.chatbot;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.BackHandledFragment;
import com.miraro.chatbot.view.BackHandledInterface;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FragmentAdapter;
import com.miraro.chatbot.view.ListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OPActivity extends AppCompatActivity implements BackHandledInterface {
    /**
     * Listeners are called in registration order for every touch that reaches this activity.
     */
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();
    /**
     * initView replaces this with the database result, so it may be null afterwards;
     * initTabLayoutView checks for that.
     */
    private List<Section> sectionList = new ArrayList<>();
    /**
     * Page titles: one per section, with the help title added last, matching the order of
     * fragments.
     */
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Stays null when the activity is started without VIEW data and without extras, and
     * initBundleData then does nothing.
     */
    private Bundle bundle;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private TextView mainTitle;
    private RelativeLayout backButtonContainer;
    private TextView conversationShowButton;
    private ImageButton faqlistShowButton;

    private BackHandledFragment mBackHandedFragment;

    private int showType;
    /**
     * Zero-based tab to open first; defaults to 0, the first tab.
     */
    private int defaultTabIndex;
    private boolean showConversationFlag;
    private String customDataStr;

    /**
     * Counts the section tabs added; once initTabLayoutView finishes it equals the section list
     * size, or 0 when there are none.
     */
    private int indexPlus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: initBundleData needs the bundle built here, initLayoutView needs the
        // layout set in initView, and initShowMainView needs both the sections and
        // defaultTabIndex.
        initIntentData();

        initBundleData();

        initView();

        initLayoutView();

        initControlView();

        //多个tab
        initShowMainView();

    }

    /**
     * For a link like a/b/faqInfo/123, splitting on "/" makes the last two parts "faqInfo" and
     * "123", which gives faqId "123". For "sectionInfo", the ID goes to sectionPublishId instead.
     */
    private void initIntentData() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String data = intent.getDataString();
        //通过 VIEW 链接打开时，从链接末尾两段取出类型和ID
        if ("android.intent.action.VIEW".equals(action) && data != null) {
            String[] datas = data.split("/");
            Bundle paraDatas = new Bundle();
            int length = datas.length;
            // showType is SINGLE_FAQ for every VIEW launch, including links whose type segment is
            // not recognised.
            int FAQShowType = ELvaChatServiceSdk.SINGLE_FAQ;
            if (length > 2) {
                String type = datas[length - 2];
                String dataID = datas[length - 1];
                if (CommonUtils.isSame(type, "faqInfo")) {
                    FAQShowType = ELvaChatServiceSdk.SINGLE_FAQ;
                    paraDatas.putString("faqId", dataID);
                } else if (CommonUtils.isSame(type, "sectionInfo")) {
                    paraDatas.putString("sectionPublishId", dataID);
                }
            }
            paraDatas.putInt("showType", FAQShowType);
            bundle = new Bundle(paraDatas);
        } else {
            //直接通过elva启动OPActivity
            Bundle paraDatas_OPActivity = getIntent().getExtras();
            if (paraDatas_OPActivity != null) {
                bundle = new Bundle(paraDatas_OPActivity);
            }
        }
    }

    /**
     * Each user field is taken from the bundle first, then from the existing non-empty user value,
     * and otherwise from a fallback: "anonymous", the device ID, or "1".
     */
    private void initBundleData() {
        if (null != bundle) {
            // If the key is missing, showType keeps its field default of 0.
            if (bundle.containsKey("showType"))
                showType = bundle.getInt("showType");

            //清空资源
            ResUtils.clearResources();

            UserInfo user = ElvaServiceController.getInstance().getUserInfo();
            if (user != null) {
                // The parse ID is reset to "0" before showType is checked, so this happens for
                // every showType.
                user.setParseId("0");
                String userName = "anonymous";
                String serverId = "1";
                String userId;
                if (user.getUserId() != null && !user.getUserId().equals("")) {
                    userId = user.getUserId();
                } else {
                    //获取设备ID
                    userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
                }
                if (user.getServerId() != null && !user.getServerId().equals(""))
                    serverId = user.getServerId();

                if (user.getUserName() != null && !user.getUserName().equals(""))
                    userName = user.getUserName();

                //showType 为 0、1、2 时才设置用户信息
                if (ELvaChatServiceSdk.BOT_CHAT == showType || ELvaChatServiceSdk.SINGLE_FAQ == showType || ELvaChatServiceSdk.FAQS == showType) {
                    if (bundle.containsKey("userName"))
                        user.setUserName(bundle.getString("userName"));
                    else
                        user.setUserName(userName);

                    if (bundle.containsKey("userId"))
                        user.setUserId(bundle.getString("userId"));
                    else {
                        user.setUserId(userId);
                    }

                    if (bundle.containsKey("serverId"))
                        user.setServerId(bundle.getString("serverId"));
                    else
                        user.setServerId(serverId);

                    if (bundle.containsKey("customData"))
                        customDataStr = bundle.getString("customData");

                    if (bundle.containsKey("defaultTabIndex"))
                        defaultTabIndex = bundle.getInt("defaultTabIndex");

                    // The flag is read as a string: "1" or "true", in any case, turns it on. Any
                    // other value, or a non-string stored under this key, leaves it false.
                    if (bundle.containsKey("showConversationFlag")) {
                        String TempshowConversationFlag = bundle.getString("showConversationFlag");
                        if (TempshowConversationFlag != null && (TempshowConversationFlag.equalsIgnoreCase("1") || TempshowConversationFlag.equalsIgnoreCase("true")))
                            showConversationFlag = true;
                    }

                    // Only bot chat writes the flag into the user info, as "1" or "0".
                    if (ELvaChatServiceSdk.BOT_CHAT == showType) {
                        if (showConversationFlag) {
                            user.setShowConversationFlag("1");
                        } else {
                            user.setShowConversationFlag("0");
                        }
                    }
                }
            }
        }
    }

    private void initView() {
        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResUtils.getId(this, "layout", "ab__op_activity_tab_layout"));
        // The image loader is initialised here, before any fragment is created.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        ElvaYYDbData dbHelper = new ElvaYYDbData();
        // Sections are read synchronously, before any tab is built.
        sectionList = dbHelper.getAllSection();
    }

    private void initLayoutView() {
        mViewPager = (ViewPager) findViewById(ResUtils.getId(this, "id", "elva_viewpager"));
        mTabLayout = (TabLayout) findViewById(ResUtils.getId(this, "id", "elva_tabs"));

        mainTitle = (TextView) findViewById(ResUtils.getId(this, "id", "ab__main_title_op"));
        backButtonContainer = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__btn_back_container"));
        conversationShowButton = (TextView) findViewById(ResUtils.getId(this, "id", "ab__btn_conversation_op"));
        faqlistShowButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_faqlist"));
    }


    private void initControlView() {
        mTabLayout.setBackgroundColor(Color.WHITE);
        // Unselected tab text is gray and selected tab text is dark gray.
        mTabLayout.setTabTextColors(Color.GRAY, Color.DKGRAY);

        //设置title
        if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null)
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        else
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());

        backButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The static contact-us state is reset before the back action is handled.
                FragmentAdapter.showContactUs = 0;
                onBackArrowClick(view);

            }
        });
        conversationShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConversationShowClick(view);
            }
        });
        faqlistShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFAQListBtnClick(view);
            }
        });
    }

    private void initShowMainView() {
        initTabLayoutView();
        initFragmentsDataView();
        initViewPager();
    }

    /**
     * A section tab is created already selected when its position equals defaultTabIndex. With
     * three sections and defaultTabIndex 1, the second tab is selected and indexPlus ends at 3.
     */
    private void initTabLayoutView() {
        if (sectionList != null && sectionList.size() > 0) {
            for (Section sec : sectionList) {
                titles.add(sec.getTitle());
                if (defaultTabIndex == indexPlus)
                    mTabLayout.addTab(mTabLayout.newTab().setText(sec.getTitle()), true);
                else
                    mTabLayout.addTab(mTabLayout.newTab().setText(sec.getTitle()));
                indexPlus++;
            }
        }
        //添加联系客服
        titles.add(ResUtils.getResourcesByLocale(this, ElvaData.getInstance().getUserLanguage(), ResUtils.getId(this, "string", "ab_op_help")));

        // The help tab is preselected only when defaultTabIndex is strictly greater than the
        // section count; initViewPager then clamps the index and selects again anyway.
        if (defaultTabIndex > indexPlus)
            mTabLayout.addTab(mTabLayout.newTab().setText(ResUtils.getId(this, "string", "ab_op_help")), true);
        else
            mTabLayout.addTab(mTabLayout.newTab().setText(ResUtils.getId(this, "string", "ab_op_help")));

        // With five or more tabs, the bar scrolls instead of squeezing the tabs to fit.
        if (mTabLayout.getTabCount() >= 5) {
            //当标签数量大于4个,设置成MODE_SCROLLABLE模式,不然会挤在一起
            mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }


    }

    private void initFragmentsDataView() {
        // The loop runs indexPlus times, which equals the section list size, so get(i) stays in
        // range; with no sections it runs zero times.
        for (int i = 0; i < indexPlus; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "第" + i + "条");
            bundle.putString("sectionID", sectionList.get(i).getSectionId());
            bundle.putString("sectionTitle", sectionList.get(i).getTitle());
            bundle.putBoolean("elva", false);
            Fragment lf = new ListFragment();
            lf.setArguments(bundle);
            fragments.add(lf);
        }

    }

    private void initViewPager() {
        // The chat fragment goes last, so it lines up with the help title added last to titles.
        Fragment lf = new ChatMainFragment();
        lf.setArguments(initGetHelpView());
        fragments.add(lf);
        FragmentAdapter mFragmentAdapteradapter = new FragmentAdapter(getSupportFragmentManager(), fragments, titles);
        mViewPager.setAdapter(mFragmentAdapteradapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Out-of-range indexes are clamped to the last tab: defaultTabIndex 7 with 4 tabs opens
        // page 3, the help page.
        int pageIndex = defaultTabIndex;
        if (pageIndex >= mTabLayout.getTabCount())
            pageIndex = mTabLayout.getTabCount() - 1;
        // ViewPager raises any limit below 1 to 1, so the neighbouring pages are still created.
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setCurrentItem(pageIndex);
        TabLayout.Tab tab = mTabLayout.getTabAt(pageIndex);
        if (tab != null)
            tab.select();
    }

    /**
     * This reads the user info after initBundleData has updated it, applies the same fallbacks
     * again, and passes the values as the chat fragment's arguments. customData is null unless it
     * was supplied for an accepted showType.
     */
    private Bundle initGetHelpView() {

        String userId = ElvaServiceController.getInstance().getUserInfo().getUserId();
        if (CommonUtils.isEmpty(userId))
            userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(userName))
            userName = "anonymous";
        String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
        if (CommonUtils.isEmpty(serverId))
            serverId = Integer.toString(1);
        String npcName = "";
        String userPic = "default_player_elva";
        String customData = customDataStr;

        String parseId = "YOUR_PARSE_ID";

        Bundle paraDatas = new Bundle();
        paraDatas.putInt("showType", showType);
        paraDatas.putString("npcName", npcName);
        paraDatas.putString("userName", userName);
        paraDatas.putString("userPic", userPic);
        paraDatas.putString("userId", userId);
        paraDatas.putString("serverId", serverId);
        // The showConversationFlag key is written only when the flag is on; otherwise it is left
        // out entirely.
        if (showConversationFlag)
            paraDatas.putString("showConversationFlag", "1");
        paraDatas.putString("parseId", parseId);
        paraDatas.putString("customData", customData);


        return paraDatas;
    }

    /**
     * Forwards the click to the chat fragment held statically by ChatServiceActivity, and does
     * nothing when there is none.
     */
    public void onConversationShowClick(View view) {
        if (ChatServiceActivity.getChatFragment() != null)
            ChatServiceActivity.getChatFragment().onConversationShowClick(view);
    }

    public void onFAQListBtnClick(View view) {
        // Clicks are ignored while the button is disabled.
        if (!faqlistShowButton.isEnabled())
            return;

        HashMap<String, Object> customData = new HashMap<>();

        // Uses the same device-ID and "anonymous" fallbacks as initGetHelpView.
        String userId = ElvaServiceController.getInstance().getUserInfo().getUserId();
        if (CommonUtils.isEmpty(userId))
            userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(userName))
            userName = "anonymous";

        // hideContactCustomer is passed as true to the FAQ list opened from here.
        customData.put("hideContactCustomer", true);

        //打开FAQ入口
        ELvaChatServiceSdk.showFAQList(userName, userId, customData);
    }

    public void onBackArrowClick(View view) {
        // Goes through onBackPressed so the selected fragment can consume the action first.
        this.onBackPressed();

    }

    //MyTouchListener
    public void registerMyTouchListener(MyTouchListener listener) {
        myTouchListeners.add(listener);
    }

    //BackHandledInterface
    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        // Fragments register themselves here; the most recent caller becomes the back handler.
        this.mBackHandedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume the press; otherwise a pending back-stack
        // entry is popped, and only when the stack is empty is the activity closed.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent ev);
    }

    /**
     * Listeners see each event before the view hierarchy does; their handling does not affect the
     * returned dispatch result.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Collects each requested permission whose matching grant result, at the same index, is
        // not granted.
        List<String> inputPermissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                inputPermissionList.add(permission);
            }
        }


        // The dialog appears only when some denied permission is also permanently denied; pressing
        // the settings button opens this app's system settings page.
        if (!inputPermissionList.isEmpty() && ABMobileUtil.somePermissionPermanentlyDenied(this, inputPermissionList)) {
            ABMobileUtil.showMessageOKCancel(this, getString(ResUtils.getId(this, "string", "permission_denied_message")), getString(ResUtils.getId(this, "string", "setting")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ABMobileUtil.startAppSettings(OPActivity.this);
                }
            });
        }
    }
}
