/*
 * Collects timing and payload figures for one transfer: scanning, pairing, selection, transfer and
 * post-processing times, the initial and later transfer estimates, payload sizes and a transfer
 * status, plus identifying device fields. Times and estimates are stored as ints and payloads as
 * longs, matching the INTEGER and LONG column types. The default constructor writes every key, so
 * a new record serializes in full. toJson and fromJson use the {"MCTFunctionalDuration":[values]}
 * wrapper shared by the other single records.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionalDuration extends Base
{

  static public DcColumnInfo[] columns =
    {
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("device_id", DcColumnTypes.STRING, 36, true),
        new DcColumnInfo("device_model", DcColumnTypes.STRING, 20, true),
        new DcColumnInfo("device_os", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("content_scanning_time", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("device_pairing_time", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("content_selection_time", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("initial_transfer_estimate", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("total_transfer_time", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("post_processing_time", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("total_payload", DcColumnTypes.LONG, true),
        new DcColumnInfo("selected_payload", DcColumnTypes.LONG, true),
        new DcColumnInfo("transferred_payload", DcColumnTypes.LONG, true),
        new DcColumnInfo("transfer_status", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("content_selection", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("new_transfer_estimate", DcColumnTypes.INTEGER, true)
    };

  
  
  
  private FunctionalDuration(String deviceId, String deviceOS, String deviceModel, 
		  int contentScanningTime, int devicePairingTime, int contentSelectionTime,
		  int initialTransferEstimate, int totalTransferTime, int postProcessingTime,
		  long totalPayload, long selectedPayload, long transferedPayload, String transferStatus,
		  int contentSelection, int newTransferEstimate)
  {
   // Only the three device strings and transfer_status are taken from the arguments.
   this.putString("device_id", deviceId);
   this.putString("device_os", deviceOS);
   this.putString("device_model", deviceModel);
   // Every timing, estimate and payload value is written as zero, so these keys always exist with
   // a numeric value.
   this.putInt("content_scanning_time",0);
   this.putInt("device_pairing_time",0);
   this.putInt("content_selection_time",0);
   this.putInt("initial_transfer_estimate", 0);
   this.putInt("total_transfer_time", 0);
   this.putInt("post_processing_time", 0);
   this.putLong("total_payload", 0);
   this.putLong("selected_payload", 0);
   this.putLong("transferred_payload", 0);
   this.putString("transfer_status", transferStatus);
   this.putInt("content_selection", 0);
   this.putInt("new_transfer_estimate", 0);
  }

  public FunctionalDuration()
  {
    // Passes empty strings and zeros for all fifteen parameters.
    this("","","",0,0,0,0,0,0,0,0,0,"",0,0);
  }

  public FunctionalDuration(JSONObject js) throws JSONException
  {
    super(js);
  }
  

  @Override
  public final JSONObject toJson() throws JSONException
  {
    JSONObject js = new JSONObject();
	
    JSONArray jsa = new JSONArray();
    jsa.put(super.toJson());
    js.put("MCTFunctionalDuration", jsa);

    return js;
  }

  @Override
  final protected void fromJson(JSONObject js) throws JSONException
  {
    // Throws JSONException when the array is absent or empty; any elements after the first are
    // ignored.
    JSONArray jsa = js.getJSONArray("MCTFunctionalDuration");
    JSONObject jso = jsa.getJSONObject(0);
    super.fromJson(jso);
  }
  
}
