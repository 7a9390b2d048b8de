/*
 * Marker interface with no members; ParameterValue implements it.
 */
package com.vallevel.service;

public interface IParameter
{
}
