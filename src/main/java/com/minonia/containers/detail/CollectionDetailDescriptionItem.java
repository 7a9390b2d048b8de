/*
 * Empty subclass of DetailDescriptionItem that adds no fields or methods.
 */
package com.minonia.containers.detail;

public class CollectionDetailDescriptionItem extends DetailDescriptionItem{

}
