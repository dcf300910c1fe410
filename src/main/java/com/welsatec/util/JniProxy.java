/*
 * Static entry points through which native game code reads device and app details and forwards
 * game requests to an OnJniListener. The constructor must run first: it stores the activity and
 * listener in static fields and loads the manifest meta-data bundle, and nearly every static
 * method reads those fields, so earlier calls throw NullPointerException. Constructing again
 * replaces the shared activity, listener and bundle, so the most recent instance wins.
 */
package com.welsatec.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JniProxy
{
  private static String TAG = "zendo JniProxy";
  private static Activity mActivity;
  private static OnJniListener mListener;

  private static ApplicationInfo mApplicationInfo;
  private static Bundle mBundle;

  public JniProxy(Activity activity, OnJniListener listener)
  {
    // These are static, so any later JniProxy construction overwrites them for every caller.
    mActivity = activity;
    mListener = listener;

    try
    {
      // If this lookup fails, mBundle stays null and both GetMeta methods throw.
      mApplicationInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
      mBundle = mApplicationInfo.metaData;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.e(TAG, "init application info failed.");
      e.printStackTrace();
    }
  }

  /*获取apk全路径*/
  public static String GetResourcePath(){
      return mActivity.getApplication().getPackageResourcePath();
  }

  public static String GetPackageName(){
    return mActivity.getPackageName();
  }

  /*获取storage地址*/
  public static String GetStoragePath(){
    // The path is built by string concatenation under the external storage root, following the
    // per-app files directory layout, and ends with a slash.
    String result = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+mActivity.getPackageName()+"/files/";
    return result;
  }

  /*语言*/
  public static String GetLanguage(){
    // Uses Locale.toString, so the result has the form "en_US" or just "en".
    return Locale.getDefault().toString();
  }

  /*获取DeviceID*/
  public static String GetDeviceId()
  {
    /*使用ANDROID_ID作为DeviceId*/
    String DeviceId = "";
    // Reads ANDROID_ID from secure settings; no permission is needed.
    DeviceId = Settings.Secure.getString(mActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    return DeviceId;
  }

  /*获取DeviceImsi*/
  public static String GetDeviceImsi()
  {
    String DeviceImsi;
    TelephonyManager tm = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
    // getSimOperator returns the SIM operator's MCC and MNC digits, not a subscriber identity, and
    // can be empty when no SIM is ready.
    DeviceImsi = tm.getSimOperator();

    return DeviceImsi;
  }

  /*获取SimSerialNumber*/
  public static String GetSimSerialNumber()
  {
    String SimSerialNumber = "";
    return SimSerialNumber;
  }

  /*获取VersionName*/
  public static String GetVersionName() throws PackageManager.NameNotFoundException {
    // Throws NameNotFoundException to the caller instead of returning a default.
    String versionName = mActivity.getPackageManager().getPackageInfo(GetPackageName(), 0).versionName;
    return versionName;
  }


  /*是否有网*/
  public static boolean IsNetworkAvailable(){
    return NetworkConnect.isNetworkConnected(mActivity);
  }

  /*是否飞行模式*/
  public static boolean IsAirplaneModeOn(){
    // A nonzero value means airplane mode is on; 0 is the default when the setting is missing.
    return Settings.System.getInt(mActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
  }

  /*打开应用商店评分*/
  public static void RateGame()
  {
    ShowAppPage(GetPackageName());
  }


  public static void ShowAppPage(String Appid)
  {
    Log.d(TAG, "ShowAppPage " + Appid);
    // Opens the store's details page through the market scheme; when no app handles it, the
    // exception is caught and nothing happens.
    Uri uri = Uri.parse("market://details?id=" + Appid);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, intent);
    } catch (ActivityNotFoundException e) {
      // no store app on this device.
    }
  }

  public static boolean IsAppInstalled(String packageName)
  {
    PackageInfo packageInfo = null;
    try {
      // A package that cannot be found leaves packageInfo null, so the method returns false.
      packageInfo = mActivity.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      // package name not exist.
    }

    return (packageInfo != null);
  }


  /**
   * This method and those below it forward directly to the listener given to the constructor, with
   * arguments and return values unchanged.
   */
  public static void StartIap(int id)
  {
    mListener.onStartIap(id);
  }

  public static boolean Request(int id)
  {
    return mListener.onGameRequest(id);
  }

  public static void SubmitLeaderBoard(String leaderBoardId, int score)
  {
    mListener.onSubmitLeaderBoard(leaderBoardId, score);
  }

  public static void SubmitAchievement(String achievementId, float percent)
  {
    mListener.onSubmitAchievement(achievementId, percent);
  }

  public static void EventRecord(String event)
  {
    mListener.onEventRecord(event);
  }

  public static void EventRecord(String event, String paraString)
  {
    mListener.onEventRecord(event, paraString);
  }

  public static void EventRecordBegin(String event)
  {
    mListener.onEventRecordBegin(event);
  }

  public static void EventRecordEnd(String event)
  {
    mListener.onEventRecordEnd(event);
  }

  public static void InterstitialAd()
  {
    mListener.onInterstitialAd();
  }

  public static String GetDate()
  {
    Date date = new Date(System.currentTimeMillis());
    // Built on each call with the default locale and gives eight digits: year, month and day.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    return sdf.format(date);
  }

  public static String GetMetaString(String strKey)
  {
    // Returns null for a missing key, while GetMetaInt returns 0 for a missing key.
    return mBundle.getString(strKey);
  }

  public static int GetMetaInt(String strKey)
  {
    return mBundle.getInt(strKey);
  }

  /**
   * This method and the two below return fixed values regardless of device state.
   */
  public static String GetChannel()
  {
    return "android_gp";
  }

  public static String GetIP()
  {
    return "203.0.113.10";
  }

  public static String GetLanguageIndex()
  {
    return "1";
  }

  /**
   * Logs the call, ignores a null intent, then starts the activity; an ActivityNotFoundException
   * still propagates to the caller.
   */
  public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }

    activity.startActivity(intent);
  }
}
