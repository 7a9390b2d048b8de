/*
 * Common parent for the data-collection records. It adds construction from JSON, a toString that
 * prints the JSON form, and setters for the origin, session_id and opco keys that most records
 * share.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.containers.NpValues;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Base extends NpValues implements
                                                                  IDataCollectionConstants
{
  //***********************************
  //class methods
  //***********************************

  public Base()
  {

  }

  public Base(JSONObject js) throws JSONException
  {
    // This calls the subclass's fromJson override before that subclass's field initializers run,
    // so each override must assign every field it needs.
    this.fromJson(js);
  }

  @Override
  public String toString()
  {
    String ret = "";
    try
    {
      ret = toJson().toString();
    }
    catch (JSONException e)
    {
      // Falls back to the inherited toString when serialization fails.
      ret = super.toString();
    }

    return ret;
  }

  //setters

  public void setOrigin(String type)
  {
    putString("origin", type);
  }

  public void setSessionId(String sessionId)
  {
    putString("session_id", sessionId);
  }

  public void setOpco(String op)
  {
    putString("opco", op);
  }

}
