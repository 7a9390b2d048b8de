/*
 * Concrete AtpHelper subclass that adds nothing, so LoginResult behaves exactly as in the base
 * class.
 */
package com.minonia.auth.atp;

public class DefaultAtpHelper extends AtpHelper {

}
