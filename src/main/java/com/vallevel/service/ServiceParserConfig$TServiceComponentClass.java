package com.vallevel.service;

/**
 * One parsed service entry; _parameters starts empty, not null.
 */
public class ServiceParserConfig$TServiceComponentClass
{
  public String _alias;
  public boolean _autoStart;
  public String _class;
  public boolean _database;
  public int _databaseVersion;
  public boolean _enable;
  public String _name;
  public ServiceParserConfig$TServiceParameters _parameters = new ServiceParserConfig$TServiceParameters();
}
