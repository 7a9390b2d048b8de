/*
 * Empty interface with no members, so implementers owe no methods.
 */
package com.vallevel.service.remoteaccess;

public interface IRemoteAccessShareObject {

}
