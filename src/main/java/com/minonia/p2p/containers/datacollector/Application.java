/*
 * Records one application run: version, launch time, exit reason and transfer start, end and exit
 * times, all stored as strings in the inherited values. The date setters format through
 * Utils.formatDate before storing. toJson and fromJson share the shape
 * {"MCTApplication":[record]}, but toJson builds the record from the inherited values field rather
 * than from Base's toJson.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends Base
{
  //***********************************
  //data members
  //***********************************
  static public DcColumnInfo columns[] =
  {
    new DcColumnInfo("app_exit_reason", DcColumnTypes.INTEGER, false),
    new DcColumnInfo("app_exit_time", DcColumnTypes.TIMESTAMP, false),
    new DcColumnInfo("launch_date", DcColumnTypes.TIMESTAMP, true),
    new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
    new DcColumnInfo("session_type", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("time_line_days", DcColumnTypes.INTEGER, false),
    new DcColumnInfo("transfer_end", DcColumnTypes.TIMESTAMP, false),
    new DcColumnInfo("transfer_start", DcColumnTypes.TIMESTAMP, false),
    new DcColumnInfo("version", DcColumnTypes.STRING, 30, true)
  };

  //***********************************
  //class methods
  //***********************************

  public Application()
  {
    this("", "");
  }

  private Application(String origin, String version)
  {
    this.setOrigin(origin);
    putString("version", version);

    // A new record is stamped with its construction time, so launch_date reflects when the object
    // was created.
    this.setLaunchDate(new Date());

    putString("app_exit_reason", "0");

  }

  public Application(JSONObject js) throws JSONException
  {
    super(js);
  }


  /**
   * The Date is not stored; Utils.formatDate turns it into the string that is stored, and the
   * other date setters below work the same way.
   */
  public final void setLaunchDate(Date d)
  {
    putString("launch_date", Utils.formatDate(d));
  }

  public final void setUploadDate(Date d)
  {
    putString("upload_date", Utils.formatDate(d));
  }

  public final void setTransferEnd(Date d)
  {
    putString("transfer_end", Utils.formatDate(d));
  }

  public final void setTransferStart(Date d)
  {
    putString("transfer_start", Utils.formatDate(d));
  }
  public final void setAppExitTime(Date d)
  {
    putString("app_exit_time", Utils.formatDate(d));
  }

  @Override
  final protected void fromJson(JSONObject js) throws JSONException
  {
    // Reads only element 0 of the array; getJSONArray and getJSONObject throw JSONException when
    // the key is absent or the array is empty.
    JSONArray jsa = js.getJSONArray("MCTApplication");
    JSONObject jso = jsa.getJSONObject(0);
    super.fromJson(jso);

  }

  @Override
  public final JSONObject toJson() throws JSONException
  {
    JSONObject js = new JSONObject();
    JSONArray jsa = new JSONArray();

    // Wraps the inherited values field directly in a JSONObject instead of calling super.toJson().
    JSONObject jso = new JSONObject(values);
    jsa.put(jso);

    js.put("MCTApplication", jsa);

    return js;
  }



}
