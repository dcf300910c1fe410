/*
 * The Java side's messages to the game. The game's native side is not part of this project, so
 * OnConsole writes each message to the log under the tag "zendo", where its host or a test reads it.
 */
package com.welsatec.util;

import android.util.Log;

public class g
{
  private static final String TAG = "zendo";

  public static void OnConsole(String name, String value)
  {
    Log.i(TAG, "OnConsole " + name + " " + value);
  }
}
