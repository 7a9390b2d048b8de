/*
 * Dagger binding for ActivityTracer that injects only the mLog field. attach resolves Log, and
 * getDependencies lists it as a members dependency. get constructs the object with the no-arg
 * constructor and runs injectMembers on it, so each call returns a new instance.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ActivityTracer$$InjectAdapter extends Binding<ActivityTracer> {
  private Binding<Log> logBinding;

  public ActivityTracer$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.activities.ActivityTracer", "members/com.bridato.syncdrive.android.ui.gui.activities.ActivityTracer", false, ActivityTracer.class);
  }

  @Override
  public void attach(Linker linker) {
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", ActivityTracer.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(logBinding);
  }

  @Override
  public ActivityTracer get() {
    ActivityTracer result = new ActivityTracer();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ActivityTracer object) {
    object.mLog = logBinding.get();
  }

}
