/*
 * Empty class with no members.
 */
package com.vallevel.sync.client.http;

public class HTTP_STATUS_CODE {
}
