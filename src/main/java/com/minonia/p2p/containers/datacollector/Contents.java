/*
 * Groups the Content records of one session and serializes them as an MCTContent array beside its
 * own inherited values. getContents exposes the live list for adding records. setSessionId and
 * setOpco push the value into each Content already in the list, so a Content added later does not
 * receive it.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contents extends Base
{
  //***********************************
  //data members
  //***********************************

  List<Content> contents;

  //***********************************
  //class methods
  //***********************************

  public Contents()
  {
    contents = new ArrayList<Content>();
  }

  public Contents(JSONObject js) throws JSONException
  {
    super(js);
  }

  @Override
  final protected void fromJson(JSONObject js) throws JSONException
  {
    JSONArray jsa = js.getJSONArray("MCTContent");
    // The list is also created here, because the JSON constructor reaches fromJson through Base
    // and skips the no-argument constructor; the field has no initializer that could overwrite it
    // afterwards.
    contents = new ArrayList<Content>();
    for (int i = 0; i < jsa.length(); i++)
    {
      JSONObject jso = jsa.getJSONObject(i);
      contents.add(new Content(jso));
    }
  }

  public final List<Content> getContents()
  {
    return contents;
  }

  //setters
  @Override
  public final void setSessionId(String sessionId)
  {
    super.setSessionId(sessionId);

    // setting other objects now that they have a sessionid
    for (Content current : contents)
    {
      current.setSessionId(sessionId);
    }
  }

  @Override
  public final void setOpco(String op)
  {
    super.setOpco(op);

    // setting other objects now that they have an opco
    for (Content current : contents)
    {
      current.setOpco(op);
    }
  }

  //clear

  @Override
  public final void clear()
  {
    // Clears both the inherited values and the list of Content records.
    super.clear();

    contents.clear();
  }

  @Override
  public final JSONObject toJson() throws JSONException
  {
    // Starts from the inherited values and adds the array, so the result is that object plus an
    // MCTContent key.
    JSONObject js = super.toJson();
    JSONArray jsa = new JSONArray();
    for (Content current : contents)
    {
      jsa.put(current.toJson());
    }
    js.put("MCTContent", jsa);

    return js;
  }


}
