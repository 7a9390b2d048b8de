/*
 * Dagger member injector for AbstractTransferSummaryActivity. attach looks up the FileFactory
 * binding and the members binding of ContentTransferBaseActivity, and getDependencies reports both
 * as members-injection dependencies. injectMembers sets mFileFactory, then hands the same object
 * to the parent binding so inherited fields are filled too. The null provide key passed to the
 * super constructor means this binding only injects members and never constructs the activity.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.storage.factory.FileFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractTransferSummaryActivity$$InjectAdapter extends Binding<AbstractTransferSummaryActivity> {
  private Binding<FileFactory> fileFactoryBinding;
  private Binding<ContentTransferBaseActivity> activityBinding;

  public AbstractTransferSummaryActivity$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity", false, AbstractTransferSummaryActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    fileFactoryBinding = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", AbstractTransferSummaryActivity.class, getClass().getClassLoader());
    activityBinding = (Binding<ContentTransferBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity", AbstractTransferSummaryActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(fileFactoryBinding);
    injectMembersBindings.add(activityBinding);
  }

  @Override
  public void injectMembers(AbstractTransferSummaryActivity object) {
    object.mFileFactory = fileFactoryBinding.get();
    activityBinding.injectMembers(object);
  }

}
