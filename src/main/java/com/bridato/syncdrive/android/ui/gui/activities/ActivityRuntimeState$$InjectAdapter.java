/*
 * Dagger binding that provides ActivityRuntimeState by constructor injection. attach resolves the
 * Log binding, getDependencies lists it as a get dependency, and get builds the instance from it.
 * The true flag passed to the super constructor marks the binding as a singleton, matching the
 * class annotation.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ActivityRuntimeState$$InjectAdapter extends Binding<ActivityRuntimeState> {
  private Binding<Log> logBinding;

  public ActivityRuntimeState$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", "members/com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", true, ActivityRuntimeState.class);
  }

  @Override
  public void attach(Linker linker) {
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", ActivityRuntimeState.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(logBinding);
  }

  @Override
  public ActivityRuntimeState get() {
    return new ActivityRuntimeState(logBinding.get());
  }

}
