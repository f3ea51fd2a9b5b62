/*
 * Hosts a full-screen WebView that shows a forum page chosen from the launch extras, and passes
 * the page's file-upload requests to a system picker. onCreate copies the extras and, only when
 * there are any, inflates the layout and calls initView. initView builds the query map through
 * getSetReqData, wires the header buttons and loads the URL on the UI thread. Back presses step
 * through WebView history before finishing. MyWebChromeClient checks the storage permission, keeps
 * the page's upload callback in mUM or mUMA and starts a picker, whose result onActivityResult
 * hands back to that callback.
 */
package com.miraro.chatbot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.AndroidBug5497Workaround;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QAWebActivity extends Activity {
    /**
     * Request code for the file picker; onActivityResult routes only this code to the upload
     * callbacks.
     */
    private static final int FILE_CHOSE_RESULT_CODE = 1;
    /**
     * Passed as the request code to requestPermissions; onRequestPermissionsResult does not branch
     * on it.
     */
    private static final int WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Copy of the launch extras; it stays null when the activity starts without extras, and then
     * no view or WebView is set up.
     */
    private Bundle bundle;
    private WebView mWebView;
    private TextView tv_ab_qa_title;
    private LinearLayout ll_ab_qa_back;
    private LinearLayout ll_ab_qa_close;
    private ProgressBar ab__webview_progress;
    /**
     * Pending upload callback for the openFileChooser overloads; set to null once a value is
     * delivered, so each callback is answered at most once.
     */
    private ValueCallback mUM;//used below Android 5.0
    /**
     * Pending upload callback for onShowFileChooser; the same hand-back-then-null rule applies.
     */
    private ValueCallback<Uri[]> mUMA;//used on Android 5.0 and above
    /**
     * Forum base URL ending in "?", written by getSetReqData and then read by initView.
     */
    private String showFlagUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent carries no extras; the rest of setup is skipped
        // in that case and onDestroy guards for it.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            bundle = new Bundle(extras);
            setTheme(16974105);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Layout and view ids are looked up by name at runtime through ResUtils rather than
            // through generated constants.
            setContentView(ResUtils.getId(this, "layout", "ab_qa_webview"));
            initView();
        }
    }

    private void initView() {
        // Must run before the next line, because getSetReqData is what assigns showFlagUrl.
        Map<String, String> map = getSetReqData();
        String url = CommonUtils.addString(showFlagUrl, map);
        mWebView = findViewById(ResUtils.getId(this, "id", "ab__webview_main"));
        mWebView.setWebChromeClient(new MyWebChromeClient());
        tv_ab_qa_title = findViewById(ResUtils.getId(this, "id", "tv_ab_qa_title"));
        ll_ab_qa_back = findViewById(ResUtils.getId(this, "id", "ll_ab_qa_back"));
        ll_ab_qa_close = findViewById(ResUtils.getId(this, "id", "ll_ab_qa_close"));
        ab__webview_progress = findViewById(ResUtils.getId(this, "id", "ab__webview_progress"));
        QACommunityClickListener qaClickListener = new QACommunityClickListener();
        ll_ab_qa_back.setOnClickListener(qaClickListener);
        ll_ab_qa_close.setOnClickListener(qaClickListener);
        displayWebViewDirect(url);
    }

    /**
     * Chooses the forum base URL and collects the query values that are appended to it.
     */
    private Map<String, String> getSetReqData() {
        Map<String, String> map = new HashMap<>();
        String appid = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        String uid = bundle.getString("uid");
        String nickname = bundle.getString("nickname");
        String showtype = bundle.getString("showtype");
        String keywords = bundle.getString("keywords");
        // Only a showtype of exactly "1" selects the best-list page. Any other value, including a
        // missing one, selects the general forum.
        if (!CommonUtils.isEmpty(showtype) && showtype.equals("1")) {
            // An mqttType other than 0 or -1 takes the URL from NetMQTT; 0 or -1 takes it from
            // ABKCPMqtt.
            if (ABKCPMqttHelper.mqttType != 0 && ABKCPMqttHelper.mqttType != -1) {
                showFlagUrl = NetMQTT.getForumBestUrl();
            } else {
                showFlagUrl = ABKCPMqtt.getForumBestUrl();
            }
            // An empty result falls back to a fixed address that already ends in "?". Otherwise
            // "/?" is appended, so both paths give a base that ends with "?".
            if (CommonUtils.isEmpty(showFlagUrl)) {
                showFlagUrl = "https://support.example/forum/home/index/bestlist/?";
            } else {
                showFlagUrl += "/?";
            }
        } else {
            if (ABKCPMqttHelper.mqttType != 0 && ABKCPMqttHelper.mqttType != -1) {
                showFlagUrl = NetMQTT.getForumUrl();
            } else {
                showFlagUrl = ABKCPMqtt.getForumUrl();
            }
            if (CommonUtils.isEmpty(showFlagUrl)) {
                showFlagUrl = "https://support.example/forum/?";
            } else {
                showFlagUrl += "/?";
            }
        }
        if (!CommonUtils.isEmpty(nickname)) {
            // nickname and keywords are URL-encoded and added only when non-empty. appid, uid and
            // l are always put as they are, so a missing uid is stored as a null value.
            map.put("nickname", URLEncoder.encode(nickname));
        }
        if (!CommonUtils.isEmpty(keywords)) {
            map.put("keywords", URLEncoder.encode(keywords));
        }
        map.put("appid", appid);
        map.put("uid", uid);
        map.put("l", ElvaData.getInstance().getUserLanguage());
        return map;
    }

    /**
     * runOnUiThread runs the task at once when called on the UI thread, which is the case from
     * onCreate, and otherwise posts it.
     */
    public void displayWebViewDirect(final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applied before the page loads, so the layout adjustment is in place when the
                // keyboard first opens.
                AndroidBug5497Workaround.assistActivity(QAWebActivity.this);
                initWebview(url);
                initSetWebViewClient();
            }
        });
    }

    private void initWebview(String url) {
        mWebView.requestFocus();
        // Caching is turned off, so each visit fetches the forum page fresh.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.WHITE);
        // Downloads started by the page are handed to MyWebDownLoader instead of being dropped.
        mWebView.setDownloadListener(new MyWebDownLoader(this));
        mWebView.loadUrl(url);
    }

    private void initSetWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (View.VISIBLE != ab__webview_progress.getVisibility()) {
                    ab__webview_progress.setVisibility(View.VISIBLE);
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The header title changes only when the page has a non-empty title, so an
                // untitled page keeps the previous one.
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    tv_ab_qa_title.setText(title);
                }
            }
        });
    }

    private class QACommunityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The clicked view's id is compared with ids resolved by name. Back walks WebView
            // history first, and Close always finishes.
            int idViewId = v.getId();
            if (idViewId == ResUtils.getId(QAWebActivity.this, "id", "ll_ab_qa_back")) {
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    hideIMM();
                    finish();
                }
            } else if (idViewId == ResUtils.getId(QAWebActivity.this, "id", "ll_ab_qa_close")) {
                hideIMM();
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Shares the back button's rule: go back in page history while there is any, otherwise
        // hide the keyboard and finish.
        exitActivity();
    }

    private void exitActivity() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            hideIMM();
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN, taps outside a focused text field hide the keyboard. Any exception
        // is printed and the event is reported as not consumed.
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View view = getCurrentFocus();
                if (isShouldHideInput(view, ev)) {
                    hideIMM();
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * if user click position not in inputView, will hide keyBoard
     *
     * @return false if click pos in inputView or view is not an input; else return true
     */
    private boolean isShouldHideInput(View view, MotionEvent ev) {
        // The view's window position is compared with the raw touch point using strict bounds.
        // Example: a field at (100,200) sized 300x50 covers x 100..400 and y 200..250; a touch at
        // x=100 lies on the edge, is not inside, and hides the keyboard.
        if (view != null && (view instanceof EditText)) {
            int[] leftTop = {0, 0};
            //get absolute position to inputView on screen
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            float rawX = ev.getRawX();
            float rawY = ev.getRawY();
            if (rawX > left && rawX < right
                    && rawY > top && rawY < bottom)//click area in input
            {
                return false;
            } else {// out of input area
                return true;
            }
        }
        return false;
    }

    /**
     * hide soft keyboard
     */
    public void hideIMM() {
        // The keyboard is hidden only when the input manager reports it active and some view holds
        // focus, since the window token comes from that view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            boolean isOpen = imm.isActive();
            if (isOpen) {
                View view = getCurrentFocus();
                if (null != view) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    private class MyWebChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar hides once loading reaches 60 percent and shows below that. For example, 45
            // shows it and 60 hides it.
            if (60 <= newProgress) {
                if (View.GONE != ab__webview_progress.getVisibility()) {
                    ab__webview_progress.setVisibility(View.GONE);
                }
            } else {
                if (View.VISIBLE != ab__webview_progress.getVisibility()) {
                    ab__webview_progress.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The three openFileChooser overloads are not overrides of the public WebChromeClient API.
         * They share mUM and the same request code. The one- and three-argument forms ask for
         * images and the two-argument form for any type. acceptType and capture are not read.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            boolean isSuccess = onActivityResultCheckSelfPermission(QAWebActivity.this, WRITE_EXTERNAL_STORAGE);
            if (isSuccess) {
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
            }
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            boolean isSuccess = onActivityResultCheckSelfPermission(QAWebActivity.this, WRITE_EXTERNAL_STORAGE);
            if (isSuccess) {
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Browser"), FILE_CHOSE_RESULT_CODE);
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            boolean isSuccess = onActivityResultCheckSelfPermission(QAWebActivity.this, WRITE_EXTERNAL_STORAGE);
            if (isSuccess) {
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
            }
        }

        //android5.0以上使用
        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            //在Android6.0上，判断是否有磁盘读写权限（6.0以下默认有读写磁盘权限）
            boolean isSuccess = onActivityResultCheckSelfPermission(QAWebActivity.this, WRITE_EXTERNAL_STORAGE);
            if (isSuccess) {
                // A callback still pending from an earlier request is answered with null before it
                // is replaced, so the page is not left waiting on it.
                if (mUMA != null) {
                    mUMA.onReceiveValue(null);
                    mUMA = null;
                }
                mUMA = filePathCallback;
                // createIntent builds the picker intent from the page's file input settings.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // Returning false tells WebView the callback will not be invoked, so mUMA is
                    // cleared so a later result is not delivered to it.
                    mUMA = null;
                    return false;
                }
            } else {
                mUMA = null;
                return false;
            }
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK and CANCELED results for the picker request code reach the callbacks; other
        // codes and results are ignored.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case FILE_CHOSE_RESULT_CODE:
                    activityResultOK(data, resultCode);
                    break;
                default:
                    break;
            }
        } else if (Activity.RESULT_CANCELED == resultCode) {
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
     * 在Android6.0上，判断是否有磁盘读写权限（6.0以下默认有读写磁盘权限）
     */
    private boolean onActivityResultCheckSelfPermission(final Activity act, final int requestCode) {
        // Returns true at once below Android M or when write access is already granted. Otherwise
        // it starts the permission request, directly or from the OK button of a rationale dialog,
        // and returns false. The picker then does not open on that call, and the page has to ask
        // again after the user grants access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (act.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(act, act.getString(ResUtils.getId(act, "string", "permission_denied_message")), "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            requestCode);//需要override onRequestPermissionsResult方法
                                }
                            }
                        });
                return false;
            } else {// Do not set message tips, then request permission directly.
                act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);//需要override onRequestPermissionsResult方法
                return false;
            }
        } else {//已经有权限
            return true;
        }
    }

    /**
     * Shows a single-button dialog; despite the name it has no cancel button, so a tap outside the
     * dialog or the back key is the only way to dismiss it without acting.
     */
    public static void showMessageOKCancel(final Activity act, String message, String btnMsg,
                                           DialogInterface.OnClickListener okListener) {
        // Set message tips.
        new AlertDialog.Builder(act)
                .setMessage(message)
                .setPositiveButton(btnMsg, okListener)
                .create()
                .show();
    }

    /**
     * 当选择文件成功的时候
     */
    private void activityResultOK(Intent data, int resultCode) {
        // The SDK level decides which callback field is served, matching the API level at which
        // WebView moves from openFileChooser to onShowFileChooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mUMA == null) {
                return;
            }
            // parseResult turns the picker's result and intent into the Uri array that
            // onShowFileChooser callbacks expect.
            mUMA.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mUMA = null;
        } else {
            if (null == mUM) {
                return;
            }
            // A result intent with no data passes a null Uri to the page.
            Uri result = data == null ? null : data.getData();
            mUM.onReceiveValue(result);
            mUM = null;
        }
    }

    /**
     * 当打开文件选择界面的时候点击了返回键的时候
     */
    private void activityResultCancel(Intent data, int resultCode) {
        // A cancelled picker answers the pending callback with null, so the page's file input can
        // be used again.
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
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            mUM.onReceiveValue(result);
            mUM = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> deniedList = new ArrayList<>();
        // Collects every permission in this result that was not granted.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(perm);
            }
        }
        // A dialog pointing to the app's settings appears only when some denied permission is also
        // permanently denied. In other cases nothing is shown, and the upload must be started
        // again from the page.
        if (!deniedList.isEmpty() && ABMobileUtil.somePermissionPermanentlyDenied(this, deniedList)) {
            ABMobileUtil.showMessageOKCancel(this,
                    getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")), getString(ResUtils
                            .getId(getApplicationContext(), "string", "setting")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ABMobileUtil.startAppSettings(QAWebActivity.this);
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // WebView database files are deleted by name on every destroy, and a failure is
            // printed and does not stop the rest of the cleanup.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception err) {
            err.printStackTrace();
        }
        // the web view is never created when the activity starts without extras
        if (mWebView == null) {
            return;
        }
        // History, cache, form data and SSL choices are cleared before the WebView is destroyed.
        mWebView.clearSslPreferences();
        mWebView.clearDisappearingChildren();
        mWebView.clearAnimation();
        mWebView.clearView();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.removeAllViews();
        mWebView.freeMemory();
        // An empty page is loaded just before destroy so the last forum page is no longer
        // displayed.
        mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mWebView.destroy();
        mWebView = null;
    }
}
