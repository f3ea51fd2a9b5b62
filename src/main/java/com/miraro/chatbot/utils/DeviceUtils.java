/*
 * Builds JSON device profiles for the chat service from the host app, user and device values held
 * by ElvaServiceController and ElvaData, plus Android system services for network, battery,
 * storage and carrier data. Each builder fills three sections, APPLICATION, HARDWARE and OTHER,
 * and nests them, with an optional CUSTOMDATA string, in one result object. getPhoneInfo gives the
 * fullest profile, getPhoneDefaultInfo a subset that needs no Context, and getPhoneInfoForWeb a
 * middle set. getGameInfoPhoneInfoForWeb serializes the web profile and falls back to the default
 * profile when it yields nothing. The private helpers turn a sticky battery broadcast and the
 * active network into display strings.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.facebook.device.yearclass.YearClass;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; every profile is rebuilt from current controller state on each call,
 * so nothing is cached between calls.
 */
public final class DeviceUtils {

    //get Network Type
    private static String getNetworkType(Context context){
        String strNetworkType = "Unknown";
        ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager != null) {
            NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                strNetworkType = networkInfo.getTypeName();
            }
        }
        return strNetworkType;
    }

    /**
     * Get the current battery level as a percentage
     *
     * @param batteryIntent
     * @return
     */
    private static String getBatteryLevel(Intent batteryIntent) {
        // Level and scale come from the same sticky ACTION_BATTERY_CHANGED intent, and -1 is the
        // default for a missing extra.
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Get level as an percentage information:
        int batteryLevel = (int) (100.0f * level / scale);
        // The percentage is computed in float before the int cast, which truncates, so level 57 on
        // scale 200 gives 28.5 and returns "28%".
        return batteryLevel + "%";
    }

    /**
     * Get whether the phone is charging
     *
     * @param batteryIntent
     * @return
     */
    private static String getBatteryStatus(Intent batteryIntent) {
        // Both BATTERY_STATUS_CHARGING and BATTERY_STATUS_FULL count as charging, so a full
        // battery on the charger reports "Charging". Any other status, including the -1 default
        // for a missing extra, reports "Not charging".
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Are we charging / charged?
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        if (isCharging) {
            return "Charging";
        } else {
            return "Not charging";
        }
    }

    public static JSONObject getPhoneInfo(Context context) {
        // deviceToken stays null unless the stored token is non-empty.
        String deviceToken = null, szPlatForm = "android", strLanguage, szSDKVerison;
        JSONObject gameInfo = null;
        JSONObject applicationInfo = new JSONObject();
        JSONObject hardwareInfo = new JSONObject();
        JSONObject otherInfo = new JSONObject();
        try {
            applicationInfo.put("Name", ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
            applicationInfo.put("Application_Identifier", ElvaServiceController.getInstance().getManufacturerInfo().getHostPackageName());
            applicationInfo.put("Application_Version", ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion());
            applicationInfo.put("ServerId", ElvaServiceController.getInstance().getUserInfo().getServerId());

            hardwareInfo.put("AdvertiseId", ElvaServiceController.getInstance().getDeviceInfo().getAdvertiseId());
            hardwareInfo.put("DeviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
            hardwareInfo.put("Device_Model", Build.MODEL);


            otherInfo.put("OS_Version", Build.VERSION.RELEASE);
            otherInfo.put("Platform", szPlatForm);
            strLanguage = ElvaData.getInstance().getUserLanguage();

            otherInfo.put("Language", strLanguage);
            szSDKVerison = Constants.SDK_VERSION;
            otherInfo.put("SDK_Version", szSDKVerison);
            otherInfo.put("parseRegisterId", ElvaServiceController.getInstance().getUserInfo().getParseId());

            // YearClass estimates the device's performance year from its hardware; the int is
            // stored as a string.
            otherInfo.put("yearClass", Integer.toString(YearClass.get(context)));

            // A missing or empty token is written as "", so the DeviceToken key is present even
            // without a token.
            if (!CommonUtils.isEmpty(ElvaServiceController.getInstance().getUserInfo().getDeviceToken())) {
                deviceToken = ElvaServiceController.getInstance().getUserInfo().getDeviceToken();
                otherInfo.put("DeviceToken", deviceToken);
            } else {
                otherInfo.put("DeviceToken", "");
            }

            // Storage figures are read only when the controller's permissionFlag is set; otherwise
            // both space keys are left out of HARDWARE.
            if(ElvaServiceController.getInstance().permissionFlag){
                //get Phone Memory Remaining Space
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                double sdAvailableSize;
                double sdTotalSize;
                // The long-returning StatFs methods exist from API 18 (JELLY_BEAN_MR2), and older
                // devices use the int variants. In both branches the product is computed in
                // double, so a large block count cannot overflow int.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Dividing available bytes by 2^30 gives GB, and the next line rounds to two
                    // decimals: 12.3456 becomes 1234.56, rounds to 1235, and ends as 12.35.
                    sdAvailableSize = (double)stat.getAvailableBlocksLong() * (double)stat.getBlockSizeLong() / 1073741824;
                    sdAvailableSize = Math.round(sdAvailableSize * 100) / 100.0;

                    //get Phone Memory Total Space
                    sdTotalSize = (double)stat.getBlockCountLong() * (double)stat.getBlockSizeLong() / 1073741824;
                    sdTotalSize = Math.round(sdTotalSize * 100) / 100.0;
                } else {
                    sdAvailableSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() / 1073741824;
                    sdAvailableSize = Math.round(sdAvailableSize * 100) / 100.0;
                    //get Phone Memory Total Space
                    sdTotalSize = (double)stat.getBlockCount() * (double)stat.getBlockSize() / 1073741824;
                    sdTotalSize = Math.round(sdTotalSize * 100) / 100.0;
                }

                // Stored as text, for example "12.35 GB".
                hardwareInfo.put("Free_Space_Phone", sdAvailableSize + " " + "GB");
                hardwareInfo.put("Total_Space_Phone", sdTotalSize + " " + "GB");
            }


            // Registering a null receiver returns the last sticky battery intent without keeping a
            // registration, so nothing needs unregistering. The result is null when no such
            // broadcast has been sent.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                hardwareInfo.put("Battery_Level", getBatteryLevel(batteryIntent));
                hardwareInfo.put("Battery_Status", getBatteryStatus(batteryIntent));
            }

            // Carrier holds the network operator name and Country_Code the SIM's ISO country code.
            // Both are skipped when the telephony service is unavailable.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                otherInfo.put("Carrier", tm.getNetworkOperatorName());
                otherInfo.put("Country_Code", tm.getSimCountryIso());
            }


            // A SecurityException drops only Network_Type, and the rest of the profile is still
            // built.
            try {
                otherInfo.put("Network_Type", getNetworkType(context));
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // The result object is created only here, so any exception thrown above leaves the
            // method returning null. A failure after this point returns the object as far as it
            // was filled.
            gameInfo = new JSONObject();
            // CUSTOMDATA is added only for a non-null, non-empty string.
            if (ElvaServiceController.getInstance().getUserInfo().getCustomData() != null && !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals(""))
                gameInfo.put("CUSTOMDATA", ElvaServiceController.getInstance().getUserInfo().getCustomData());

            gameInfo.put("APPLICATION", applicationInfo);
            gameInfo.put("HARDWARE", hardwareInfo);
            gameInfo.put("OTHER", otherInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gameInfo;

    }

    /**
     * Builds a profile from controller values, ElvaData and Build constants alone, with no
     * storage, battery, carrier, network or yearClass entries. getGameInfoPhoneInfoForWeb uses it
     * as a fallback, and it returns null if an exception occurs before the result object is
     * created.
     */
    public static JSONObject getPhoneDefaultInfo() {
        String szPlatForm = "android", strLanguage, szSDKVerison;
        JSONObject gameInfo = null;
        JSONObject applicationInfo = new JSONObject();
        JSONObject hardwareInfo = new JSONObject();
        JSONObject otherInfo = new JSONObject();
        try {
            applicationInfo.put("Name", ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
            applicationInfo.put("Application_Identifier", ElvaServiceController.getInstance().getManufacturerInfo().getHostPackageName());
            applicationInfo.put("Application_Version", ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion());

            hardwareInfo.put("Device_Model", Build.MODEL);

            otherInfo.put("Platform", szPlatForm);
            strLanguage = ElvaData.getInstance().getUserLanguage();

            otherInfo.put("Language", strLanguage);
            // Country_Code holds the user language here, which keeps the key present for
            // SendLogUtil.setGameInfo; its getString call throws when the key is absent.
            otherInfo.put("Country_Code", strLanguage);

            szSDKVerison = Constants.SDK_VERSION;
            otherInfo.put("SDK_Version", szSDKVerison);

            otherInfo.put("OS_Version", Build.VERSION.RELEASE);

            gameInfo = new JSONObject();
            if (ElvaServiceController.getInstance().getUserInfo().getCustomData() != null && !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals(""))
                gameInfo.put("CUSTOMDATA", ElvaServiceController.getInstance().getUserInfo().getCustomData());

            gameInfo.put("APPLICATION", applicationInfo);
            gameInfo.put("HARDWARE", hardwareInfo);
            gameInfo.put("OTHER", otherInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gameInfo;

    }

    /**
     * Returns null at once for a null context. Only JSONException is caught, so other runtime
     * exceptions, such as one from a missing controller info object, propagate to the caller.
     */
    private static JSONObject getPhoneInfoForWeb(Context context) {
        String strLanguage, szSDKVerison;
        JSONObject gameInfo = null;
        JSONObject applicationInfo = new JSONObject();
        JSONObject hardwareInfo = new JSONObject();
        JSONObject otherInfo = new JSONObject();
        if(context == null) return null;
        try {
            //get Phone Battery Level And Status
            if(ElvaServiceController.getInstance().permissionFlag){
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryIntent != null) {
                    hardwareInfo.put("Battery_Level", getBatteryLevel(batteryIntent));
                    hardwareInfo.put("Battery_Status", getBatteryStatus(batteryIntent));
                }
            }

            applicationInfo.put("Name", ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
            applicationInfo.put("Application_Identifier", ElvaServiceController.getInstance().getManufacturerInfo().getHostPackageName());
            applicationInfo.put("Application_Version", ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion());

            hardwareInfo.put("Device_Model", Build.MODEL);

            otherInfo.put("OS_Version", Build.VERSION.RELEASE);
            otherInfo.put("Platform", "android");
            strLanguage = ElvaData.getInstance().getUserLanguage();

            otherInfo.put("Language", strLanguage);
            // Country_Code first takes the user language and is overwritten below by the SIM
            // country code when telephony is available.
            otherInfo.put("Country_Code", strLanguage);
            szSDKVerison = Constants.SDK_VERSION;
            otherInfo.put("SDK_Version", szSDKVerison);
            otherInfo.put("yearClass", Integer.toString(YearClass.get(context)));
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                otherInfo.put("Carrier", tm.getNetworkOperatorName());
                otherInfo.put("Country_Code", tm.getSimCountryIso());
            }
            //get Phone Network Type
            try {
                otherInfo.put("Network_Type", getNetworkType(context));
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // As in the other builders, an exception before this point returns null, not a partial
            // profile.
            gameInfo = new JSONObject();
            if (ElvaServiceController.getInstance().getUserInfo().getCustomData() != null && !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals(""))
                gameInfo.put("CUSTOMDATA", ElvaServiceController.getInstance().getUserInfo().getCustomData());

            gameInfo.put("APPLICATION", applicationInfo);
            gameInfo.put("HARDWARE", hardwareInfo);
            gameInfo.put("OTHER", otherInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gameInfo;
    }

    /**
     * A null context gives a null web profile and an empty string, which switches to the default
     * profile. "" is returned only if that profile also serializes empty.
     */
    public static String getGameInfoPhoneInfoForWeb(Context context) {
        JSONObject phoneInfo = DeviceUtils.getPhoneInfoForWeb(context);
        String jsonStr = "";
        if(phoneInfo != null) {
            jsonStr = phoneInfo.toString();
        }
        
        if(CommonUtils.isEmpty(jsonStr)){
            jsonStr = getPhoneDefaultInfo().toString();
            if(CommonUtils.isEmpty(jsonStr)){
                return "";
            }
        }
        return jsonStr;
    }
}
