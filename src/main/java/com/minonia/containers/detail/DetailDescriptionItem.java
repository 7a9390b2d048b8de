/*
 * Empty base class that the detail description item classes extend.
 */
package com.minonia.containers.detail;

public class DetailDescriptionItem {

}
