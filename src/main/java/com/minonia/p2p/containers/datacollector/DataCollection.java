/*
 * Gathers every record of one transfer session and serializes them as one JSON object keyed by MCT
 * section names. The records cover device, account, application, networking, pages, content,
 * errors, additional values, feedback, functional duration and OTG. Setting session_id, opco or
 * origin here passes the value on to the child records, so the children must exist before any of
 * these setters runs. Each section in toJson is the child's own wrapper object, for example
 * {"MCTDevice":{"MCTDevice":[...]}}, and fromJson passes that wrapper back to the child's JSON
 * constructor. Page interactions live inside pages but are written as one flat top-level list.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollection extends Base
{
  /**
   * This flag is static, so once any Feedback setter sets it, every DataCollection in the process
   * writes feedback; clear does not reset it.
   */
  public static boolean hasFeedback = false;
  public static boolean hasOtg = false;
  
  
  
  //***********************************
  //data members
  //***********************************

  //these objects contain the data
  private Device device;
  private Account account;
  private Contents contents;
  private Application application;
  private Networking networking;
  private Pages pages;
  private Errors errors;
  private NPValues npValues;
  private Feedback feedback;
  private FunctionalDuration functionalDuration;
  
  private OTG otg;

  // set by fromJson when the loaded JSON holds these sections; no initializer, because Base calls
  // fromJson before field initializers of this class would run
  private boolean loadedFeedback;
  private boolean loadedOtg;
  
  //clear all the values
  @Override
  public final void clear()
  {
    // Empties this record and its children; the static flags and the loaded flags keep their
    // values.
    super.clear();

    //clear all the values
    device.clear();
    account.clear();
    contents.clear();
    application.clear();
    pages.clear();
    errors.clear();
    npValues.clear();
    feedback.clear();  
    functionalDuration.clear();
    otg.clear();
  }

  //static objects to know the sql information on each object

  static public DcColumnInfo columns[] =
  {
    new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
  };


  //***********************************
  //class methods
  //***********************************
  public DataCollection()
  {
    this("", "");
  }

  /**
   * Children are created first because the overridden setSessionId and setOpco dereference them;
   * calling either one earlier would throw NullPointerException.
   */
  private DataCollection(String opco, String sessionId)
  {
    device = new Device();
    account = new Account();
    contents = new Contents();
    application = new Application();
    networking = new Networking();

    pages = new Pages();
    errors = new Errors();
    npValues = new NPValues();
    feedback = new Feedback();
    functionalDuration = new FunctionalDuration();
    otg = new OTG();
    setSessionId(sessionId);
    setOpco(opco);

  }

  public DataCollection(JSONObject js) throws JSONException
  {
    super(js);
  }

  //getters
  public final Device getDevice()
  {
    return device;
  }

  public final Application getApplication()
  {
    return application;
  }

  public final Networking getNetworking()
  {
    return networking;
  }

  public final Contents getContents()
  {
    return contents;
  }

  public final Account getAccount()
  {
    return account;
  }

  public final NPValues getNpValues()
  {
    return npValues;
  }

  public final Feedback getFeedback()
  {
    return feedback;
  }
  
  public final FunctionalDuration getFunctionalDuration()
  {
	  return functionalDuration;
  }
  
  public final OTG getOtg()
  {
	  return otg;
  }
  //setters
  @Override
  public final void setSessionId(String sessionId)
  {
    super.setSessionId(sessionId);

    // setting other objects now that they have a sessionid
    device.setSessionId(sessionId);
    account.setSessionId(sessionId);
    contents.setSessionId(sessionId);
    application.setSessionId(sessionId);
    networking.setSessionId(sessionId);
    pages.setSessionId(sessionId);
    errors.setSessionId(sessionId);
    npValues.setSessionId(sessionId);
    feedback.setSessionId(sessionId);
    functionalDuration.setSessionId(sessionId);
    otg.setSessionId(sessionId);
  }

  @Override
  public final void setOpco(String op)
  {
    super.setOpco(op);

    // setting other objects now that they have an opco
    device.setOpco(op);
    account.setOpco(op);
    contents.setOpco(op);
    application.setOpco(op);
    networking.setOpco(op);
    pages.setOpco(op);
    errors.setOpco(op);
    npValues.setOpco(op);
    feedback.setOpco(op);
    functionalDuration.setOpco(op);
    otg.setOpco(op);
  }


  public final Pages getPages()
  {
    return pages;
  }

  @Override
  public final JSONObject toJson() throws JSONException
  {
    JSONObject js = new JSONObject();

    js.put("MCTDevice", device.toJson());
    js.put("MCTAccount", account.toJson());
    js.put("MCTApplication", application.toJson());
    js.put("MCTNetworking", networking.toJson());
    js.put("MCTPages", pages.toJson());
    js.put("MCTContent", contents.toJson());
    js.put("MCTErrors", errors.toJson());
    js.put("MCTPageInteractions", buildPageInteractions());
    js.put("MCTAdditional", npValues.toJson());
    js.put("MCTFunctionalDuration",functionalDuration.toJson());
    // Feedback is written only when a feedback setter has received a non-empty value in this
    // process, or when this collection was loaded from JSON that held feedback.
    if(hasFeedback || loadedFeedback)
    {
    	js.put("MCTUserFeedback", feedback.toJson());
    }
    if(hasOtg || loadedOtg)
    {
    	js.put("MCTOTG", otg.toJson());
    }
    return js;
  }

  private JSONObject buildPageInteractions() throws JSONException
  {
    JSONObject js = new JSONObject();
    JSONArray jsa = new JSONArray();
    // Appends the JSON of every page's interactions to one array, which removes their nesting
    // under pages; fromJson regroups them by page_id.
    for (Page p : pages.pages.values())
    {
      for (PageInteraction i : p.interactions)
      {
        jsa.put(i.toJson());
      }
    }
    js.put("MCTPageInteractions", jsa);
    return js;
  }

  @Override
  public final void setOrigin(String origin)
  {
    // contents and errors are not given the origin, and neither has an origin column.
    super.setOrigin(origin);

    // setting other objects now that they have an origin
    application.setOrigin(origin);
    device.setOrigin(origin);
    account.setOrigin(origin);
    pages.setOrigin(origin);
    networking.setOrigin(origin);
    npValues.setOrigin(origin);
    feedback.setOrigin(origin);
    functionalDuration.setOrigin(origin);
    otg.setOrigin(origin);
  }


  @Override
  final protected void fromJson(JSONObject js) throws JSONException
  {
    // Runs from the Base constructor before any field here is set, so every child is assigned
    // below whether or not its section is present.
    super.fromJson(js);

    JSONObject myjs = js.optJSONObject("MCTDevice");
    // When a section is missing, a default child is created instead of null, so the setters and
    // toJson can dereference the field.
    device = (myjs == null ? new Device() : new Device(myjs));

    myjs = js.optJSONObject("MCTAccount");
    account = (myjs == null ? new Account() : new Account(myjs));

    myjs = js.optJSONObject("MCTApplication");
    application = myjs == null ? new Application() : new Application(myjs);

    myjs = js.optJSONObject("MCTNetworking");
    networking = myjs == null ? new Networking() : new Networking(myjs);

    myjs = js.optJSONObject("MCTContent");
    contents = (myjs == null ? new Contents() : new Contents(myjs));

    myjs = js.optJSONObject("MCTPages");
    pages = new Pages(myjs);

    if(js != null)
    {
	    // Unlike the other sections, this one is required: getJSONObject throws JSONException when
	    // MCTPageInteractions is absent. Interactions are read after pages because they are
	    // matched to pages by page_id.
	    JSONArray jsa = js.getJSONObject("MCTPageInteractions").getJSONArray("MCTPageInteractions");
	    for (int i = 0; i < jsa.length(); i++)
	    {
	      myjs = jsa.getJSONObject(i);
	      PageInteraction current = new PageInteraction(myjs);
	      // An interaction whose page_id names no loaded page is dropped.
	      if (pages.pages.containsKey(current.getString("page_id")))
	        pages.pages.get(current.getString("page_id")).interactions.add(current);
	    }
    }
    
    myjs = js.optJSONObject("MCTErrors");
    errors = myjs == null ? new Errors() : new Errors(myjs);

    myjs = js.optJSONObject("MCTAdditional");
    npValues = myjs == null ? new NPValues() : new NPValues(myjs);

    myjs = js.optJSONObject("MCTUserFeedback");
    feedback = myjs == null ? new Feedback() : new Feedback(myjs);
    // Records whether feedback came from the input, so toJson writes it again even when the static
    // hasFeedback flag is false in this process.
    loadedFeedback = myjs != null;
    
    myjs = js.optJSONObject("MCTFunctionalDuration");
    functionalDuration = myjs == null ? new FunctionalDuration() : new FunctionalDuration(myjs);
    
    myjs = js.optJSONObject("MCTOTG");
    otg = myjs == null ? new OTG() : new OTG(myjs);
    // Does the same for OTG, pairing with the static hasOtg flag in toJson.
    loadedOtg = myjs != null;
  }

  public final Errors getErrors()
  {
    return errors;
  }


}
