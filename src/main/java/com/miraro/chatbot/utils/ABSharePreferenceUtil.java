/*
 * Wraps one private SharedPreferences file behind static read and write helpers keyed by the
 * constants below. init must run with a non-null Activity first. Until then the null-checked
 * getters return their defaults and the null-checked writers do nothing, but saveBoolean and
 * getBoolean dereference the field directly. Writers use commit, which writes synchronously before
 * returning.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class ABSharePreferenceUtil {

    /**
     * Null until init gets a non-null Activity; a later init replaces it.
     */
    private static SharedPreferences sharedpreferences = null;

    private static final String FILE_NAME = "com_ab_shared_preferences";

    /**
     * Preference keys shared by callers; changing a value orphans data already stored under the
     * old key.
     */
    public static final String AB_INIT_DAU_TIME = "initDauTime";    //初始化dau时间
    public static final String AB_INIT_PROXY_DAU_TIME = "initProxyDauTime";    //初始化代理dau时间

    public static final String AB_SQLITE_FAQOP_LANGUAGE = "sqliteFaqOPLanguage";
    public static final String AB_SQLITE_FAQ_LANGUAGE = "sqliteFaqLanguage";
    public static final String AB_SQLITE_UNREADCOUNT = "unreadCount";
    public static final String AB_GM_CHAT_TIME_STAMP = "gm_chat_time_stamp";
    public static final String AB_FAQDBKEYFORM = "faqDbKeyForm";
    public static final String AB_FAQYYDBKEY = "faqYYDbKey";
    public static final String AB_APPID = "appId";
    public static final String AB_FAQDBKEY = "faqDbKey";
    public static final String AB_SUUID = "suuid";
    public static final String AB_LOCALLANGUAGE = "localLanguage";
    public static final String AB_USERLANGUAGE = "userLanguage";
    public static final String AB_IS_FIRST_INIT = "isFirstInit";

    public static void init(Activity activity) {
        if (activity != null) {
            sharedpreferences = activity.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    public static void saveSPString(String key, String value) {
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static String getSPString(String key) {
        String flag = "";
        if (sharedpreferences != null) {
            return sharedpreferences.getString(key, "");
        }
        return flag;
    }

    /**
     * Defaults to "0" for a missing key, but to "" when init has not run, so callers see different
     * values for the two cases.
     */
    public static String getSPStringZero(String key) {
        String flag = "";
        if (sharedpreferences != null) {
            return sharedpreferences.getString(key, "0");
        }
        return flag;
    }

    public static void saveLong(String key, Long value) {
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    public static long getSPLong(String key) {
        long flag = 0;
        if (sharedpreferences != null) {
            return sharedpreferences.getLong(key, 0);
        }
        return flag;
    }

    public static void saveInt(String key, int value) {
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static int getSPInt(String key) {
        int flag = 0;
        if (sharedpreferences != null) {
            return sharedpreferences.getInt(key, 0);
        }
        return flag;
    }

    /**
     * The parameter names are reversed in meaning: key is the value added, and ping_hosts is the
     * preference key. The stored set is copied before adding, because the set returned by
     * getStringSet must not be modified. Adding a value already present leaves the set unchanged.
     */
    public static void saveSetListString(String key, String ping_hosts) {

        if (sharedpreferences != null) {
            Set<String> hosts = new HashSet<String>(sharedpreferences.getStringSet(ping_hosts, new HashSet<String>()));
            hosts.add(key);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putStringSet(ping_hosts, hosts);
            editor.commit();
        }
    }


    /**
     * Returns a fresh mutable copy, or an empty set when init has not run or the key is missing.
     */
    public static Set<String> getSetListString(String ping_hosts) {
        Set<String> hosts = new HashSet<String>();
        if (sharedpreferences != null) {
            hosts = new HashSet<String>(sharedpreferences.getStringSet(ping_hosts, new HashSet<String>()));
        }
        return hosts;
    }

    /**
     * 保存布尔值
     */
    public static boolean saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * 读取布尔值，默认 false
     */
    public static boolean getBoolean(String key) {
        return sharedpreferences.getBoolean(key, false);
    }
}
