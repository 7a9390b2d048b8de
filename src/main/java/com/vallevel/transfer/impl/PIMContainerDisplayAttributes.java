/*
 * Empty display attributes class that the calendar display attributes extend.
 */
package com.vallevel.transfer.impl;

import com.vallevel.transfer.IPIMContainerDisplayAttributes;

public class PIMContainerDisplayAttributes implements IPIMContainerDisplayAttributes {

}
