/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.vallevel.api.remoteaccess;

public class RemoteAccessFactory
{
}
