/*
 * Plays the part of a host app: on creation it hands the SDK its key, domain and app id, and once
 * the SDK calls back as initialized it opens one screen chosen by the intent's show extra. Every
 * call uses the fixed constants below, so each run presents the same player and server to the
 * backend.
 */
package com.miraro.example;

import android.app.Activity;
import android.os.Bundle;

import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

/**
 * A host app's part: it starts the SDK and, once the SDK reports it is ready, opens the screen
 * named by the "show" extra for one player.
 */
public class HostActivity extends Activity {
    /**
     * The identity every call here passes: init takes the key, domain and app id, and the show
     * calls take the player id, name and server.
     */
    public static final String APP_ID = "demo-app";
    public static final String APP_KEY = "demo-key";
    public static final String DOMAIN = "demo.example";
    public static final String USER_ID = "player-1";
    public static final String USER_NAME = "Alex";
    public static final String SERVER_ID = "s1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String show = getIntent().getStringExtra("show");
        // The callback is registered before init is called, so it is in place whenever init
        // reports.
        ELvaChatServiceSdk.setOnInitializedCallback(new ELvaChatServiceSdk.OnInitializationCallback() {
            @Override
            public void onInitialized() {
                // onInitialized may be called off the main thread, so the screen is opened on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(show);
                    }
                });
            }
        });
        ELvaChatServiceSdk.init(this, APP_KEY, DOMAIN, APP_ID);
    }

    /**
     * Maps each show name to one SDK entry point; a null or unknown name opens nothing and leaves
     * the host blank.
     */
    private void show(String show) {
        if ("showElva".equals(show)) {
            ELvaChatServiceSdk.showElva(USER_NAME, USER_ID, SERVER_ID, "1");
        } else if ("showConversation".equals(show)) {
            ELvaChatServiceSdk.showConversation(USER_ID, SERVER_ID);
        } else if ("showFAQList".equals(show)) {
            ELvaChatServiceSdk.showFAQList(USER_NAME, USER_ID);
        } else if ("showFAQSection".equals(show)) {
            ELvaChatServiceSdk.showFAQSection("200");
        } else if ("showSingleFAQ".equals(show)) {
            ELvaChatServiceSdk.showSingleFAQ("p1001");
        } else if ("showOPList".equals(show)) {
            ELvaChatServiceSdk.showElvaOP(USER_NAME, USER_ID, SERVER_ID, "1");
        } else if ("showURL".equals(show)) {
            ELvaChatServiceSdk.showURL("https://aihelp.net/forum/");
        } else if ("showVIPChat".equals(show)) {
            // showVIPChat takes no player arguments, so the player id and name are set on the SDK
            // first.
            ELvaChatServiceSdk.setUserId(USER_ID);
            ELvaChatServiceSdk.setUserName(USER_NAME);
            ELvaChatServiceSdk.showVIPChat(APP_ID, "vip");
        } else if ("showQACommunity".equals(show)) {
            ELvaChatServiceSdk.showQACommunity(USER_ID, USER_NAME);
        }
    }
}
