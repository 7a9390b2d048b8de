/*
 * Answers version queries from other apps. For the getVersion action it replies on an action built
 * from the sender's launchSource. The reply carries this app's package name, a fixed version
 * string, internal version 1, the supported client API versions, and flags saying that cell,
 * internet and Wi-Fi connections are required. Broadcasts with any other action are ignored.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minonia.mct.sdk.MCTBroadcastManager;

public class MessageListener
  extends BroadcastReceiver
{
  private final String logTag;
  
  public MessageListener()
  {
    logTag = "MessageListener";
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action.contentEquals("com.minonia.mct.getVersion"))
    {
      String launchSource = intent.getStringExtra("launchSource");
      String launchVersion = intent.getStringExtra("launchVersion");
      Log.d(logTag, "Received broadcast " + action + " from " + launchSource + " Version: " + launchVersion);
      Intent reply = new Intent();
      // The reply is addressed by the sender's own launchSource; if that extra is missing,
      // concatenation gives the action "null.getVersion".
      reply.setAction(launchSource + ".getVersion");
      String packageName = context.getApplicationContext().getPackageName();
      reply.putExtra("launchSource", packageName);
      String version = "19.1.0.9";
      reply.putExtra("launchVersion", version);
      reply.putExtra("internalVersion", 1);
      reply.putExtra("mctClientApiVersion", "1.0,1.1");
      reply.putExtra("cellConnectionRequired", true);
      reply.putExtra("internetConnectionRequired", true);
      reply.putExtra("wifiConnectionRequired", true);
      Log.d(logTag, "Sending broadcast " + reply.getAction() + " launchSource: " + packageName + " launchVersion: " + version + " internalVersion: 1");
      MCTBroadcastManager.getInstance(context);
      MCTBroadcastManager.sendBroadcast(reply);
    }
  }
}
