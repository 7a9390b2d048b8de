package com.vallevel.service;

/**
 * Object that a component publishes under a name so that the components created after it can
 * reach it (ServiceFactory passes the map of published objects to each onCreate).
 */
public class ShareObject
{
  private final String _name;
  private final Object _shareObject;

  public ShareObject(String a_Name, Object a_ShareObject)
  {
    this._name = a_Name;
    this._shareObject = a_ShareObject;
  }

  public String getName()
  {
    return this._name;
  }

  public Object getShareObject()
  {
    return this._shareObject;
  }
}
