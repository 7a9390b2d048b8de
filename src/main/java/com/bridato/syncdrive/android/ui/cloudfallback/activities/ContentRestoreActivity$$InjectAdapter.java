/*
 * Supplies Dagger 1 with the binding for ContentRestoreActivity. attach looks up the DataStorage
 * binding and the members binding of AbstractSelectDynamicContentActivity. injectMembers then
 * fills the activity's storage field and hands the same object on to the parent's injector. attach
 * must run before get or injectMembers, because both binding fields start out null.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity;
import com.minonia.storage.DataStorage;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentRestoreActivity$$InjectAdapter extends Binding<ContentRestoreActivity> {
  private Binding<DataStorage> dataStorageBinding;
  private Binding<AbstractSelectDynamicContentActivity> activityBinding;

  public ContentRestoreActivity$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity", false, ContentRestoreActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    dataStorageBinding = (Binding<DataStorage>) linker.requestBinding("com.minonia.storage.DataStorage", ContentRestoreActivity.class, getClass().getClassLoader());
    // The trailing flags ask for the parent's members binding without requiring it to have
    // injections, and they mark the request as library-level, so an ancestor with no injectable
    // fields still links.
    activityBinding = (Binding<AbstractSelectDynamicContentActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity", ContentRestoreActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed as members-injection dependencies. Nothing is added to getBindings
    // because get builds the activity with its no-argument constructor.
    injectMembersBindings.add(dataStorageBinding);
    injectMembersBindings.add(activityBinding);
  }

  @Override
  public ContentRestoreActivity get() {
    ContentRestoreActivity result = new ContentRestoreActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentRestoreActivity object) {
    object.mDataStorage = dataStorageBinding.get();
    activityBinding.injectMembers(object);
  }

}
