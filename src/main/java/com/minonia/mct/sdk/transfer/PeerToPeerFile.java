package com.minonia.mct.sdk.transfer;

import com.minonia.p2p.containers.Item;

import org.json.JSONException;
import org.json.JSONObject;

/** This class represents a File in the Peer Transport. */
public class PeerToPeerFile extends File {
  /** Instance of the Item class from the P2P library */
  final Item item;

  /**
   * PeerToPeerFile Constructor.
   *
   * @param item Logical container object that contains all related information of the file item.
   * @param name Name of the file.
   */
  public PeerToPeerFile(final Item item, final String name) {
    super(name);
    this.item = item;
  }

  /**
   * Restores a PeerToPeerFile from JSON.
   *
   * @param jsonObject JSONObject containing information regarding this object.
   *                   This is used to reconstruct this object.
   * @throws JSONException on any json errors, missing containers etc.
   */
  public PeerToPeerFile(final JSONObject jsonObject) throws JSONException {
    super(jsonObject);
    // Requires a "p2pItem" object in the JSON; its absence throws JSONException.
    this.item = new Item(jsonObject.getJSONObject("p2pItem"));
  }

  @Override
  final protected void fillJson(final JSONObject jsonObject) throws JSONException {
    super.fillJson(jsonObject);
    // Uses the key read back by the JSON constructor, so a saved file round-trips through
    // fillJson.
    jsonObject.put("p2pItem", item.asJson());
  }

  @Override
  public String toString() {
    return item.toString();
  }


  @Override
  final public String getType() {
    // Type tag for this file kind; it should stay stable wherever saved files are matched by type.
    return "P2PFILE";
  }
}
