/*
 * Empty class that declares the type and nothing else.
 */
package com.minonia.auth.sng;

public class SnsAuthToken {
}
