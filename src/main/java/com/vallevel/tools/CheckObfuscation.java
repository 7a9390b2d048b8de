package com.vallevel.tools;

import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Logs at start-up whether this build's class names were obfuscated.
 */
public class CheckObfuscation
{
  public static void logObfuscationStatus()
  {
    // An obfuscated build renames this class, so its simple name no longer matches.
    boolean obfuscated = !"CheckObfuscation".equals(CheckObfuscation.class.getSimpleName());
    Log.i(CoreConfig.logTag, "CheckObfuscation - obfuscated = " + obfuscated);
  }
}
