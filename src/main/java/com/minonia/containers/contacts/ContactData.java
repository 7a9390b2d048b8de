/*
 * Empty class with no fields or methods; NativeContactData extends it.
 */
package com.minonia.containers.contacts;

public class ContactData {

}
