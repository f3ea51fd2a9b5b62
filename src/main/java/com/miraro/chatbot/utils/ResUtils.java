/*
 * getId resolves names at run time. setResourcesByLocale and clearResources are a pair that change
 * and then restore the locale of one Resources object. getResourcesByLocale reads a single string
 * in another language through a throwaway configuration context. The weak reference lets
 * clearResources find the changed object without keeping it alive.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Finds the SDK's resources by name in the app's package, so the SDK needs no R class of its own,
 * and switches them to the chat user's language.
 */
public class ResUtils {
	/**
	 * The resources whose locale setResourcesByLocale changed, until clearResources puts the
	 * device locale back.
	 */
	private static WeakReference<Resources> changed;

	/**
	 * The resource id, or 0 when no such resource exists.
	 */
	public static int getId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * Applies the locale to this context's resources, so strings and layouts read afterwards
	 * follow it.
	 */
	public static void setResourcesByLocale(Context context, Locale locale) {
		if (context == null || locale == null) {
			return;
		}
		Resources resources = context.getResources();
		// Copying the current configuration keeps density, orientation and everything else; only
		// the locale changes.
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		// Recording the resources here is what lets clearResources undo the change later.
		changed = new WeakReference<Resources>(resources);
	}

	/**
	 * The string in the given language ("en", "ar-SA", "pt_BR"), without touching the context's
	 * own locale.
	 */
	public static String getResourcesByLocale(Context context, String language, int resId) {
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(ABMobileUtil.getDefaultForLocalLanguage(language));
		// Only the temporary context's resources carry the requested locale; the caller's context
		// keeps its own.
		return context.createConfigurationContext(config).getResources().getString(resId);
	}

	/**
	 * Puts the device locale back on the resources setResourcesByLocale changed.
	 */
	public static void clearResources() {
		Resources resources = changed == null ? null : changed.get();
		// The reference is cleared before restoring, so a second call does nothing.
		changed = null;
		if (resources != null) {
			Configuration config = new Configuration(resources.getConfiguration());
			// Locale.getDefault() is what gets restored, whatever the resources held before
			// setResourcesByLocale.
			config.setLocale(Locale.getDefault());
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}
}
