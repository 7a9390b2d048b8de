/*
 * Holds one subscriber account record on top of Base's key-value store: iccid, imei, imsi and
 * msisdn, plus the shared opco, origin and session_id keys. toJson wraps the inherited values in a
 * one-element array under MCTAccount. fromJson expects that same shape and reads only element 0,
 * so the output of one can be fed back to the other.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Base
{
  //***********************************
  //data members
  //***********************************
  static public DcColumnInfo columns[] =
  {
    new DcColumnInfo("iccid", DcColumnTypes.STRING, 20, false),
    new DcColumnInfo("imei", DcColumnTypes.STRING, 20, false),
    new DcColumnInfo("imsi", DcColumnTypes.STRING, 20, false),
    new DcColumnInfo("msisdn", DcColumnTypes.STRING, 20, false),
    new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
  };


  //***********************************
  //class methods
  //***********************************

  public Account()
  {
    // The default record gets the same fixed text for all four identifiers and an empty origin;
    // session_id and opco are added afterwards through the inherited setters.
    this("", "SENSITIVE DATA", "SENSITIVE DATA", "SENSITIVE DATA",
        "SENSITIVE DATA");
  }


  private Account(String origin, String msisdn, String iccid, String imei,
      String imsi)
  {
    this.setOrigin(origin);
    putString("msisdn", msisdn);
    putString("iccid", iccid);
    putString("imei", imei);
    putString("imsi", imsi);
  }

  public Account(JSONObject js) throws JSONException
  {
    super(js);
  }


  @Override
  public final JSONObject toJson() throws JSONException
  {
    JSONObject js = new JSONObject();
    JSONArray jsa = new JSONArray();
    jsa.put(super.toJson());
    js.put("MCTAccount", jsa);

    return js;
  }


  /**
   * Runs from the Base constructor and throws JSONException when MCTAccount is missing or the
   * array is empty.
   */
  @Override
  final protected void fromJson(JSONObject js) throws JSONException
  {
    JSONArray jsa = js.getJSONArray("MCTAccount");
    JSONObject jso = jsa.getJSONObject(0);
    super.fromJson(jso);
  }

}
