/*
 * Opens one SDK screen through the example host, waits for it to fill, then prints the screen's
 * class name and texts() of its decor view between two marker lines; the system property show
 * picks the screen and defaults to showElva.
 */
package com.miraro.example;

import android.app.Activity;

import com.miraro.chatbot.SdkTestBase;

import org.junit.Test;

/**
 * Runs the example host app against the replacement backend and prints the screen it opens: its
 * class, then every visible text, list rows included. Started by example/run.sh, not by the test
 * suite.
 */
public class ExampleRun extends SdkTestBase {

    @Test
    public void run() throws Exception {
        String show = System.getProperty("show", "showElva");
        HostActivity host = startHost(show);
        Activity screen = nextScreen(host, null);
        // The fixed pause gives the screen time to load its content before its texts are read.
        Thread.sleep(3000);
        waitFor("the screen to settle", () -> true);
        System.out.println("=== screen " + screen.getClass().getSimpleName() + " (" + show + ")");
        System.out.print(texts(screen.getWindow().getDecorView()));
        System.out.println("=== end");
    }
}
