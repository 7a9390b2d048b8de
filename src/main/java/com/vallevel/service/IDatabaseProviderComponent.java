package com.vallevel.service;

import java.util.List;

/**
 * Component that brings database components to the core content provider.
 */
public abstract interface IDatabaseProviderComponent
{
  public abstract List<IDatabaseComponent> getDatabaseComponents();
}
