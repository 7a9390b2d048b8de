/*
 * One error entry with a code, a count and a timestamp, carrying its own session_id and opco; it
 * uses the same error_code, error_count and error_timestamp keys as the entries Errors builds.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.Date;

public class Error extends Base
{
  //***********************************
  //data members
  //***********************************
  static public DcColumnInfo columns[] =
  {
    new DcColumnInfo("error_code", DcColumnTypes.INTEGER, true),
    new DcColumnInfo("error_count", DcColumnTypes.INTEGER, true),
    new DcColumnInfo("error_timestamp", DcColumnTypes.TIMESTAMP, 10, true),
    new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
    new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
  };

  //***********************************
  //class methods
  //***********************************


  public Error(String sessionId, String opco, int error_code, int count, Date date)
  {
    // This runs after Base's no-argument constructor, so the session and opco are set directly on
    // this record.
    this.setSessionId(sessionId);
    this.setOpco(opco);

    putInt("error_code", error_code);
    putInt("error_count", count);
    putDate("error_timestamp", date);
  }


}
