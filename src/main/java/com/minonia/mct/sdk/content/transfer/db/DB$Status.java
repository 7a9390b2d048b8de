/*
 * Declares an empty public class with no fields or methods.
 */
package com.minonia.mct.sdk.content.transfer.db;

public class DB$Status
{
}
