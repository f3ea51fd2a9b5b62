/*
 * Plays the host app inside Robolectric against the replacement backend, so each test drives the
 * SDK's real screens. startHost builds HostActivity and waits for SDK init. nextScreen takes the
 * intent the SDK fired and builds that activity. Every controller goes into screens so
 * closeScreens can tear them all down after the test. waitFor is the one polling loop: it runs the
 * main looper between checks, so posted UI work and background replies both get to move. The view
 * helpers read views by id name and search visible text, including adapter rows and web pages, so
 * tests assert on what a user would see.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.example.HostActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import supportbackend.SupportBackend;

/**
 * Starts the replacement backend and plays the host app: its launcher activity inits the SDK and
 * opens a screen, and the screens the SDK starts are brought up as Android would. Conscrypt is
 * off, because as the JVM's first security provider it breaks the backend's TLS server.
 */
@RunWith(BackendRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class SdkTestBase {
    /**
     * Shared by every test of the class and started once. closeScreens resets its broker switches
     * and recorded requests after each test.
     */
    protected static SupportBackend backend;
    /**
     * Holds every controller built by startHost or nextScreen, in creation order. JUnit 4 makes a
     * new instance per test, so the list starts empty for each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void startBackend() throws Exception {
        // Sends Robolectric's log output to stdout, so SDK logs show in the test output.
        ShadowLog.stream = System.out;
        backend = SupportBackend.start();
    }

    /** Closes every screen a test opened, so its chat session ends before the next test. */
    @After
    public void closeScreens() {
        // Runs newest first, so a screen closes before the screen that opened it, ending with the
        // host.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                // A failing teardown is printed and skipped, so the remaining screens still close.
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Runs the tasks that the destroy callbacks posted before the shared state is reset.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the fault switches a test may have set, so the next test gets normal replies and
        // accepted logins.
        backend.broker().kcpErrorCode = null;
        backend.broker().dropLogins = false;
        // A test that changed the language (for example to "pt_BR") is reset to null, which falls
        // back to the device language. When the SDK is running, this waits until the bot data is
        // marked loaded again.
        if (!ElvaData.getInstance().getUserLanguage().equals(Locale.getDefault().getLanguage())) {
            ElvaData.getInstance().setUserLanguage(null);
            if (ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                waitFor("the bot files of the default language", () -> AIBotManager.isLocalGetData);
            }
        }
        // Forgets recorded requests, so waitForRequest and backend.requests in the next test see
        // only that test's traffic.
        backend.clearRequests();
    }

    /** Starts the host with the given show extra and waits until the SDK is initialized. */
    protected HostActivity startHost(String show) {
        // Each test is a fresh install: no settings kept from an earlier test's host.
        RuntimeEnvironment.getApplication().getSharedPreferences("com_ab_shared_preferences", 0).edit().clear().commit();
        // Registers HostActivity as the package's MAIN/LAUNCHER activity, as an installed app
        // would have it. addActivityIfNotPresent keeps repeated tests from adding it twice.
        ComponentName host = new ComponentName(RuntimeEnvironment.getApplication(), HostActivity.class);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(host);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(host, filter);
        // show may be null, in which case the host gets a null extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("show", show);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, intent);
        // The controller is added before setup, so a screen that throws during setup is still
        // closed in closeScreens.
        screens.add(controller);
        HostActivity activity = controller.setup().get();
        waitFor("SDK initialized", () -> ElvaServiceController.getInstance().getIsElvaServiceInitilized());
        return activity;
    }

    /** Opens the bot chat once the local bot is ready, as a host would call it. */
    protected ChatMainActivity openBotChat() {
        // Uses a host with no show extra. The chat is opened afterwards by the SDK call below.
        HostActivity host = startHost(null);
        // showElva is called only after the local bot data is flagged as loaded.
        waitFor("the local bot", () -> AIBotManager.isLocalGetData);
        ELvaChatServiceSdk.showElva(HostActivity.USER_NAME, HostActivity.USER_ID, HostActivity.SERVER_ID, "1");
        // Fails the test unless the screen started is ChatMainActivity.
        ChatMainActivity chat = nextScreen(host, ChatMainActivity.class);
        // The chat's rendered content must include "offline helper" before the caller starts
        // typing.
        waitForText(chat, "offline helper");
        return chat;
    }

    /** Types the text into the chat input and taps send. */
    protected static void send(Activity chat, String text) {
        ((EditText) view(chat, "ab__input_edit")).setText(text);
        // The click runs whatever send listener the SDK attached. Callers then wait for the reply
        // with waitForText.
        view(chat, "ab__input_send_btn").performClick();
    }

    /**
     * Brings up the next activity the app started, which must be of the given class (any class
     * when type is null).
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextScreen(Activity from, Class<T> type) {
        // A one-slot array, because the lambda can only capture an effectively final local and
        // must hand the intent out.
        Intent[] started = new Intent[1];
        waitFor("a started screen", () -> {
            // Starts made from the application context (such as the static showElva call) are
            // checked first, then those made by the given activity. Each read consumes the intent,
            // so it is handed out only once.
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started[0] == null) {
                started[0] = shadowOf(from).getNextStartedActivity();
            }
            return started[0] != null;
        });
        // Relies on an explicit intent, since the class is taken from its component.
        String name = started[0].getComponent().getClassName();
        if (type != null && !type.getName().equals(name)) {
            fail("started " + name + ", not " + type.getName());
        }
        try {
            // Builds the activity with the started intent itself, so its extras reach the new
            // screen.
            ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(name), started[0]);
            screens.add(controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the screen as Android does when it goes away. */
    protected void destroy(Activity screen) {
        // Matches by identity. A screen not in the list is left alone.
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
                // Removing during the loop is followed straight away by return, so the iterator is
                // never advanced after the change.
                screens.remove(controller);
                return;
            }
        }
    }

    /** Runs the main looper and waits, up to 20 s, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // Deadline is 20000 ms from now. With 50 ms sleeps that is about 400 checks.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Idling before each check runs callbacks that background threads posted to the
                // main thread.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The condition is checked once more after the deadline passes before the test
                // fails, so a slow last round still counts.
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What a web view shows: the URL it loaded, or the text of the HTML it was given. */
    protected static String page(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        // HTML given by loadDataWithBaseURL wins over a loaded URL. Tags are stripped, so "<p>Hi
        // <b>you</b></p>" gives "page Hi you\n".
        if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
            return "page " + shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]+>", "") + "\n";
        }
        // A web view that never loaded anything adds nothing.
        return url == null ? "" : "page " + url + "\n";
    }

    /** The view of the given id name on the screen. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V view(Activity activity, String id) {
        // Looks the id up by name in the app's package, so tests use layout names such as
        // "ab__input_edit". The cast is unchecked, so the wrong V fails at the caller.
        return (V) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** The rows a list shows now, built by its adapter. */
    protected static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        // Each row is built fresh through getView with no recycled view, so these are new views,
        // not the ones on screen. Clicks on them still run the listeners the adapter attached. A
        // null adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** Clicks the first text in the list's rows that contains the given text. */
    protected static void clickText(ListView list, String text) {
        // Only the first matching row is clicked.
        for (View row : rows(list)) {
            if (clickText(row, text)) {
                return;
            }
        }
        fail("no row shows " + text);
    }

    /**
     * Clicks the view showing the text, or the nearest view around it that listens for clicks.
     * Returns false when no visible view shows it.
     */
    protected static boolean clickText(View root, String text) {
        View hit = findText(root, text);
        if (hit == null) {
            return false;
        }
        View target = hit;
        // Climbs parents until one has a click listener or the parent is no longer a View. If none
        // has one, the text view itself is clicked.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.hasOnClickListeners() ? target : hit).performClick();
        return true;
    }

    /**
     * Depth-first search for the first visible TextView (buttons included) whose text contains the
     * given text. Hidden subtrees are skipped. A ListView is searched only through its attached
     * children, not through its adapter.
     */
    protected static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = findText(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Waits until the screen shows the text. */
    protected static void waitForText(Activity screen, String text) {
        // Uses texts, so adapter rows and web pages count. The match is a substring of the joined
        // text.
        waitFor("\"" + text + "\" on " + screen.getClass().getSimpleName(), () -> texts(screen.getWindow().getDecorView()).contains(text));
    }

    /** The human agent's stand-in: POST /agent/&lt;action&gt; on the backend with the given fields. */
    protected static void agent(String action, String... namesAndValues) {
        // Arguments come in name, value pairs. Values are URL-encoded and names are not, so
        // ("msg", "a b") gives "msg=a+b".
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                        .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://cs30.net/agent/" + action).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // Any status but 200 fails the test. An IOException also fails it, as an
            // AssertionError.
            assertEquals(200, c.getResponseCode());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the backend has got a request whose path ends so, and returns the last one. */
    protected static SupportBackend.Request waitForRequest(String path) {
        // The list is fetched again after the wait and its last element returned.
        waitFor("a request to " + path, () -> !backend.requests(path).isEmpty());
        List<SupportBackend.Request> list = backend.requests(path);
        return list.get(list.size() - 1);
    }

    /** Every visible text in the view tree, lists' rows included, joined with newlines. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A WebView is also a ViewGroup, so its children are still visited below.
        if (view instanceof WebView) {
            sb.append(page((WebView) view));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        // A ListView's rows come from its adapter, every index up to getCount, so rows not on
        // screen are included too.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), sb);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
