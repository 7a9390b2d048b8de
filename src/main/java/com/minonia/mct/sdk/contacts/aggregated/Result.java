/*
 * Empty abstract base type that the aggregated contact result classes extend.
 */
package com.minonia.mct.sdk.contacts.aggregated;

public abstract class Result {

}
