/*
 * Empty type with no fields or methods, so instances carry no data.
 */
package com.minonia.p2p.containers;

public class Content {

}
