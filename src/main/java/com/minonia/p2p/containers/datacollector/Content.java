/*
 * Holds counts for one named content category: how many items and bytes were available, selected,
 * transferred and failed. Item counts are ints and byte counts are longs. The full constructor
 * writes all nine counters and the name, so every key exists before the record is serialized.
 * Contents keeps a list of these records, and toString prints the counters in a fixed order.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

public class Content extends Base
{
  //***********************************
  //data members
  //***********************************
  static public DcColumnInfo columns[] =
  {
    new DcColumnInfo("available_bytes", DcColumnTypes.LONG, true),
    new DcColumnInfo("available_items", DcColumnTypes.INTEGER, true),
    new DcColumnInfo("failed_bytes", DcColumnTypes.LONG, true),
    new DcColumnInfo("failed_items", DcColumnTypes.INTEGER, true),
    new DcColumnInfo("name", DcColumnTypes.STRING, 20, true),
    new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
    new DcColumnInfo("transferred_bytes", DcColumnTypes.LONG, true),
    new DcColumnInfo("transferred_items", DcColumnTypes.INTEGER, true),
    new DcColumnInfo("selected_bytes", DcColumnTypes.LONG, true),
    new DcColumnInfo("selected_items", DcColumnTypes.INTEGER, true)
  };
  //***********************************
  //class methods
  //***********************************


  public Content(String name, int availableItems, long availableBytes,
      int transferItems, long transferBytes, int failedItems, long failedBytes,
      long selectedBytes, int selectedItems)

  {
    // Delegates to the empty constructor, which runs Base() and stores nothing, so every key comes
    // from the puts below.
    this();
    putString("name", name);
    putInt("available_items", availableItems);
    putLong("available_bytes", availableBytes);

    // transfer and failure counts always start at zero
    putInt("transferred_items", 0);
    putLong("transferred_bytes", 0);
    putInt("failed_items", 0);
    putLong("failed_bytes", 0);

    putLong("selected_bytes", selectedBytes);
    putInt("selected_items", selectedItems);
  }

  public Content()
  {

  }

  public Content(JSONObject js) throws JSONException
  {
    super(js);
  }

  @Override
  public String toString()
  {

    // Replaces Base's JSON toString with a compact key=value list, for example
    // name=photos,available_items=3,available_bytes=900,… in the order available, selected,
    // transferred, failed.
    return "name=" + getString("name") +
        ",available_items=" + getInt("available_items") +
        ",available_bytes=" + getLong("available_bytes") +
        ",selected_items=" + getInt("selected_items") +
        ",selected_bytes=" + getLong("selected_bytes") +
        ",transferred_items=" + getInt("transferred_items") +
        ",transferred_bytes=" + getLong("transferred_bytes") +
        ",failed_items=" + getInt("failed_items") +
        ",failed_bytes=" + getLong("failed_bytes")
        ;
  }


}
