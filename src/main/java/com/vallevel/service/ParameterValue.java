/*
 * Holds one string value and returns it from toString.
 */
package com.vallevel.service;

public class ParameterValue
  implements IParameter
{
  private String value;

  @Override
  public String toString()
  {
    return this.value;
  }
}
