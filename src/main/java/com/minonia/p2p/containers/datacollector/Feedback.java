/*
 * Holds one user survey response, with category, versions, answers, comments and an exit time,
 * plus the shared session keys. Each content setter raises the static DataCollection.hasFeedback
 * flag when given a non-empty string. That flag, or a feedback section loaded from JSON, decides
 * whether DataCollection writes MCTUserFeedback. Serialization uses the
 * {"MCTUserFeedback":[values]} wrapper, and fromJson reads back element 0.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends Base
{

  static public DcColumnInfo[] columns =
    {
            new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
            new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
            new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
            new DcColumnInfo("version", DcColumnTypes.STRING, 20, true),
            new DcColumnInfo("xml_version", DcColumnTypes.STRING, 30, true),
            new DcColumnInfo("answers", DcColumnTypes.STRING, 50, true),
            new DcColumnInfo("comments", DcColumnTypes.STRING, 250, true),
            new DcColumnInfo("category", DcColumnTypes.STRING, 20, true),
            new DcColumnInfo("survey_app_exit_time", DcColumnTypes.INTEGER, true)
    };


  //***********************************
  //class methods
  //***********************************

  public Feedback()
  {
    // Because every argument is an empty string, all keys are stored without raising hasFeedback,
    // so a default Feedback does not make DataCollection write the section.
    this("", "", "", "","" ,"",0);
  }

  public Feedback(JSONObject js) throws JSONException
  {
    super(js);
  }
  
  private Feedback(String category, String origin, String version,
	      String xml_version, String answers, String comments,
	      int app_exit_time)
  {
	  // Each key is stored through a setter; origin uses Base's setter, which leaves the flag
	  // alone.
	  this.setCategory(category);
	  this.setOrigin(origin);
      this.setVersion(version);
      this.setXmlVersion(xml_version);
      this.setAnswers(answers);
      this.setComments(comments);
      // survey_app_exit_time always starts at 0 here.
      this.putInt("survey_app_exit_time",0);
  }
  

  @Override
  public final JSONObject toJson() throws JSONException
  {
    JSONObject js = new JSONObject();
	
    JSONArray jsa = new JSONArray();
    jsa.put(super.toJson());
    js.put("MCTUserFeedback", jsa);

    return js;
  }

  @Override
  final protected void fromJson(JSONObject js) throws JSONException
  {
    JSONArray jsa = js.getJSONArray("MCTUserFeedback");
    JSONObject jso = jsa.getJSONObject(0);
    super.fromJson(jso);
  }
  
  public final void setVersion(String version)
  {
	  // A null argument throws NullPointerException from isEmpty; an empty string is stored but
	  // leaves the flag as it was. Nothing in this class sets the flag back to false.
	  if(!version.isEmpty())
			  DataCollection.hasFeedback = true;
    putString("version", version);
    
  }
  public final void setXmlVersion(String xml_version)
  {
	  if(!xml_version.isEmpty())
		  DataCollection.hasFeedback = true;
	  putString("xml_version",xml_version);
  }
  public final void setAnswers(String answers)
  {
	  if(!answers.isEmpty())
		  DataCollection.hasFeedback = true;
	  putString("answers",answers);
  }
  public final void setComments(String comments)
  {
	  if(!comments.isEmpty())
		  DataCollection.hasFeedback = true;
	  putString("comments",comments);
  }
  public final void setCategory(String category)
  {
	  if(!category.isEmpty())
		  DataCollection.hasFeedback = true;
	  putString("category",category);
  }
  
}
