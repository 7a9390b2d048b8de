/*
 * Counts how often each error code occurred and when it last occurred, in two maps keyed by the
 * integer code. recordError is the write path. toJson writes one object per code under MCTErrors,
 * and fromJson rebuilds both maps from that array. A timestamp is written as a Date object; it may
 * be read back as a Date from an in-memory JSONObject or as the text that Date.toString produces,
 * which fromJson parses.
 */
package com.minonia.p2p.containers.datacollector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Errors extends Base
{
  //***********************************
  //data members
  //***********************************
  //occurrence count and last occurrence time per error code
  Map<Integer, Integer> errorCounts;
  Map<Integer, Date> errorTimestamps;


  //***********************************
  //class methods
  //***********************************

  public Errors()
  {
    errorCounts = new HashMap<Integer, Integer>();
    errorTimestamps = new HashMap<Integer, Date>();
  }

  public Errors(JSONObject js) throws JSONException
  {
    // This bypasses the no-argument constructor; fromJson creates both maps.
    fromJson(js);
  }

  @Override
  public final void clear()
  {
    super.clear();

    errorCounts.clear();
  }

  /**
   * Increments the code's count, starting from 0 for a code not seen before, and overwrites its
   * timestamp with the current time. Example: recording code 7 twice leaves errorCounts holding
   * 7→2, with the time of the second call.
   */
  public final void recordError(int code)
  {
    int currentCount = 0;
    if (errorCounts.containsKey(code))
      currentCount = errorCounts.get(code);

    errorCounts.put(code, ++currentCount);
    if (errorTimestamps != null)
    {
      errorTimestamps.put(code, new Date());
    }
  }

  public final Map<Integer, Integer> getErrorCounts()
  {
    return errorCounts;
  }

  @Override
  public final JSONObject toJson() throws JSONException
  {
    JSONObject js = new JSONObject();
    JSONArray jsa = buildErrorArray();
    js.put("MCTErrors", jsa);
    return js;
  }

  private JSONArray buildErrorArray() throws JSONException
  {
    JSONArray jsa = new JSONArray();

    // One object per distinct code; the order follows HashMap iteration.
    for (Map.Entry<Integer, Integer> current : errorCounts.entrySet())
    {
      JSONObject js = new JSONObject();
      js.put("error_code", current.getKey());
      js.put("error_count", current.getValue());
      if (errorTimestamps != null)
      {
        // The Date object itself is stored; when the JSON is rendered as text it takes
        // Date.toString form, which is the pattern fromJson parses.
        js.put("error_timestamp", errorTimestamps.get(current.getKey()));
      }
      jsa.put(js);
    }

    return jsa;
  }

  @Override
  final protected void fromJson(JSONObject js) throws JSONException
  {
    JSONArray jsa = js.getJSONArray("MCTErrors");
    errorCounts = new HashMap<Integer, Integer>();
    errorTimestamps = new HashMap<Integer, Date>();

    for (int i = 0; i < jsa.length(); i++)
    {
      js = jsa.getJSONObject(i);
      // A repeated error_code in the input overwrites the earlier entry; the counts are not added.
      errorCounts.put(js.getInt("error_code"), js.getInt("error_count"));
      Object ts = js.opt("error_timestamp");
      if (ts instanceof Date)
      {
        errorTimestamps.put(js.getInt("error_code"), (Date) ts);
      }
      else if (ts instanceof String)
      {
        try
        {
          // Locale.US matches the English day and month names that Date.toString writes, and the
          // parsed date has whole-second precision.
          errorTimestamps.put(js.getInt("error_code"),
              new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse((String) ts));
        }
        catch (ParseException e)
        {
          // An unreadable timestamp is left out.
        }
      }
    }
  }

}
