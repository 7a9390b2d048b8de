/*
 * Dagger members-injection binding for AbstractTargetTransferInProgressActivity. attach asks the
 * Linker for bindings for the dialog factory, preference manager, API config manager and file
 * factory, plus the members binding of AbstractTransferInProgressActivity. injectMembers then
 * fills the four fields from those bindings and hands the same object to the superclass binding,
 * so that the inherited fields get injected too. getDependencies reports all five bindings as
 * members-injection dependencies. attach has to run before injectMembers, because every binding
 * field stays null until attach sets it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.storage.factory.FileFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractTargetTransferInProgressActivity$$InjectAdapter extends Binding {
  private Binding<DialogFactory> dialogFactoryBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<FileFactory> fileFactoryBinding;
  private Binding<AbstractTransferInProgressActivity> superBinding;

  @Override
  public final void injectMembers(Object object) {
    AbstractTargetTransferInProgressActivity member = (AbstractTargetTransferInProgressActivity) object;
    member.mDialogFactory = dialogFactoryBinding.get();
    member.mPreferenceManager = preferenceManagerBinding.get();
    member.mApiConfigManager = apiConfigManagerBinding.get();
    member.mFileFactory = fileFactoryBinding.get();
    // The subclass fields are set first, and then the superclass binding injects the inherited
    // members into the same instance.
    superBinding.injectMembers(member);
  }

  /**
   * The key is the members/ key of the activity class, the provide key is null, and the binding is
   * not a singleton, so it only injects fields into an existing instance.
   */
  public AbstractTargetTransferInProgressActivity$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity", false, AbstractTargetTransferInProgressActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader());
    fileFactoryBinding = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader());
    // The superclass is requested by its members/ key rather than its type key, because it is only
    // injected into and never provided.
    superBinding = (Binding<AbstractTransferInProgressActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferInProgressActivity", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set getBindings, Set injectMembersBindings) {
    injectMembersBindings.add(dialogFactoryBinding);
    injectMembersBindings.add(preferenceManagerBinding);
    injectMembersBindings.add(apiConfigManagerBinding);
    injectMembersBindings.add(fileFactoryBinding);
    injectMembersBindings.add(superBinding);
  }
}
