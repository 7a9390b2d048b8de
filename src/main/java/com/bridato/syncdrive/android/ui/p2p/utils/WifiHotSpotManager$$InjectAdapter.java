/*
 * Dagger binding that builds WifiHotSpotManager. attach asks the linker for the Context and Log
 * bindings, and get passes their current values to the constructor. getDependencies reports both
 * bindings so the graph can check them. attach must run before get.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

import android.content.Context;

import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WifiHotSpotManager$$InjectAdapter extends Binding<WifiHotSpotManager>
{
  private Binding<Context> contextBinding;
  private Binding<Log> logBinding;

  public WifiHotSpotManager$$InjectAdapter()
  {
    // The true argument marks the binding as singleton, matching the class's @Singleton
    // annotation.
    super("com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager", "members/com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager", true, WifiHotSpotManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // The keys are the fully qualified type names, resolved with this adapter's class loader.
    this.contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", WifiHotSpotManager.class, getClass().getClassLoader());
    this.logBinding = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", WifiHotSpotManager.class, getClass().getClassLoader());
  }

  @Override
  public WifiHotSpotManager get() {
    return new WifiHotSpotManager((Context)this.contextBinding.get(), (Log)this.logBinding.get());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(this.contextBinding);
    getBindings.add(this.logBinding);
  }
}
