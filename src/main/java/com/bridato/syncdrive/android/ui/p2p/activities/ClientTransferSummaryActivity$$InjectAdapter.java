/*
 * Wires dependency injection for ClientTransferSummaryActivity through the Dagger Binding API.
 * attach must run first to resolve two bindings: one for the messaging utilities and one for the
 * superclass members. getDependencies reports both bindings as member-injection dependencies. get
 * and injectMembers then fill the activity's field and pass the object to the superclass binding.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ClientTransferSummaryActivity$$InjectAdapter
    extends Binding {
  private Binding<DefaultMessagingAppUtils> messagingUtilsBinding;
  private Binding<AbstractTransferSummaryActivity> superBinding;

  public ClientTransferSummaryActivity$$InjectAdapter() {
    // The provide key and the members key differ only by the members/ prefix, and the false
    // argument marks this binding as not a singleton.
    super("com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity", false, ClientTransferSummaryActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override public final void attach(Linker linker) {
    messagingUtilsBinding = (Binding<DefaultMessagingAppUtils>) linker.requestBinding("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", ClientTransferSummaryActivity.class, getClass().getClassLoader());
    // The members/ key asks only for injection of the fields declared in
    // AbstractTransferSummaryActivity, which this adapter delegates to.
    superBinding = (Binding<AbstractTransferSummaryActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity", ClientTransferSummaryActivity.class, getClass().getClassLoader(), false, true);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void getDependencies(Set getBindings, Set injectMembersBindings) {
    injectMembersBindings.add(messagingUtilsBinding);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public final Object get() {
    // A new instance comes from the no-argument constructor and is injected before it is returned,
    // so callers never see an unfilled field.
    ClientTransferSummaryActivity result = new ClientTransferSummaryActivity();
    injectMembersInto(result);
    return result;
  }

  @Override
  public final void injectMembers(Object object) {
    injectMembersInto((ClientTransferSummaryActivity) object);
  }

  private void injectMembersInto(ClientTransferSummaryActivity object) {
    // This class's own field is set before delegating the inherited fields to the superclass
    // binding, and both bindings must already have been set by attach.
    object.mDefaultMessagingAppUtils = messagingUtilsBinding.get();
    superBinding.injectMembers(object);
  }

}
