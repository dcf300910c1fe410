package com.welsatec.util;

/* The game's requests that JniProxy hands on to the activity. */
public interface OnJniListener
{
  void onStartIap(int id);

  boolean onGameRequest(int id);

  void onSubmitLeaderBoard(String leaderBoardId, int score);

  void onSubmitAchievement(String achievementId, float percent);

  void onEventRecord(String event);

  void onEventRecord(String event, String paraString);

  void onEventRecordBegin(String event);

  void onEventRecordEnd(String event);

  void onInterstitialAd();
}
