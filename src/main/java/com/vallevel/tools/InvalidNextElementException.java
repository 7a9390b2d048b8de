package com.vallevel.tools;

/**
 * Thrown from an Enumeration's nextElement when the next element can't be read; keeps the id of
 * the element so that the caller can skip it.
 */
public class InvalidNextElementException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  private final String _id;

  public InvalidNextElementException(String a_Message, String a_Id)
  {
    super(a_Message);
    this._id = a_Id;
  }

  public String getId()
  {
    return this._id;
  }
}
