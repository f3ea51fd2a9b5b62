package com.miraro.chatbot;

import static org.junit.Assert.assertTrue;

import com.miraro.example.HostActivity;

import org.junit.Test;

public class ChatJobsTest extends SdkTestBase {

    @Test
    public void botChatShowsWelcome() {
        HostActivity host = startHost("showElva");
        ChatMainActivity chat = nextScreen(host, ChatMainActivity.class);
        waitFor("welcome", () -> texts(chat.getWindow().getDecorView()).contains("offline helper"));
        System.out.println(texts(chat.getWindow().getDecorView()));
    }
}
