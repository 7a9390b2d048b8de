/*
 * Describes the device of a session: operating system and its version, manufacturer and model,
 * plus the shared opco, origin and session_id. It uses the same wrapper shape as the other single
 * records. toJson writes {"MCTDevice":[values]}, and fromJson reads element 0 of that array back
 * into the inherited values.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Base
{
  //***********************************
  //data members
  //***********************************
  static public DcColumnInfo[] columns =
  {
    new DcColumnInfo("manufacturer", DcColumnTypes.STRING, 20, false),
    new DcColumnInfo("model", DcColumnTypes.STRING, 20, false),
    new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("os", DcColumnTypes.STRING, 10, false),
    new DcColumnInfo("os_version", DcColumnTypes.STRING, 20, false),
    new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
  };


  //***********************************
  //class methods
  //***********************************

  private Device(String origin, String os, String os_version, String manufacturer, String model)
  {
    this.setOrigin(origin);
    putString("os", os);
    putString("os_version", os_version);
    putString("manufacturer", manufacturer);
    putString("model", model);
  }

  public Device()
  {
    // All five fields start as empty strings.
    this("", "", "", "", "");
  }

  public Device(JSONObject js) throws JSONException
  {
    super(js);
  }

  @Override
  public final JSONObject toJson() throws JSONException
  {
    JSONObject js = new JSONObject();
    JSONArray jsa = new JSONArray();
    jsa.put(super.toJson());
    js.put("MCTDevice", jsa);

    return js;
  }



  @Override
  final protected void fromJson(JSONObject js) throws JSONException
  {
    // getJSONArray and getJSONObject throw JSONException when the key is missing or the array is
    // empty, which stops the enclosing constructor.
    JSONArray jsa = js.getJSONArray("MCTDevice");
    JSONObject jso = jsa.getJSONObject(0);
    super.fromJson(jso);
  }



}
