/*
 * Gathers device helpers that the chat screens call with their Activity: hiding the soft keyboard,
 * starting voice recognition and the app settings page, checking runtime permissions, and opening
 * the store page. The image-pick path is the only one that chains steps. After the permission
 * check it copies the picked content into the cache with ABDownloadUtil.copy and hands the file to
 * an UploadTask on a new thread. The language helpers are pure string functions that turn a
 * language code into an alias or a Locale.
 */
package com.miraro.chatbot.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.miraro.chatbot.QAWebActivity;
import com.miraro.chatbot.core.sfsapi.UploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Device helpers for the screens: keyboard, voice input, permissions, toasts, store and locale.
 */
public class ABMobileUtil {

	/**
	 * The keyboard is hidden only when some view holds focus, because the call needs that view's
	 * window token; HIDE_NOT_ALWAYS leaves a keyboard the user opened on purpose in place.
	 */
	public static void hideIMM(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (imm != null && imm.isActive() && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * True when a touch lands outside the focused input; false for no view or a view that is not
	 * an input. The bounds are strict: a touch on the edge counts as outside.
	 */
	public static boolean isShouldHideInput(View view, MotionEvent ev) {
		// The raw touch point is compared with the input's window position. For an input at
		// (10,100) sized 200x50, a touch at (50,120) gives false and a touch at (10,120), on its
		// left edge, gives true.
		if (view instanceof EditText) {
			int[] leftTop = {0, 0};
			view.getLocationInWindow(leftTop);
			float x = ev.getRawX();
			float y = ev.getRawY();
			return !(x > leftTop[0] && x < leftTop[0] + view.getWidth()
					&& y > leftTop[1] && y < leftTop[1] + view.getHeight());
		}
		return false;
	}

	public static boolean isSpeechRecognitionActivityPresented(Activity activity) {
		// Flags 0 means any installed activity that declares the speech action counts; a null or
		// empty list means no app handles voice input.
		List<?> handlers = activity.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		return handlers != null && !handlers.isEmpty();
	}

	public static void startVoiceRecognitionActivity(Activity activity, int requestCode) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The free-form model suits dictated sentences; the recognised text comes back to the
		// activity's onActivityResult under requestCode.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// When no recognizer is installed, nothing happens beyond the logged stack trace.
			e.printStackTrace();
		}
	}

	public static void showToastNoMoreThanChars(Context context) {
		// The message is looked up by its resource name at run time through ResUtils, not through
		// a generated R field.
		Toast.makeText(context, context.getString(ResUtils.getId(context, "string", "no_more_than_chars")),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Uploads a picked image once storage may be used: with the permission it copies the image to
	 * the cache and starts the upload, and returns true. Without it, it asks for the permission
	 * (after a rationale dialog when one is due) and returns false; the image is not sent.
	 */
	public static boolean onActivityResultCheckSelfPermission(final Activity act, Intent data, final int requestCode) {
		// Before Android 6.0 the storage permission is granted at install time, so the check only
		// runs from M upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (act.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier denial a dialog explains the need first, and the request is
				// made in the listener given as the OK action; either way the answer arrives in
				// the activity's onRequestPermissionsResult under requestCode.
				showMessageOKCancel(act, act.getString(ResUtils.getId(act, "string", "permission_denied_message")), "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
							}
						});
			} else {
				act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// The picked data is not kept, so after a grant the user has to pick the image again.
			return false;
		}
		// A cancelled pick, or one without a content URI, returns false without touching storage.
		if (data == null || data.getData() == null) {
			return false;
		}
		try {
			// The timestamp gives each pick its own cache file; the name always ends in .jpg,
			// whatever format was picked.
			File file = new File(act.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
			// copy closes both streams; UploadTask runs on a new thread, which keeps the upload
			// off the UI thread that delivers activity results.
			ABDownloadUtil.copy(act.getContentResolver().openInputStream(data.getData()), new FileOutputStream(file));
			new Thread(new UploadTask(file)).start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True when a denied permission can no longer be asked for in the app.
	 */
	public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> deniedPermissions) {
		// Below M there are no runtime denials, so no permission can be permanently denied.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		for (String permission : deniedPermissions) {
			// For a permission that was denied, a false rationale means the user asked not to be
			// asked again, so only the settings page can grant it; one such permission is enough
			// for true.
			if (!activity.shouldShowRequestPermissionRationale(permission)) {
				return true;
			}
		}
		return false;
	}

	public static void showMessageOKCancel(Activity act, String message, String btnMsg,
										   DialogInterface.OnClickListener okListener) {
		QAWebActivity.showMessageOKCancel(act, message, btnMsg, okListener);
	}

	public static void startAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI opens this app's own details page, where its permissions can be
		// switched on.
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null, which is read as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& context.getPackageName().equals(process.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the app's page in the store, or on the store's web site when no store app is there.
	 */
	public static void triggerStoreReview(Activity activity) {
		String pkg = activity.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		// resolveActivity returns null when no installed app handles the market scheme; the web
		// address is then opened in a browser instead.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The language part of a code, e.g. "en-US" and "EN_gb" give "en"; Chinese keeps its script
	 * ("zh-TW" gives "zh-tw"). Null or empty gives "en".
	 */
	public static String getLanguageAlias(String lang) {
		if (CommonUtils.isEmpty(lang)) {
			return "en";
		}
		// Underscores become dashes and the case is folded first: "pt_BR" becomes "pt-br" and then
		// "pt", while "zh_CN" stops at "zh-cn".
		String code = lang.replace('_', '-').toLowerCase(Locale.US);
		if (code.startsWith("zh-")) {
			return code;
		}
		int dash = code.indexOf('-');
		// A code with no dash, or one that starts with a dash, is returned whole; "fr" stays "fr".
		return dash > 0 ? code.substring(0, dash) : code;
	}

	/**
	 * The locale of a code such as "en", "ar-SA" or "pt_BR"; the device locale when it is empty.
	 */
	public static Locale getDefaultForLocalLanguage(String userLanguage) {
		if (CommonUtils.isEmpty(userLanguage)) {
			return Locale.getDefault();
		}
		// Either separator splits the code and only the first two parts are used; Locale
		// lowercases the language and uppercases the country, so "EN_gb" gives en_GB.
		String[] parts = userLanguage.split("[-_]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}
}
