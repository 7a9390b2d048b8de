/*
 * Empty subclass of ContactData that adds no fields or methods.
 */
package com.minonia.containers.contacts;

public class NativeContactData extends ContactData {

}
