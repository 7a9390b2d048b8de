package com.vallevel.service;

/**
 * Class, optional alias and version of one database provider; the version is 0 when the config
 * omits it.
 */
public class ServiceParserConfig$TDatabaseComponentClass
{
  public String _alias;
  public String _class;
  public int _version;

  public ServiceParserConfig$TDatabaseComponentClass(String paramString1, String paramString2, int paramInt)
  {
    this._class = paramString1;
    this._alias = paramString2;
    this._version = paramInt;
  }
}
