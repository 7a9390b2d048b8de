/*
 * A class with no fields or methods, whose instances carry no state.
 */
package com.vallevel.sync.client.pim;

public class TVObjectField {

}
